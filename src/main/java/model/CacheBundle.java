/*
 * Carries one cache's file locations as a Parcelable and never changes after construction.
 * writeToParcel writes the folder, the game string and then the eleven file uris in a fixed order,
 * and CREATOR reads them back in that order. The constructor, the write array and the read call
 * must therefore keep the same order. Several getters return one field under two names.
 */
package model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The files of one cache, as the main screen hands them to RebuildService: its folder, its game
 * ("SA" or "VC"), the .txt, and the .dat, .tmb and .toc of each format (null where the cache has
 * none), plus the optional .unc.tmb. CacheRepository reads them as stream, texture (.dat), entry
 * (.tmb) and table (.toc) uris.
 */
public class CacheBundle implements Parcelable {
    private final Uri cacheFolder;
    private final String game;
    private final Uri txt;
    private final Uri dxtDat;
    private final Uri etcDat;
    private final Uri pvrDat;
    private final Uri dxtTmb;
    private final Uri etcTmb;
    private final Uri pvrTmb;
    private final Uri dxtToc;
    private final Uri etcToc;
    private final Uri pvrToc;
    private final Uri uncTmb;

    public CacheBundle(Uri cacheFolder, String game, Uri txt, Uri dxtDat, Uri etcDat, Uri pvrDat, Uri dxtTmb,
                       Uri etcTmb, Uri pvrTmb, Uri dxtToc, Uri etcToc, Uri pvrToc, Uri uncTmb) {
        this.cacheFolder = cacheFolder;
        this.game = game;
        this.txt = txt;
        this.dxtDat = dxtDat;
        this.etcDat = etcDat;
        this.pvrDat = pvrDat;
        this.dxtTmb = dxtTmb;
        this.etcTmb = etcTmb;
        this.pvrTmb = pvrTmb;
        this.dxtToc = dxtToc;
        this.etcToc = etcToc;
        this.pvrToc = pvrToc;
        this.uncTmb = uncTmb;
    }

    public Uri getCacheFolder() { return cacheFolder; }
    public String getGame() { return game; }
    /** The cache is named by its game. */
    public String getName() { return game; }
    public Uri getTxtFile() { return txt; }
    public Uri getStreamUri() { return txt; }
    public Uri getDxtTextureUri() { return dxtDat; }
    public Uri getEtcTextureUri() { return etcDat; }
    public Uri getPvrTextureUri() { return pvrDat; }
    public Uri getDxtEntryUri() { return dxtTmb; }
    public Uri getEtcEntryUri() { return etcTmb; }
    public Uri getPvrEntryUri() { return pvrTmb; }
    public Uri getDxtTableUri() { return dxtToc; }
    public Uri getEtcTableUri() { return etcToc; }
    public Uri getPvrTableUri() { return pvrToc; }
    public Uri getUncEntryUri() { return uncTmb; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null and readParcelable returns null for it, so a format the
        // cache lacks comes back as null.
        dest.writeParcelable(cacheFolder, flags);
        dest.writeString(game);
        // This order matches the constructor's from txt on. A new file must be added at the same
        // position here, in the constructor and in createFromParcel, or every later uri lands in
        // the wrong field.
        for (Uri uri : new Uri[]{txt, dxtDat, etcDat, pvrDat, dxtTmb, etcTmb, pvrTmb, dxtToc, etcToc, pvrToc, uncTmb}) {
            dest.writeParcelable(uri, flags);
        }
    }

    private static Uri readUri(Parcel in) {
        // Passing Uri's class loader lets the Parcel rebuild the Uri subclass that was written.
        return in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<CacheBundle> CREATOR = new Creator<CacheBundle>() {
        @Override
        public CacheBundle createFromParcel(Parcel in) {
            // Arguments are read left to right, in the order writeToParcel wrote them.
            return new CacheBundle(readUri(in), in.readString(), readUri(in), readUri(in), readUri(in), readUri(in),
                    readUri(in), readUri(in), readUri(in), readUri(in), readUri(in), readUri(in), readUri(in));
        }

        @Override
        public CacheBundle[] newArray(int size) {
            return new CacheBundle[size];
        }
    };
}
