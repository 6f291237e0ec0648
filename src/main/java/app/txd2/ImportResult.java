/*
 * Immutable pair of a texture name and a result code.
 */
package app.txd2;

/**
 * The result of one texture in an import or delete: its name and a code, 0 on success. Stored
 * as JSON in HistoryItem.textureList.
 */
public class ImportResult {
    private final String name;
    private final int code;

    public ImportResult(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same field as getCode under a second name.
     */
    public int getStatus() {
        return code;
    }
}
