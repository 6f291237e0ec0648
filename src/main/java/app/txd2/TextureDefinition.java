/*
 * Holds one texture or alias entry from a text definition list and converts between that entry's
 * one-line key=value form and typed fields. The line-parsing constructor splits the line on
 * whitespace, takes the quoted name from the start and maps each known key onto a field; the other
 * two constructors build an alias or a texture directly, with no line. Setters change fields
 * afterwards, and buildLine writes them back into source, which is what getSource returns.
 * Offsets, sizes, list index, sort key, visibility and selection live only on the object and never
 * reach the line.
 */
package app.txd2;

public class TextureDefinition {
    /**
     * Selection state toggled by select and deselect; every constructor starts it false, and
     * buildLine never writes it.
     */
    private boolean selected;

    private String name;
    private String type;
    private String source;
    private String imageName;
    private String pngName;
    /**
     * For aliases, the name of the texture this entry points to; textures keep "None" from the
     * parsing and texture constructors.
     */
    private String aliasTarget;
    private String shader;

    private int alphaMode;
    private int pvrSize;
    private int xboxSize;
    private int mipCount;
    private int width;
    private int height;
    private int sortKey;
    private int listIndex;
    /**
     * Like alphaMode and streamMode, these numeric options are written by buildLine only when
     * positive, so 0 is the value the parser assumes when the key is absent.
     */
    private int category;
    private int format;
    private int bias;
    private int detailCount;
    private int detailTile;
    private int detailLevel;

    private int streamMode;
    /**
     * These offsets and sizes, together with pvrSize and xboxSize, are filled only through
     * setters; the line parser never reads them and buildLine never writes them.
     */
    private int dxtOffset;
    private int etcOffset;
    private int pvrOffset;
    private int xboxOffset;
    private int dxtSize;
    private int etcSize;

    private boolean cameraNormal;
    private boolean hasCategory;
    private boolean hasSibling;
    private boolean decal;
    private boolean forceZ;
    private boolean mipEnabled;
    private boolean noAlphaTest;
    private boolean visible;
    private boolean corrupted;

    public int getPvrSize() {
        return pvrSize;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public String getName() {
        return name;
    }

    /** Set when a cache format has no record for this texture. */
    public void setCorrupted(boolean value) { corrupted = value; }

    public String getType() {
        return type;
    }

    public int getMipCount() {
        return mipCount;
    }

    public String getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getXboxOffset() {
        return xboxOffset;
    }

    public int getXboxSize() {
        return xboxSize;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Aliases carry type "Alias", so they return false here; the parsing constructor switches to
     * that type only when an affiliate token is present.
     */
    public boolean isTexture() {
        return type.equals("Texture");
    }

    /**
     * Parses one record line such as "wall01" width=64 height=32 img=ab12 camnorm=1. Every field
     * is first reset to its default so that keys missing from the line keep those values, and
     * source keeps the raw line.
     */
    public TextureDefinition(String recordLine) {
        name = "texturename";
        type = "Texture";
        shader = "None";
        dxtOffset = 0;
        etcOffset = 0;
        pvrOffset = 0;
        xboxOffset = 0;
        dxtSize = 0; // Default
        etcSize = 0;

        pvrSize = 0;
        xboxSize = 0;
        mipCount = 0;
        width = 0;
        height = 0;

        cameraNormal = false;
        decal = false;
        forceZ = false;
        hasSibling = false;
        mipEnabled = true;
        noAlphaTest = false;

        hasCategory = false;
        alphaMode = 0;
        category = 0;
        detailTile = 0;
        bias = 0;
        detailCount = 0;
        detailLevel = 0;
        streamMode = 0;
        imageName = "00000000";
        pngName = "00000000";
        aliasTarget = "None";
        selected = false;

        listIndex = 0;
        visible = false;
        sortKey = 0;

        source = recordLine;
        // Splitting on whitespace means no value can contain spaces; the first token is the quoted
        // name, which normally has no = and so is skipped by the loop.
        String[] seperated = recordLine.split("\\s+");
        // Drops the opening quote and keeps the text up to the next quote: for "wall01" width=64
        // the name is wall01. A line with no second quote makes indexOf return -1, and substring
        // then throws.
        String remaining = recordLine.substring(1, recordLine.length());
        name = remaining.substring(0, remaining.indexOf("\""));

        // Each token is split on =; split returns the token unchanged when it has no =, and also
        // for a token like width= because the trailing empty part is dropped, so both are skipped.
        // For a=b=c only b is used.
        for (String element : seperated) {
            String[] values = element.split("=");
            if (values[0].equals(element)) {
                continue;
            }
            // Unknown keys match no case and are ignored; numeric keys go through
            // Integer.parseInt, so a non-numeric value such as width=abc throws
            // NumberFormatException and aborts the constructor.
            switch (values[0]) {
                case "width":
                    remaining = values[1];
                    width = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "height":
                    remaining = values[1];
                    height = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "img":
                    remaining = values[1];
                    imageName = remaining.substring(0, remaining.length());
                    break;
                case "png":
                    remaining = values[1];
                    pngName = remaining.substring(0, remaining.length());
                    break;
                case "mipmode":
                    remaining = values[1];
                    // Only the value 0 turns mipmaps off; mipmode=1 or any other number leaves the
                    // default true.
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 0) {
                        mipEnabled = false;
                    }
                    break;
                case "camnorm":
                    remaining = values[1];
                    // This flag and the ones in the next cases are set only by the exact value 1;
                    // camnorm=0 or camnorm=2 leaves them false.
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 1) {
                        cameraNormal = true;
                    }
                    break;
                case "hassibling":
                    remaining = values[1];
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 1) {
                        hasSibling = true;
                    }
                    break;
                case "noalphatest":
                    remaining = values[1];
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 1) {
                        noAlphaTest = true;
                    }
                    break;
                case "decalz":
                    remaining = values[1];
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 1) {
                        decal = true;
                    }
                    break;
                case "forcez":
                    remaining = values[1];
                    if (Integer.parseInt(remaining.substring(0, remaining.length())) == 1) {
                        forceZ = true;
                    }
                    break;
                case "alphamode":
                    remaining = values[1];
                    alphaMode = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "cat":
                    remaining = values[1];
                    category = Integer.parseInt(remaining.substring(0, remaining.length()));
                    // Any cat token, even cat=0, marks the category as present, which lets
                    // buildLine write cat=0 back instead of dropping it.
                    hasCategory = true;
                    break;
                // The key keeps its leading quote because buildLine writes the pair inside quotes;
                // trimming the last character removes the closing quote, so the token
                // "affiliate=bark" yields aliasTarget bark and the type becomes Alias.
                case "\"affiliate":
                    type = "Alias";
                    remaining = values[1];
                    aliasTarget = remaining.substring(0, remaining.length() - 1);
                    break;
                case "detailtile":
                    remaining = values[1];
                    detailTile = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "format":
                    remaining = values[1];
                    format = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "hasbias":
                    remaining = values[1];
                    bias = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "hasdetail":
                    remaining = values[1];
                    detailCount = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "isdetail":
                    remaining = values[1];
                    detailLevel = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
                case "streammode":
                    remaining = values[1];
                    streamMode = Integer.parseInt(remaining.substring(0, remaining.length()));
                    break;
            }
        }

    }

    /**
     * Builds an alias named existingTextureName that points to newName, with texture fields at
     * parser defaults. source is not assigned here and stays null until buildLine is called;
     * format keeps Java's default 0.
     */
    public TextureDefinition(String existingTextureName, String newName) {
        shader = "None";
        dxtOffset = 0;
        etcOffset = 0;
        pvrOffset = 0;
        xboxOffset = 0;
        dxtSize = 0; // Default
        etcSize = 0;

        pvrSize = 0;
        xboxSize = 0;
        mipCount = 0;
        width = 0;
        height = 0;

        cameraNormal = false;
        decal = false;
        forceZ = false;
        hasSibling = false;
        mipEnabled = true;
        noAlphaTest = false;

        hasCategory = false;
        alphaMode = 0;
        category = 0;
        detailTile = 0;
        bias = 0;
        detailCount = 0;
        detailLevel = 0;
        streamMode = 0;
        imageName = "00000000";
        pngName = "00000000";
        selected = false;

        listIndex = 0;
        visible = false;
        sortKey = 0;

        // Build new alias:
        name = existingTextureName;
        aliasTarget = newName;
        type = "Alias";
    }

    /**
     * Builds a texture from explicit values without a source line; source stays null until
     * buildLine runs, and format keeps Java's default 0.
     */
    public TextureDefinition(String Name, String ImageName, int Width, int Height, int AlphaMode, boolean HasAlpha)
    {
        type = "Texture";
        shader = "None";
        dxtOffset = 0;
        etcOffset = 0;
        pvrOffset = 0;
        xboxOffset = 0;
        dxtSize = 0; // Default
        etcSize = 0;

        pvrSize = 0;
        xboxSize = 0;
        mipCount = 0;

        decal = false;
        forceZ = false;
        hasSibling = false;
        noAlphaTest = false;

        hasCategory = false;
        category = 0;
        detailTile = 0;
        bias = 0;
        detailCount = 0;
        detailLevel = 0;
        streamMode = 0;
        pngName = "00000000";
        aliasTarget = "None";
        selected = false;

        listIndex = 0;
        visible = false;
        sortKey = 0;

        name = Name;
        imageName = ImageName;
        width = Width;
        height = Height;
        alphaMode = AlphaMode;
        // The HasAlpha argument goes into mipEnabled, so passing false makes buildLine emit
        // mipmode=0.
        mipEnabled = HasAlpha;

        // Unlike the parser's default, textures made here start with cameraNormal true, so their
        // built line includes camnorm=1.
        cameraNormal = true;
    }

    public void setAliasTarget(String target) {
        aliasTarget = target;
    }

    public boolean isCameraNormal() {
        return cameraNormal;
    }

    public void setCategory(int newCategory) {
        category = newCategory;
    }

    public int getCategory() {
        return category;
    }

    public int getEtcSize() {
        return etcSize;
    }

    public int getPvrOffset() {
        return pvrOffset;
    }

    public boolean hasSibling() {
        return hasSibling;
    }

    public boolean isMipEnabled() {
        return mipEnabled;
    }

    public String getPngName() {
        return pngName;
    }

    public String getImageName() {
        return imageName;
    }

    public int getAlphaMode() {
        return alphaMode;
    }

    public String getAliasTarget() {
        return aliasTarget;
    }

    public boolean isDecal() {
        return decal;
    }

    public boolean isForceZ() {
        return forceZ;
    }

    public int getDetailCount() {
        return detailCount;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    public int getDetailTile() {
        return detailTile;
    }

    public boolean isNoAlphaTest() { return noAlphaTest; }

    public int getDxtOffset() { return dxtOffset; }

    public int getEtcOffset() {
        return etcOffset;
    }

    public int getDxtSize() {return dxtSize;}

    public int getListIndex() { return listIndex; }

    public int getBias() { return bias; }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public void setCameraNormal(boolean val) {
        cameraNormal = val;
    }

    public void setMipCount(int newCount) {
        mipCount = newCount;
    }

    public void setMipEnabled(boolean value) {
        mipEnabled = value;
    }

    public void setHasCategory(boolean value) {
        hasCategory = value;
    }

    public void setAlphaMode(int newAlphaMode) {
        alphaMode = newAlphaMode;
    }

    public void setHasSibling(boolean newSibling)
    {
        hasSibling = newSibling;
    }

    public void setForceZ(boolean value)
    {
        forceZ = value;
    }

    public void setDecal(boolean value)
    {
        decal = value;
    }

    public int getFormat(){
        return format;
    }

    public void setDetailTile(int value) {
        detailTile = value;
    }

    public void setDetailCount(int count) {
        detailCount = count;
    }

    public void setDetailLevel(int level) {
        detailLevel = level;
    }

    public void setBias(int newBias) {
        bias = newBias;
    }

    public void setFormat(int newFormat) {
        format = newFormat;
    }

    public void setStreamMode(int mode) {
        streamMode = mode;
    }

    public void setSortKey(int key) {
        sortKey = key;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setDxtSize(int dxtSize) {
        this.dxtSize = dxtSize;
    }

    public void setEtcSize(int etcSize) {
        this.etcSize = etcSize;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setDxtOffset(int dxtOffset) {
        this.dxtOffset = dxtOffset;
    }

    public void setEtcOffset(int etcOffset) {
        this.etcOffset = etcOffset;
    }

    public void setPvrOffset(int pvrOffset) {
        this.pvrOffset = pvrOffset;
    }

    public void setNoAlphaTest(boolean newValue) { this.noAlphaTest = newValue; }

    public void setPvrSize(int pvrSize) {
        this.pvrSize = pvrSize;
    }

    public void setName(String newName)
    {
        name = newName;
    }

    /**
     * Writes the fields back into source in the same key=value form the parsing constructor reads.
     * Flags and numbers are written only when they differ from the parser's defaults, so parsing
     * the result restores the same values. The record offsets and sizes, list
     * index, sort key and visibility are not part of the line. Calling this does not clear the
     * selected flag.
     */
    public void buildLine() {
        String builtLine = "";
        // Aliases are written with only name, target and the sibling flag, so any texture field
        // set on an alias object is dropped. Example: name tree, target bark and hasSibling true
        // give "tree" "affiliate=bark" hassibling=1.
        if (type.equals("Alias")) {
            builtLine = "\"" + name + "\" \"affiliate=" + aliasTarget + "\"";
            if (hasSibling) {
                builtLine += " hassibling=1";
            }
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("\"" + name + "\"");
            // Width, height and img are written every time, even when 0 or the placeholder image
            // name; each later key appears only when set. Example: 64 by 32, img ab12, alphaMode 2
            // and the rest at defaults give "wall01" width=64 height=32 img=ab12 alphamode=2.
            builder.append(" width=" + String.valueOf(width));
            builder.append(" height=" + String.valueOf(height));
            builder.append(" img=" + imageName);
            // The placeholder png name is the parser's default, so leaving it out still parses
            // back to the same value.
            if (!pngName.equals("00000000")) {
                builder.append(" png=" + pngName);
            }
            if (cameraNormal) {
                builder.append(" camnorm=1");
            }
            if (decal) {
                builder.append(" decalz=1");
            }
            if (forceZ) {
                builder.append(" forcez=1");
            }
            if (hasSibling) {
                builder.append(" hassibling=1");
            }
            if (!mipEnabled) {
                builder.append(" mipmode=0");
            }
            if (noAlphaTest) {
                builder.append(" noalphatest=1");
            }
            // Numeric options are written only when positive, so a zero or negative value produces
            // no key and parses back as 0.
            if (alphaMode > 0) {
                builder.append(" alphamode=" + String.valueOf(alphaMode));
            }
            // hasCategory forces the key out even for category 0, matching the parser, which sets
            // hasCategory on any cat token.
            if (category > 0 || hasCategory) {
                builder.append(" cat=" + String.valueOf(category));
            }
            if (detailTile > 0) {
                builder.append(" detailtile=" + String.valueOf(detailTile));
            }
            if (format > 0) {
                builder.append(" format=" + String.valueOf(format));
            }
            if (bias > 0) {
                builder.append(" hasbias=" + String.valueOf(bias));
            }
            if (detailCount > 0) {
                builder.append(" hasdetail=" + String.valueOf(detailCount));
            }
            if (detailLevel > 0) {
                builder.append(" isdetail=" + String.valueOf(detailLevel));
            }
            if (streamMode > 0) {
                builder.append(" streammode=" + String.valueOf(streamMode));
            }
            builtLine = builder.toString();
        }
        // Replaces source, so getSource reflects the current fields only after this call; calling
        // it again with unchanged fields gives the same string.
        this.source = builtLine;
    }
}
