package app.txd2;

import android.net.Uri;

/**
 * A file and the temp copy that is to replace it. isSet is true only when the copy was made.
 */
public class UriPair {
    private final Uri firstUri;
    private final Uri secondUri;
    private final boolean set;

    public UriPair() {
        this(false);
    }

    public UriPair(boolean set) {
        this.firstUri = null;
        this.secondUri = null;
        this.set = set;
    }

    public UriPair(Uri originalUri, Uri tempUri) {
        this.firstUri = originalUri;
        this.secondUri = tempUri;
        this.set = true;
    }

    public boolean isSet() {
        return set;
    }

    public Uri getFirstUri() {
        return firstUri;
    }

    public Uri getSecondUri() {
        return secondUri;
    }
}
