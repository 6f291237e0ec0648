/*
 * Holds the key and byte range read from a compressed texture record header. The constructor sets
 * them once and the getters only read them.
 */
package model;

/**
 * The header of one texture record of a .dat file and where the record lies: key is the name
 * hash, start and length its byte range in the file.
 */
public class CompressedRecord {
    /**
     * All three fields are final, so a record never changes after construction and can be shared
     * freely.
     */
    private final int key;
    private final int start;
    private final int length;

    public CompressedRecord(int key, int platform, int index, int width, int height, int start, int length,
                            int format, boolean highBitSet, boolean hasAlpha, byte rle) {
        this.key = key;
        this.start = start;
        this.length = length;
    }

    public int getKey() {
        return key;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }
}
