/*
 * Static helpers that decode a cache record's header fields and give size rules per pixel format.
 * fromCodes maps the two format bytes to a format. getHeight and hasMipmaps split the height
 * field, and isCompressed checks the run-length bytes. The remaining methods give the block sizes
 * used to size levels and runs.
 */
package format;

import app.texture2.Game;
import app.texture2.TextureFormat;

/**
 * The header of a cache .dat/.tmb record: bytes 2-3 are the GL code of the pixel format (low byte
 * first), bytes 6-7 the height with 0x8000 set when mip levels follow, and on SA bytes 12-15 are
 * non-zero when the data is run-length encoded (byte 12 is the run marker).
 */
public final class TextureFormats {

    private TextureFormats() {
    }

    public static TextureFormat fromCodes(int low, int high) {
        // The high byte goes above the low one: low 0xF0 and high 0x83 make 0x83F0, which maps to
        // DXT1. Both arguments must already be 0-255, since a sign-extended byte such as -16 sets
        // every high bit and matches nothing. Unlisted codes give UNKNOWN.
        switch (high << 8 | low) {
            case 0x83F0:
            case 0x83F1:
                return TextureFormat.DXT1;
            case 0x83F3:
                return TextureFormat.DXT5;
            case 0x8D64:
                return TextureFormat.ETC1;
            case 0x8C00:
            case 0x8C02:
                return TextureFormat.PVRTC4;
            case 0x8C01:
            case 0x8C03:
                return TextureFormat.PVRTC2;
            case 0x8363:
                return TextureFormat.RGB565;
            case 0x8033:
                return TextureFormat.RGBA4444;
            case 0x8034:
                return TextureFormat.RGBA5551;
            case 0x1401:
                return TextureFormat.RGBA8888;
            case 0x1909:
                return TextureFormat.LUM8;
            case 0x190A:
                return TextureFormat.LUM16;
            default:
                return TextureFormat.UNKNOWN;
        }
    }

    public static int getHeight(int heightAndMipmaps) {
        // Masks off the mip flag. For example, 0x8100 gives a height of 256 with mipmaps, and
        // 0x0100 gives the same height without.
        return heightAndMipmaps & 0x7FFF;
    }

    public static boolean hasMipmaps(int heightAndMipmaps) {
        return (heightAndMipmaps & 0x8000) != 0;
    }

    /** Run-length encoded: only SA records, marked by bytes 12-15 of the 16-byte header. */
    public static boolean isCompressed(byte[] header, Game game) {
        // For SA the header must hold at least 16 bytes. For any other game the bytes are never
        // read, because && stops early.
        return game == Game.SA && (header[12] | header[13] | header[14] | header[15]) != 0;
    }

    public static int getPixelsPerBlock(TextureFormat format) {
        // Pixels covered by one block: 4x4 for DXT1, DXT5, ETC1 and PVRTC4, 8x4 for PVRTC2, and 1
        // for every per-pixel format.
        switch (format) {
            case DXT1: case DXT5: case ETC1: case PVRTC4:
                return 16;
            case PVRTC2:
                return 32;
            default:
                return 1;
        }
    }

    /** The smallest size of one level: a whole block (32 bytes for PVRTC). */
    public static int getMinimumSize(TextureFormat format) {
        return format == TextureFormat.PVRTC2 || format == TextureFormat.PVRTC4 ? 32 : format.blockSize();
    }

    /** The unit a run repeats in run-length encoded data. */
    public static int getCompressedBlockSize(TextureFormat format) {
        switch (format) {
            case DXT1: case ETC1:
                return 8;
            case DXT5: case PVRTC4:
                return 16;
            case PVRTC2:
                return 32;
            default:
                return 4;
        }
    }
}
