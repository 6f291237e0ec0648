/*
 * Describes one guide page and never changes after construction. getPicture picks one of the four
 * asset names from two flags.
 */
package guide;

/**
 * One guide page: its text and the names of its four pictures in the assets (English and
 * Russian, each for the light and the dark theme).
 */
public final class GuidePage {
    private final int textResId;
    private final String enLight;
    private final String enDark;
    private final String ruLight;
    private final String ruDark;

    public GuidePage(int textResId, String enLight, String enDark, String ruLight, String ruDark) {
        this.textResId = textResId;
        this.enLight = enLight;
        this.enDark = enDark;
        this.ruLight = ruLight;
        this.ruDark = ruDark;
    }

    public int getTextResId() {
        return textResId;
    }

    /** The picture for the screen's language (Russian or else English) and theme. */
    public String getPicture(boolean russian, boolean dark) {
        // Language is checked first. russian true and dark false gives ruLight; russian false and
        // dark true gives enDark.
        return russian ? (dark ? ruDark : ruLight) : (dark ? enDark : enLight);
    }
}
