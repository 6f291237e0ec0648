/*
 * Holds fourteen nullable strings describing one cache and carries them between Android components
 * as a Parcelable. writeToParcel packs every field into one string array in a fixed order. CREATOR
 * unpacks that array by index straight into the constructor, so the field list, the array order
 * and the parameter order must all stay the same.
 */
package texture2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache found by TextureScanner: the uris of its dat/tmb/toc files per format (null when
 * absent), its unc tmb, the txt file and its name, the game ("SA", "VC" or null) and the folder.
 */
public final class TextureEntry implements Parcelable {
    private final String dxtDat, dxtTmb, dxtToc, etcDat, etcTmb, etcToc, pvrDat, pvrTmb, pvrToc, uncTmb, txt, txtName, game, folder;

    public TextureEntry(String dxtDat, String dxtTmb, String dxtToc, String etcDat, String etcTmb, String etcToc,
                        String pvrDat, String pvrTmb, String pvrToc, String uncTmb, String txt, String txtName, String game, String folder) {
        this.dxtDat = dxtDat; this.dxtTmb = dxtTmb; this.dxtToc = dxtToc;
        this.etcDat = etcDat; this.etcTmb = etcTmb; this.etcToc = etcToc;
        this.pvrDat = pvrDat; this.pvrTmb = pvrTmb; this.pvrToc = pvrToc;
        this.uncTmb = uncTmb; this.txt = txt; this.txtName = txtName; this.game = game; this.folder = folder;
    }

    public String getTxtName() { return txtName; }
    public String getGame() { return game; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeStringArray keeps null entries, so files that are absent come back as null rather
        // than as empty strings.
        out.writeStringArray(new String[]{dxtDat, dxtTmb, dxtToc, etcDat, etcTmb, etcToc, pvrDat, pvrTmb, pvrToc, uncTmb, txt, txtName, game, folder});
    }

    public static final Creator<TextureEntry> CREATOR = new Creator<TextureEntry>() {
        @Override
        public TextureEntry createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Indexes 0 to 13 follow the array written in writeToParcel; adding a field means
            // extending both places.
            return new TextureEntry(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13]);
        }

        @Override
        public TextureEntry[] newArray(int size) {
            return new TextureEntry[size];
        }
    };
}
