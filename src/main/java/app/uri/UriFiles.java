/*
 * Converts a file-scheme Uri to a File built from its path, throwing IllegalArgumentException when
 * the scheme is not file or the path is null.
 */
package app.uri;

import android.net.Uri;

import java.io.File;

import checks.Checks;

public abstract class UriFiles {

    public static final File toFile(Uri uri) {
        Checks.checkNotNullParameter(uri, "<this>");
        if (!Checks.areEqual(uri.getScheme(), "file")) {
            String message = "Uri lacks 'file' scheme: " + uri;
            throw new IllegalArgumentException(message.toString());
        }
        String path = uri.getPath();
        if (path == null) {
            String message = "Uri path is null: " + uri;
            throw new IllegalArgumentException(message.toString());
        }
        return new File(path);
    }
}
