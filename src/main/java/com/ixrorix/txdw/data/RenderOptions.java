/*
 * Collects one value per property together with a flag that says whether that value should be
 * applied, so a caller can change some properties of several entries and leave the rest alone.
 * Each setter writes a value and its flag in one call. Readers check the public ...Set field
 * before using the matching getter, because an unset value is only the field's default (false or
 * 0).
 */
package com.ixrorix.txdw.data;

/**
 * Property values for several entries at once. Each value comes with a flag telling whether it is
 * applied; the flags are read as fields.
 */
public class RenderOptions {
    /**
     * These flags are public and writable, so a caller can clear a flag without touching its
     * value. Every flag starts false, so no property is applied until a setter says so.
     */
    public boolean camNormSet;
    public boolean decalZSet;
    public boolean forceZSet;
    public boolean hasSiblingSet;
    public boolean mipModeSet;
    public boolean noAlphaTestSet;
    public boolean alphaModeSet;
    public boolean catSet;
    public boolean detailTileSet;
    public boolean formatSet;
    public boolean hasBiasSet;
    public boolean hasDetailSet;
    public boolean isDetailSet;
    public boolean streamModeSet;

    /**
     * The values change only through the setters. An int value of 0 looks the same as one never
     * set, so only the matching flag tells them apart.
     */
    private boolean camNorm;
    private boolean decalZ;
    private boolean forceZ;
    private boolean hasSibling;
    private boolean mipMode;
    private boolean noAlphaTest;
    private int alphaMode;
    private int cat;
    private int detailTile;
    private int format;
    private int hasBias;
    private int hasDetail;
    private int isDetail;
    private int streamMode;

    /**
     * The value is stored even when apply is false. For example, setCamNorm(true, false) leaves
     * isCamNorm() true but camNormSet false, so a reader that honours the flag ignores the value.
     */
    public void setCamNorm(boolean value, boolean apply) {
        camNorm = value;
        camNormSet = apply;
    }

    public void setDecalZ(boolean value, boolean apply) {
        decalZ = value;
        decalZSet = apply;
    }

    public void setForceZ(boolean value, boolean apply) {
        forceZ = value;
        forceZSet = apply;
    }

    public void setHasSibling(boolean value, boolean apply) {
        hasSibling = value;
        hasSiblingSet = apply;
    }

    public void setMipMode(boolean value, boolean apply) {
        mipMode = value;
        mipModeSet = apply;
    }

    public void setNoAlphaTest(boolean value, boolean apply) {
        noAlphaTest = value;
        noAlphaTestSet = apply;
    }

    /**
     * Int properties accept any int and no range is checked here, so any mode or format value must
     * be validated by whoever reads it.
     */
    public void setAlphaMode(int value, boolean apply) {
        alphaMode = value;
        alphaModeSet = apply;
    }

    public void setCat(int value, boolean apply) {
        cat = value;
        catSet = apply;
    }

    public void setDetailTile(int value, boolean apply) {
        detailTile = value;
        detailTileSet = apply;
    }

    public void setFormat(int value, boolean apply) {
        format = value;
        formatSet = apply;
    }

    public void setHasBias(int value, boolean apply) {
        hasBias = value;
        hasBiasSet = apply;
    }

    public void setHasDetail(int value, boolean apply) {
        hasDetail = value;
        hasDetailSet = apply;
    }

    public void setIsDetail(int value, boolean apply) {
        isDetail = value;
        isDetailSet = apply;
    }

    public void setStreamMode(int value, boolean apply) {
        streamMode = value;
        streamModeSet = apply;
    }

    public boolean isCamNorm() {
        return camNorm;
    }

    public boolean isDecalZ() {
        return decalZ;
    }

    public boolean isForceZ() {
        return forceZ;
    }

    public boolean hasSibling() {
        return hasSibling;
    }

    public boolean isMipMode() {
        return mipMode;
    }

    public boolean isNoAlphaTest() {
        return noAlphaTest;
    }

    public int getAlphaMode() {
        return alphaMode;
    }

    public int getCat() {
        return cat;
    }

    public int getDetailTile() {
        return detailTile;
    }

    public int getFormat() {
        return format;
    }

    public int getHasBias() {
        return hasBias;
    }

    public int getHasDetail() {
        return hasDetail;
    }

    public int getIsDetail() {
        return isDetail;
    }

    public int getStreamMode() {
        return streamMode;
    }
}
