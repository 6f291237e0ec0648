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
    private final int index;
    private final boolean selected;
    private boolean loaded;
    private DocumentFile texture;

    /**
     * index is the row's icon resource; selected is true for a folder.
     */
    public TxdEntry2(Uri uri, String name, int index, boolean selected) {
        this.uri = uri;
        this.name = name;
        this.index = index;
        this.selected = selected;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public DocumentFile getTexture() {
        return texture;
    }

    public void setTexture(DocumentFile texture) {
        this.texture = texture;
    }
}
