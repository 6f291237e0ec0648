/*
 * Three constructors: with no arguments or a boolean, both URIs are null and set is false or as
 * given; with a pair of URIs, set is always true.
 */
package app.txd2;

import android.net.Uri;

/**
 * A file and the temp copy that is to replace it. isSet is true only when the copy was made.
 */
public class UriPair {
    private final Uri originalUri;
    private final Uri tempUri;
    private final boolean set;

    public UriPair() {
        this(false);
    }

    /**
     * A true flag with null URIs can be built here, so isSet returning true does not by itself
     * mean the getters are non-null.
     */
    public UriPair(boolean set) {
        this.originalUri = null;
        this.tempUri = null;
        this.set = set;
    }

    public UriPair(Uri originalUri, Uri tempUri) {
        this.originalUri = originalUri;
        this.tempUri = tempUri;
        this.set = true;
    }

    public boolean isSet() {
        return set;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public Uri getTempUri() {
        return tempUri;
    }
}
