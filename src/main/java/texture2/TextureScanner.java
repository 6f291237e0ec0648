/*
 * Scans one directory for texture caches and builds an entry for each one it finds. listEntries
 * lists the directory once and keeps the files whose extension is txt. For each of those,
 * buildEntry looks up sibling files named from the txt base name in that same listing. An entry is
 * kept only when at least one format has its dat, tmb and toc files all present. A failure while
 * building one entry drops only that entry, while a failure while listing gives an empty list.
 */
package texture2;

import androidx.documentfile.provider.DocumentFile;
import app.games.KnownTitles;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TextureScanner {

    /**
     * Scans the listing in order and returns the first file whose name matches exactly, case
     * included, or null. Each call is a full pass, so buildEntry's ten lookups make ten passes
     * over the listing.
     */
    private DocumentFile findFile(DocumentFile[] files, String name) {
        for (DocumentFile f : files) {
            if (Intrinsics.areEqual(f.getName(), name) ) {
                return f;
            }
        }
        return null;
    }

    /**
     * Example: with base name B, finding B.etc.dat, B.etc.tmb and B.etc.toc but no dxt or pvr
     * files is enough for an entry, and every missing file is passed on as null.
     */
    private TextureEntry buildEntry(DocumentFile f, DocumentFile treeFile, DocumentFile[] files) {
        try {
            String name = f.getName();
            if (name == null) return null;

            String baseName = ImageExtensionsKt.getBaseName(name);
            // Sibling names are the base name plus a fixed suffix. They are looked up
            // only in the same listing as the txt file.
            DocumentFile dxt_dat = findFile(files, baseName + ".dxt.dat");
            DocumentFile dxt_tmb = findFile(files, baseName + ".dxt.tmb");
            DocumentFile dxt_toc = findFile(files, baseName + ".dxt.toc");
            DocumentFile etc_dat = findFile(files, baseName + ".etc.dat");
            DocumentFile etc_tmb = findFile(files, baseName + ".etc.tmb");
            DocumentFile etc_toc = findFile(files, baseName + ".etc.toc");
            DocumentFile pvr_dat = findFile(files, baseName + ".pvr.dat");
            DocumentFile pvr_tmb = findFile(files, baseName + ".pvr.tmb");
            DocumentFile pvr_toc = findFile(files, baseName + ".pvr.toc");
            DocumentFile unc_tmb = findFile(files, baseName + ".unc.tmb");

            boolean hasDxt = dxt_dat != null && dxt_tmb != null && dxt_toc != null;
            boolean hasEtc = etc_dat != null && etc_tmb != null && etc_toc != null;
            boolean hasPvr = pvr_dat != null && pvr_tmb != null && pvr_toc != null;
            // A format with an incomplete set does not count toward this check, but its files that
            // were found are still passed on. For example, dxt dat and tmb URIs reach the entry
            // even when dxt toc is missing.
            if (!hasDxt && !hasEtc && !hasPvr) return null;

            // "SA" or "VC" when the txt name is a known one, otherwise null
            KnownTitles titles = KnownTitles.INSTANCE;
            // This check uses the full txt file name, not the base name.
            String platform = titles.getSaTitles().contains(name) ? "SA"
                    : titles.getVcTitles().contains(name) ? "VC" : null;
            
            // Arguments go in format order dxt, etc, pvr, each as dat, tmb, toc. After them come
            // the unc tmb, the txt URI, its name, the platform and the directory URI.
            return new TextureEntry(
                    dxt_dat != null && dxt_dat.getUri() != null ? dxt_dat.getUri().toString() : null,
                    dxt_tmb != null && dxt_tmb.getUri() != null ? dxt_tmb.getUri().toString() : null,
                    dxt_toc != null && dxt_toc.getUri() != null ? dxt_toc.getUri().toString() : null,
                    etc_dat != null && etc_dat.getUri() != null ? etc_dat.getUri().toString() : null,
                    etc_tmb != null && etc_tmb.getUri() != null ? etc_tmb.getUri().toString() : null,
                    etc_toc != null && etc_toc.getUri() != null ? etc_toc.getUri().toString() : null,
                    pvr_dat != null && pvr_dat.getUri() != null ? pvr_dat.getUri().toString() : null,
                    pvr_tmb != null && pvr_tmb.getUri() != null ? pvr_tmb.getUri().toString() : null,
                    pvr_toc != null && pvr_toc.getUri() != null ? pvr_toc.getUri().toString() : null,
                    unc_tmb != null && unc_tmb.getUri() != null ? unc_tmb.getUri().toString() : null,
                    f.getUri().toString(),
                    name,
                    platform,
                    treeFile.getUri().toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    public final List listEntries(DocumentFile tree) {

        try {
            // The listing is taken once and reused for every sibling lookup, so files that appear
            // during the scan are not seen.
            DocumentFile[] treeList = tree.listFiles();

            ArrayList txtFiles = new ArrayList();
            for (DocumentFile f : treeList) {
                String fname = f.getName();
                // Files without a name are skipped. Only names whose extension is "txt" are kept.
                if (Intrinsics.areEqual(fname != null ? ImageExtensionsKt.getExtension(fname) : null, "txt")) {
                    txtFiles.add(f);
                }
            }

            // cria cada texture na lista
            List result = new ArrayList();
            Iterator iterator = txtFiles.iterator();

            while(iterator.hasNext()) {
                DocumentFile txtFile = (DocumentFile) iterator.next();
                TextureEntry entry = this.buildEntry(txtFile, tree, treeList);
                if (entry != null) {
                    result.add(entry);
                }
            }

            return result;
        } catch (Exception e) {
            // Reaching this point discards any entries already collected.
            return CollectionsKt.emptyList();
        }
    }
}
