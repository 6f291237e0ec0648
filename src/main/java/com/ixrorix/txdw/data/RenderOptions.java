package com.ixrorix.txdw.data;

/**
 * Property values for several entries at once. Each value comes with a flag telling whether it is
 * applied; the flags are read as fields.
 */
public class RenderOptions {
    public boolean smoothingSet;
    public boolean mipmapsSet;
    public boolean paletteSet;
    public boolean alphaSet;
    public boolean resizableSet;
    public boolean overwriteSet;
    public boolean lodLevelSet;
    public boolean anisotropySet;
    public boolean compressionSet;
    public boolean qualitySet;
    public boolean formatSet;
    public boolean depthSet;
    public boolean widthLimitSet;
    public boolean indexSet;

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

    public void setCamNorm(boolean value, boolean apply) {
        camNorm = value;
        smoothingSet = apply;
    }

    public void setDecalZ(boolean value, boolean apply) {
        decalZ = value;
        mipmapsSet = apply;
    }

    public void setForceZ(boolean value, boolean apply) {
        forceZ = value;
        paletteSet = apply;
    }

    public void setHasSibling(boolean value, boolean apply) {
        hasSibling = value;
        alphaSet = apply;
    }

    public void setMipMode(boolean value, boolean apply) {
        mipMode = value;
        resizableSet = apply;
    }

    public void setNoAlphaTest(boolean value, boolean apply) {
        noAlphaTest = value;
        overwriteSet = apply;
    }

    public void setAlphaMode(int value, boolean apply) {
        alphaMode = value;
        lodLevelSet = apply;
    }

    public void setCat(int value, boolean apply) {
        cat = value;
        anisotropySet = apply;
    }

    public void setDetailTile(int value, boolean apply) {
        detailTile = value;
        compressionSet = apply;
    }

    public void setFormat(int value, boolean apply) {
        format = value;
        qualitySet = apply;
    }

    public void setHasBias(int value, boolean apply) {
        hasBias = value;
        formatSet = apply;
    }

    public void setHasDetail(int value, boolean apply) {
        hasDetail = value;
        depthSet = apply;
    }

    public void setIsDetail(int value, boolean apply) {
        isDetail = value;
        widthLimitSet = apply;
    }

    public void setStreamMode(int value, boolean apply) {
        streamMode = value;
        indexSet = apply;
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
