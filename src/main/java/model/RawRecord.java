/*
 * Value holder for one .tmb record's key and byte range, set once by the constructor. The getters
 * return these fields unchanged.
 */
package model;

/**
 * One record of a .tmb file: key is the name hash, start and length its byte range in the file.
 */
public class RawRecord {
    private final int key;
    private final int start;
    private final int length;

    public RawRecord(int key, int index, int start, int length, int format) {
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
