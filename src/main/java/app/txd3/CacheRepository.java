/*
 * Loads a texture cache by reading its text stream line by line into profile settings and texture
 * definitions. For each format whose files are all present, it then reads that format's binary
 * data through a shared TextureReader and checks the definitions against it. buildResult creates
 * the CacheResult first and decides which format passes run; loadCache fills that result in and
 * returns it. Matching depends on hashName producing the same 16-bit key the records carry: the
 * two count methods build key multisets and decrementCount consumes one occurrence per definition.
 * The caller's callback gets a Progress report before the first pass and after each finished pass.
 */
package app.txd3;

import app.txd2.ProfileSettings;
import app.txd2.TextureDefinition;

import model.CacheBundle;
import model.CacheResult;
import model.CompressedRecord;
import model.Palette;
import model.RawRecord;

import texture2.Logger;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import android.net.Uri;
import android.util.Log;

import com.ixrorix.txdw.TXD_Tool;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class CacheRepository {
    /**
     * Tag for every Log call in this class, so its output can be filtered as one stream.
     */
    private static final String logTag = "TXD Tool - CacheRep";
    public static final Companion Companion = new Companion(null);
    /**
     * One reader instance serves every format pass, and loadCache calls it in turn for each pass.
     */
    private final TextureReader scanner = new TextureReader();

    /**
     * Snapshot handed to the loadCache callback: status is the number of format passes finished
     * and count is the number that will run, so it moves from 0/n up to n/n.
     */
    public static final class Progress {
        private final int count;
        private final int status;

        /**
         * Argument order matters: the first value is the status and the second the total count,
         * the reverse of the field declaration order.
         */
        public Progress(int i, int i2) {
            this.status = i;
            this.count = i2;
        }

        public final int getCount() {
            return this.count;
        }

        public final int getStatus() {
            return this.status;
        }
    }

    /**
     * Parses all definitions before reading any binary data, because every pass needs the complete
     * list and its hash keys. gameId becomes the result's index and is handed to every scanner
     * call. Errors from opening or reading the stream propagate to the caller, while a line that
     * fails to parse is only logged and dropped.
     */
    public final CacheResult loadCache(CacheBundle cacheBundle, int gameId, Function1 onStatusChanged) throws IOException {
        Intrinsics.checkNotNullParameter(cacheBundle, "cacheBundle");
        Intrinsics.checkNotNullParameter(onStatusChanged, "onStatusChanged");
        // Filled by the parsing loop and then checked by every format pass; only entries whose
        // type is Texture take part in those checks.
        ArrayList textureDefinitions = new ArrayList();
        ArrayList profiles = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        // Built before any line is read so the enabled formats are fixed up front; its flags
        // decide which of the four passes below run.
        CacheResult cacheResultBuildResult = buildResult(cacheBundle, gameId);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(TXD_Tool.appContext.getContentResolver().openInputStream(cacheBundle.getStreamUri())));
        try {
            Iterator<String> it = TextStreamsKt.lineSequence(bufferedReader).iterator();
            while (it.hasNext()) {
                String str = it.next();
                try {
                    // Lines of three characters or fewer are skipped, which also drops a bare
                    // "cat" line; "cat1" has four characters and is parsed as a profile.
                    if (str.length() <= 3) {
                        Log.e(logTag, "Not enough line length. Skipping this line...");
                    } else {
                        String strSubstring = str.substring(0, 3);
                        Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                        // The three-character prefix decides the kind: lines starting with cat
                        // become ProfileSettings, and every other line becomes a
                        // TextureDefinition.
                        if (Intrinsics.areEqual(strSubstring, "cat")) {
                            profiles.add(new ProfileSettings(str));
                        } else {
                            TextureDefinition textureDefinition = new TextureDefinition(str);
                            String textureName = textureDefinition.getName();
                            Intrinsics.checkNotNullExpressionValue(textureName, "getName(...)");
                            // The sort key is the 16-bit name hash, the same key the per-format
                            // records are counted by, so definitions are matched to records by
                            // hash rather than by name.
                            textureDefinition.setSortKey(hashName(textureName));
                            textureDefinitions.add(textureDefinition);
                        }
                    }
                } catch (Exception e) {
                    // A line whose constructor or getName throws is logged and skipped, so one bad
                    // line does not abort the whole load.
                    Logger.logMessage("Unable to parse line: " + str);
                    Logger.logException(e);
                }
            }
            Unit unitValue = Unit.INSTANCE;
        } catch (Throwable th) {
            // Closes the reader with the original exception attached, then lets that exception
            // leave the method.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bufferedReader, th);
            }
        }
        CloseableKt.closeFinally(bufferedReader, null);
        bufferedReader.close();
        // Total number of passes that will run; it is sent with status 0 before any pass so the
        // caller knows the denominator from the start.
        int iCountFormats = countFormats(cacheResultBuildResult);
        onStatusChanged.invoke(new Progress(0, iCountFormats));
        int finishedFormats = 0;
        // Each pass reads the entry list, the table offsets and the texture list located through
        // them, counts keys in both lists, and requires every Texture definition to find an unused
        // occurrence of its key in each.
        if (cacheResultBuildResult.hasDxt()) {
            Log.i(logTag, "dxt");
            List listReadTextureEntries = this.scanner.readTextureEntries(cacheResultBuildResult.getDxtEntryUri(), cacheResultBuildResult.getIndex(), 1, TXD_Tool.appContext);
            Palette paletteReadTableOffsets = this.scanner.readTableOffsets(cacheResultBuildResult.getDxtTableUri(), TXD_Tool.appContext);
            List listReadTextures = this.scanner.readTextures(cacheResultBuildResult.getDxtTextureUri(), paletteReadTableOffsets, cacheResultBuildResult.getIndex(), 1, TXD_Tool.appContext);
            Intrinsics.checkNotNull(listReadTextures);
            // In every pass, texture records are counted by countDxtRecords and entries by
            // countEtcRecords, whatever the format; a definition missing from either count is
            // flagged.
            Map mapCountDxtRecords = countDxtRecords(listReadTextures);
            Intrinsics.checkNotNull(listReadTextureEntries);
            Map mapCountEtcRecords = countEtcRecords(listReadTextureEntries);
            Log.i(logTag, "dxt check");
            Iterator it2 = textureDefinitions.iterator();
            Intrinsics.checkNotNullExpressionValue(it2, "iterator(...)");
            while (it2.hasNext()) {
                Object next = it2.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                TextureDefinition textureDefinition2 = (TextureDefinition) next;
                if (textureDefinition2.getType().equals("Texture")) {
                    // Example: if key 3402 occurs twice in the textures, two definitions hashing
                    // to 3402 each consume one occurrence, and a third such definition is marked
                    // corrupted.
                    if (mapCountDxtRecords.containsKey(Integer.valueOf(textureDefinition2.getSortKey()))) {
                        decrementCount(mapCountDxtRecords, textureDefinition2.getSortKey());
                    } else {
                        // Corruption is flagged on both the definition and the whole result, and
                        // checking carries on, so every missing definition is found and later
                        // passes still run.
                        textureDefinition2.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                    }
                    if (mapCountEtcRecords.containsKey(Integer.valueOf(textureDefinition2.getSortKey()))) {
                        decrementCount(mapCountEtcRecords, textureDefinition2.getSortKey());
                    } else {
                        textureDefinition2.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                    }
                }
            }
            // Set to 1 rather than incremented because this pass, when it runs, is always the
            // first one.
            finishedFormats = 1;
            onStatusChanged.invoke(new Progress(1, iCountFormats));
            // The lists are stored only after checking; the count maps are then discarded, so
            // records that no definition matched are not reported.
            cacheResultBuildResult.setDxtTextures(listReadTextures);
            cacheResultBuildResult.setDxtEntries(listReadTextureEntries);
            Log.i(logTag, "dxt finish");
        }
        // Same steps as the dxt pass but with the etc files; here every miss is also logged with
        // the definition's name.
        if (cacheResultBuildResult.hasEtc()) {
            Log.i(logTag, "etc");
            List listReadTextureEntries2 = this.scanner.readTextureEntries(cacheResultBuildResult.getEtcEntryUri(), cacheResultBuildResult.getIndex(), 2, TXD_Tool.appContext);
            Palette paletteReadTableOffsets2 = this.scanner.readTableOffsets(cacheResultBuildResult.getEtcTableUri(), TXD_Tool.appContext);
            List listReadTextures2 = this.scanner.readTextures(cacheResultBuildResult.getEtcTextureUri(), paletteReadTableOffsets2, cacheResultBuildResult.getIndex(), 2, TXD_Tool.appContext);
            Intrinsics.checkNotNull(listReadTextures2);
            Map mapCountDxtRecords2 = countDxtRecords(listReadTextures2);
            Intrinsics.checkNotNull(listReadTextureEntries2);
            Map mapCountEtcRecords2 = countEtcRecords(listReadTextureEntries2);
            Log.i(logTag, "etc check");
            Iterator it3 = textureDefinitions.iterator();
            Intrinsics.checkNotNullExpressionValue(it3, "iterator(...)");
            while (it3.hasNext()) {
                Object next2 = it3.next();
                Intrinsics.checkNotNullExpressionValue(next2, "next(...)");
                TextureDefinition textureDefinition3 = (TextureDefinition) next2;
                if (textureDefinition3.getType().equals("Texture")) {
                    if (mapCountDxtRecords2.containsKey(Integer.valueOf(textureDefinition3.getSortKey()))) {
                        decrementCount(mapCountDxtRecords2, textureDefinition3.getSortKey());
                    } else {
                        textureDefinition3.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                        Log.e(logTag, "corrupted " + textureDefinition3.getName());
                    }
                    if (mapCountEtcRecords2.containsKey(Integer.valueOf(textureDefinition3.getSortKey()))) {
                        decrementCount(mapCountEtcRecords2, textureDefinition3.getSortKey());
                    } else {
                        textureDefinition3.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                        Log.e(logTag, "corrupted " + textureDefinition3.getName());
                    }
                }
            }
            // Incremented because the dxt pass may or may not have run before this one.
            finishedFormats++;
            onStatusChanged.invoke(new Progress(finishedFormats, iCountFormats));
            cacheResultBuildResult.setEtcTextures(listReadTextures2);
            cacheResultBuildResult.setEtcEntries(listReadTextureEntries2);
            Log.i(logTag, "etc finish");
        }
        // Same steps again, this time for the pvr files.
        if (cacheResultBuildResult.hasPvr()) {
            Log.i(logTag, "pvr");
            List listReadTextureEntries3 = this.scanner.readTextureEntries(cacheResultBuildResult.getPvrEntryUri(), cacheResultBuildResult.getIndex(), 3, TXD_Tool.appContext);
            Palette paletteReadTableOffsets3 = this.scanner.readTableOffsets(cacheResultBuildResult.getPvrTableUri(), TXD_Tool.appContext);
            List listReadTextures3 = this.scanner.readTextures(cacheResultBuildResult.getPvrTextureUri(), paletteReadTableOffsets3, cacheResultBuildResult.getIndex(), 3, TXD_Tool.appContext);
            Intrinsics.checkNotNull(listReadTextures3);
            Map mapCountDxtRecords3 = countDxtRecords(listReadTextures3);
            Intrinsics.checkNotNull(listReadTextureEntries3);
            Map mapCountEtcRecords3 = countEtcRecords(listReadTextureEntries3);
            Log.i(logTag, "pvr check");
            Iterator it4 = textureDefinitions.iterator();
            Intrinsics.checkNotNullExpressionValue(it4, "iterator(...)");
            while (it4.hasNext()) {
                Object next3 = it4.next();
                Intrinsics.checkNotNullExpressionValue(next3, "next(...)");
                TextureDefinition textureDefinition4 = (TextureDefinition) next3;
                if (textureDefinition4.getType().equals("Texture")) {
                    if (mapCountDxtRecords3.containsKey(Integer.valueOf(textureDefinition4.getSortKey()))) {
                        decrementCount(mapCountDxtRecords3, textureDefinition4.getSortKey());
                    } else {
                        textureDefinition4.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                        Log.e(logTag, "corrupted " + textureDefinition4.getName());
                    }
                    if (mapCountEtcRecords3.containsKey(Integer.valueOf(textureDefinition4.getSortKey()))) {
                        decrementCount(mapCountEtcRecords3, textureDefinition4.getSortKey());
                    } else {
                        textureDefinition4.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                        Log.e(logTag, "corrupted " + textureDefinition4.getName());
                    }
                }
            }
            finishedFormats++;
            onStatusChanged.invoke(new Progress(finishedFormats, iCountFormats));
            cacheResultBuildResult.setPvrTextures(listReadTextures3);
            cacheResultBuildResult.setPvrEntries(listReadTextureEntries3);
            Log.i(logTag, "pvr finish");
        }
        // This pass reads only an entry list, matching buildResult, which enables it from the
        // entry URI alone; definitions are checked against that single count.
        if (cacheResultBuildResult.hasUnc()) {
            Log.i(logTag, "unc");
            List listReadTextureEntries4 = this.scanner.readTextureEntries(cacheResultBuildResult.getUncEntryUri(), cacheResultBuildResult.getIndex(), 4, TXD_Tool.appContext);
            Intrinsics.checkNotNull(listReadTextureEntries4);
            Map mapCountEtcRecords4 = countEtcRecords(listReadTextureEntries4);
            Log.i(logTag, "unc check");
            Iterator it5 = textureDefinitions.iterator();
            Intrinsics.checkNotNullExpressionValue(it5, "iterator(...)");
            while (it5.hasNext()) {
                Object next4 = it5.next();
                Intrinsics.checkNotNullExpressionValue(next4, "next(...)");
                TextureDefinition textureDefinition5 = (TextureDefinition) next4;
                if (textureDefinition5.getType().equals("Texture")) {
                    if (mapCountEtcRecords4.containsKey(Integer.valueOf(textureDefinition5.getSortKey()))) {
                        decrementCount(mapCountEtcRecords4, textureDefinition5.getSortKey());
                    } else {
                        textureDefinition5.setCorrupted(true);
                        cacheResultBuildResult.setCorrupted(true);
                        Log.e(logTag, "corrupted " + textureDefinition5.getName());
                    }
                }
            }
            // finishedFormats is not advanced because this is always the last step; status now
            // equals iCountFormats.
            onStatusChanged.invoke(new Progress(finishedFormats + 1, iCountFormats));
            cacheResultBuildResult.setUncEntries(listReadTextureEntries4);
            Log.i(logTag, "unc finish");
        }
        // Definitions and profiles are attached last, after the passes have set any corruption
        // flags on the definitions.
        cacheResultBuildResult.setTextureDefinitions(textureDefinitions);
        cacheResultBuildResult.setProfiles(profiles);
        Log.i(logTag, "all finish");
        Log.i(logTag, String.valueOf(textureDefinitions.size()));
        Log.i(logTag, String.valueOf(arrayList3.size()));
        Log.i(logTag, String.valueOf(arrayList4.size()));
        return cacheResultBuildResult;
    }

    /**
     * Holds no state; the public constructor that takes a marker only delegates to the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * Copies the identity fields, then enables each format only when all three of its URIs are
     * non-null; a partial set leaves that format disabled and its URIs unset. Example: dxt texture
     * and entry URIs present but a null table URI gives hasDxt false, so loadCache skips the dxt
     * pass.
     */
    private final CacheResult buildResult(CacheBundle cacheBundle, int gameId) {
        CacheResult cacheResult = new CacheResult();
        cacheResult.setName(cacheBundle.getName());
        cacheResult.setIndex(gameId);
        cacheResult.setStreamUri(cacheBundle.getStreamUri());
        cacheResult.setCacheFolder(cacheBundle.getCacheFolder());
        Uri dxtTextureUri = cacheBundle.getDxtTextureUri();
        Uri dxtEntryUri = cacheBundle.getDxtEntryUri();
        Uri dxtTableUri = cacheBundle.getDxtTableUri();
        Uri etcTextureUri = cacheBundle.getEtcTextureUri();
        Uri etcEntryUri = cacheBundle.getEtcEntryUri();
        Uri etcTableUri = cacheBundle.getEtcTableUri();
        Uri pvrTextureUri = cacheBundle.getPvrTextureUri();
        Uri pvrEntryUri = cacheBundle.getPvrEntryUri();
        Uri pvrTableUri = cacheBundle.getPvrTableUri();
        Uri uncEntryUri = cacheBundle.getUncEntryUri();
        if (dxtTextureUri != null && dxtEntryUri != null && dxtTableUri != null) {
            cacheResult.setHasDxt(true);
            cacheResult.setDxtTextureUri(dxtTextureUri);
            cacheResult.setDxtEntryUri(dxtEntryUri);
            cacheResult.setDxtTableUri(dxtTableUri);
        }
        if (etcTextureUri != null && etcEntryUri != null && etcTableUri != null) {
            cacheResult.setHasEtc(true);
            cacheResult.setEtcTextureUri(etcTextureUri);
            cacheResult.setEtcEntryUri(etcEntryUri);
            cacheResult.setEtcTableUri(etcTableUri);
        }
        if (pvrTextureUri != null && pvrEntryUri != null && pvrTableUri != null) {
            cacheResult.setHasPvr(true);
            cacheResult.setPvrTextureUri(pvrTextureUri);
            cacheResult.setPvrEntryUri(pvrEntryUri);
            cacheResult.setPvrTableUri(pvrTableUri);
        }
        // unc needs just the entry URI because its pass reads no texture or table data.
        if (uncEntryUri != null) {
            cacheResult.setHasUnc(true);
            cacheResult.setUncEntryUri(uncEntryUri);
        }
        return cacheResult;
    }

    // 16-bit hash of the texture name, matched against the keys stored in the cache files.
    private final int hashName(String str) {
        // Each byte updates i to 33*i + b, since i + (i << 5) equals 33*i. Bytes are signed, so
        // non-ASCII UTF-8 bytes add negative values, and long names let the int wrap around
        // silently.
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        int i = 0;
        for (byte b : bytes) {
            i = (i + (i << 5)) + b;
        }
        // Folds the high bits down with an arithmetic shift, then masks to 0..65535. Example "ab":
        // 97, then 97*33+98 = 3299; 3299 >> 5 = 103, and 3299 + 103 = 3402, which the mask leaves
        // unchanged. An empty name hashes to 0.
        return (i + (i >> 5)) & 65535;
    }

    /**
     * Counts the enabled formats, from 0 to 4; this equals the number of passes loadCache runs, so
     * its last Progress report reaches status equal to count.
     */
    private final int countFormats(CacheResult cacheResult) {
        int i = cacheResult.hasDxt() ? 1 : 0;
        if (cacheResult.hasEtc()) {
            i++;
        }
        if (cacheResult.hasPvr()) {
            i++;
        }
        return cacheResult.hasUnc() ? i + 1 : i;
    }

    /**
     * Builds a map from key to number of occurrences. Duplicates raise the count rather than being
     * dropped, so decrementCount can match one definition per occurrence. Example: keys 5, 7, 5
     * give {5=2, 7=1}; an empty list gives an empty map, which flags every Texture definition.
     */
    private final Map<Integer, Integer> countDxtRecords(List<CompressedRecord> list) {
        Map map = new LinkedHashMap();
        for (CompressedRecord compressedRecord : list) {
            if (map.containsKey(Integer.valueOf(compressedRecord.getKey()))) {
                Number number = (Number) MapsKt.getValue(map, Integer.valueOf(compressedRecord.getKey()));
                map.put(Integer.valueOf(compressedRecord.getKey()), Integer.valueOf(number.intValue() + 1));
            } else {
                map.put(Integer.valueOf(compressedRecord.getKey()), 1);
            }
        }
        return map;
    }

    /**
     * Same counting as countDxtRecords, but over RawRecord keys.
     */
    private final Map<Integer, Integer> countEtcRecords(List<RawRecord> list) {
        Map map = new LinkedHashMap();
        for (RawRecord rawRecord : list) {
            if (map.containsKey(Integer.valueOf(rawRecord.getKey()))) {
                Number number = (Number) MapsKt.getValue(map, Integer.valueOf(rawRecord.getKey()));
                map.put(Integer.valueOf(rawRecord.getKey()), Integer.valueOf(number.intValue() + 1));
            } else {
                map.put(Integer.valueOf(rawRecord.getKey()), 1);
            }
        }
        return map;
    }

    /**
     * Consumes one occurrence: a count above 1 is lowered, a count of 1 removes the key so a later
     * containsKey fails, and an absent key is left alone. Example: {5=2} becomes {5=1}, then {}.
     */
    private final void decrementCount(Map<Integer, Integer> map, int i) {
        if (map.containsKey(Integer.valueOf(i))) {
            if (((Number) MapsKt.getValue(map, Integer.valueOf(i))).intValue() > 1) {
                Number number = (Number) MapsKt.getValue(map, Integer.valueOf(i));
                map.put(Integer.valueOf(i), Integer.valueOf(number.intValue() - 1));
                return;
            }
            map.remove(Integer.valueOf(i));
        }
    }
}
