/*
 * Mutable row model: uri, name, icon and folder are fixed, while loaded and documentFile are set
 * later by whoever fills the list.
 */
package app.txd2;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * One row of the file browser: a folder or a file, its icon, whether it is checked (loaded), and
 * for granted folders the DocumentFile it came from.
 */
public class TxdEntry2 {
    private final Uri uri;
    private final String name;
    private final int icon;
    private final boolean folder;
    /**
     * Starts false, and only setLoaded changes it.
     */
    private boolean loaded;
    /**
     * Null until setDocumentFile is called; rows that did not come from a granted folder keep it
     * null.
     */
    private DocumentFile documentFile;

    /**
     * icon is the row's drawable resource.
     */
    public TxdEntry2(Uri uri, String name, int icon, boolean folder) {
        this.uri = uri;
        this.name = name;
        this.icon = icon;
        this.folder = folder;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }
}
