/*
 * Immutable value; the level's byte length is end - start, so start 4096 and end 6144 cover 2048
 * bytes, and byte 6144 itself is excluded.
 */
package app.txd2;

/**
 * One mip level of a cache texture: its byte range [start, end) in the unpacked data and its size.
 */
public class MipLevel {
    private final int start;
    private final int end;
    private final int width;
    private final int height;

    public MipLevel(int start, int end, int width, int height) {
        this.start = start;
        this.end = end;
        this.width = width;
        this.height = height;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
