/*
 * Reports a pixel layout's compression, alpha presence, block size and bits per pixel.
 */
package app.texture2;

public interface PixelFormat {
    boolean isCompressed();
    boolean hasAlpha();
    int blockSize();
    int bitsPerPixel();
}
