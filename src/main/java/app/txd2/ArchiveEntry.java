/*
 * Immutable row model; a screen decides what a tap does by comparing getType with its kind codes.
 */
package app.txd2;

/**
 * A row of the folder lists: its label, the path it stands for, its icon and its kind (the
 * screens use 1 file, 2 folder, 3 parent; ChooseFileActivity also 0 for VC files).
 */
public class ArchiveEntry {
    private final String name;
    private final String path;
    private final int icon;
    private final int type;

    public ArchiveEntry(String name, String path, int icon, int type) {
        this.name = name;
        this.path = path;
        this.icon = icon;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * A drawable resource id, passed to setImageResource by EntryAdapter.
     */
    public int getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }
}
