/*
 * A mutable holder that a loader fills field by field and readers query afterwards. Nothing is
 * computed here; every method reads or writes one field. Most fields have two getters, one under
 * the loader's names and one under the rebuild names, and both always return the same value, so
 * one setter changes what both return. Every field starts null, false or 0 until set, so readers
 * must check the has flags and the lists for formats the cache lacks.
 */
package model;

import android.net.Uri;

import java.util.List;

/**
 * A loaded cache: which formats it has with their .dat (texture), .tmb (entry) and .toc (table)
 * uris and the records read from them, the txt's texture definitions and category lines, and
 * whether any texture lacks a record. CacheRepository fills it; RebuildService reads it under its
 * own names (dat, tmb, toc, txt, uncompressed), given below the fields they read.
 */
public class CacheResult {
    private String name;
    private int index;
    private Uri cacheFolder;
    private Uri streamUri;
    /**
     * Stored as given. The class never compares definitions with records itself, so the flag is
     * only as current as the last setCorrupted call.
     */
    private boolean corrupted;
    /**
     * Each has flag is independent of its uris and lists. Nothing here keeps hasDxt true only when
     * the dxt uris are set, so the loader must set them together.
     */
    private boolean hasDxt;
    private boolean hasEtc;
    private boolean hasPvr;
    /**
     * The unc format has only an entry uri and an entry list, with no texture or table uri.
     */
    private boolean hasUnc;
    private Uri dxtTextureUri;
    private Uri dxtEntryUri;
    private Uri dxtTableUri;
    private Uri etcTextureUri;
    private Uri etcEntryUri;
    private Uri etcTableUri;
    private Uri pvrTextureUri;
    private Uri pvrEntryUri;
    private Uri pvrTableUri;
    private Uri uncEntryUri;
    /**
     * Raw lists, stored by reference. Changing a list after setting it changes what readers see,
     * and a wrong element type fails only when a reader casts it.
     */
    private List dxtTextures;
    private List dxtEntries;
    private List etcTextures;
    private List etcEntries;
    private List pvrTextures;
    private List pvrEntries;
    private List uncEntries;
    private List textureDefinitions;
    private List profiles;

    public void setName(String name) { this.name = name; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public Uri getCacheFolder() { return cacheFolder; }
    public void setCacheFolder(Uri cacheFolder) { this.cacheFolder = cacheFolder; }
    public void setStreamUri(Uri streamUri) { this.streamUri = streamUri; }
    /**
     * Returns streamUri, so the txt uri is set through setStreamUri; there is no setTxt.
     */
    public Uri getTxt() { return streamUri; }
    public boolean isCorrupted() { return corrupted; }
    public void setCorrupted(boolean corrupted) { this.corrupted = corrupted; }

    public boolean hasDxt() { return hasDxt; }
    public void setHasDxt(boolean hasDxt) { this.hasDxt = hasDxt; }
    public boolean hasEtc() { return hasEtc; }
    public void setHasEtc(boolean hasEtc) { this.hasEtc = hasEtc; }
    public boolean hasPvr() { return hasPvr; }
    public void setHasPvr(boolean hasPvr) { this.hasPvr = hasPvr; }
    public boolean hasUnc() { return hasUnc; }
    public void setHasUnc(boolean hasUnc) { this.hasUnc = hasUnc; }
    /**
     * Same flag as hasUnc, under the reader's name.
     */
    public boolean hasUncompressed() { return hasUnc; }

    public Uri getDxtTextureUri() { return dxtTextureUri; }
    public void setDxtTextureUri(Uri uri) { this.dxtTextureUri = uri; }
    /**
     * Each getter pair reads one field. For example, setDxtTextureUri(u) makes both
     * getDxtTextureUri and getDxtDat return u.
     */
    public Uri getDxtDat() { return dxtTextureUri; }
    public Uri getDxtEntryUri() { return dxtEntryUri; }
    public void setDxtEntryUri(Uri uri) { this.dxtEntryUri = uri; }
    public Uri getDxtTmb() { return dxtEntryUri; }
    public Uri getDxtTableUri() { return dxtTableUri; }
    public void setDxtTableUri(Uri uri) { this.dxtTableUri = uri; }
    public Uri getDxtToc() { return dxtTableUri; }

    public Uri getEtcTextureUri() { return etcTextureUri; }
    public void setEtcTextureUri(Uri uri) { this.etcTextureUri = uri; }
    public Uri getEtcDat() { return etcTextureUri; }
    public Uri getEtcEntryUri() { return etcEntryUri; }
    public void setEtcEntryUri(Uri uri) { this.etcEntryUri = uri; }
    public Uri getEtcTmb() { return etcEntryUri; }
    public Uri getEtcTableUri() { return etcTableUri; }
    public void setEtcTableUri(Uri uri) { this.etcTableUri = uri; }
    public Uri getEtcToc() { return etcTableUri; }

    public Uri getPvrTextureUri() { return pvrTextureUri; }
    public void setPvrTextureUri(Uri uri) { this.pvrTextureUri = uri; }
    public Uri getPvrDat() { return pvrTextureUri; }
    public Uri getPvrEntryUri() { return pvrEntryUri; }
    public void setPvrEntryUri(Uri uri) { this.pvrEntryUri = uri; }
    public Uri getPvrTmb() { return pvrEntryUri; }
    public Uri getPvrTableUri() { return pvrTableUri; }
    public void setPvrTableUri(Uri uri) { this.pvrTableUri = uri; }
    public Uri getPvrToc() { return pvrTableUri; }

    public Uri getUncEntryUri() { return uncEntryUri; }
    public void setUncEntryUri(Uri uri) { this.uncEntryUri = uri; }
    public Uri getUncompressedTmb() { return uncEntryUri; }

    /** CompressedRecords of the .dat and RawRecords of the .tmb of each format. */
    public void setDxtTextures(List list) { this.dxtTextures = list; }
    /**
     * For a format whose list was never set, this returns null, not an empty list, so readers must
     * check before iterating.
     */
    public List getDxtDatEntries() { return dxtTextures; }
    public void setDxtEntries(List list) { this.dxtEntries = list; }
    public List getDxtTmbEntries() { return dxtEntries; }
    public void setEtcTextures(List list) { this.etcTextures = list; }
    public List getEtcDatEntries() { return etcTextures; }
    public void setEtcEntries(List list) { this.etcEntries = list; }
    public List getEtcTmbEntries() { return etcEntries; }
    public void setPvrTextures(List list) { this.pvrTextures = list; }
    public List getPvrDatEntries() { return pvrTextures; }
    public void setPvrEntries(List list) { this.pvrEntries = list; }
    public List getPvrTmbEntries() { return pvrEntries; }
    public void setUncEntries(List list) { this.uncEntries = list; }
    public List getUncompressedTmbEntries() { return uncEntries; }

    /** TextureDefinitions and ProfileSettings (category lines) of the txt, in file order. */
    public void setTextureDefinitions(List list) { this.textureDefinitions = list; }
    /**
     * Returns the definitions list of the txt, not the records of the .dat or .tmb files.
     */
    public List getTextures() { return textureDefinitions; }
    public void setProfiles(List list) { this.profiles = list; }
    /**
     * Profiles are kept apart from definitions, so the order of the two kinds relative to each
     * other in the file cannot be recovered from this object.
     */
    public List getProfiles() { return profiles; }
}
