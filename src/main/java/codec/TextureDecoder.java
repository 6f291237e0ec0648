/*
 * Each static method passes its arguments, in the same order, to the matching method of
 * A_2.INSTANCE and returns the result unchanged. Nothing is checked here, so values such as
 * outLength must be worked out by the caller.
 */
package codec;

import android.content.Context;

import com.ixrorix.txdw.engine.A_2;

/**
 * Static entry points to the native TXDTool library (A_2). The key (signing-certificate hash) and
 * the Context are passed through and change nothing. Array results have outLength bytes; images
 * are RGBA, 4 bytes a pixel, except decodeAtc's B, G, R, A.
 */
public final class TextureDecoder {

    /**
     * The private constructor makes this a holder of static methods only.
     */
    private TextureDecoder() { }

    /** Licence check; 0 refuses, and it always refuses. */
    public static int verifyLicense(String key, Context context) {
        return A_2.INSTANCE.e(key, context);
    }

    /** Hash of RGBA bytes, the same as TextureEncoder's low-memory checksum. */
    public static long computeHash(byte[] rgba, String key, Context context) {
        return A_2.INSTANCE.c(rgba, key, context);
    }

    /** Two-byte key of a texture name (high byte first), as CacheRepository.hashName. */
    public static byte[] hashName(byte[] name, String key, Context context) {
        return A_2.INSTANCE.t(name, key, context);
    }

    /** flags: 1 DXT1 or 4 DXT5, plus 8 cluster fit, 16 range fit or 64 uniform metric. */
    public static byte[] compressDxt(byte[] rgba, int width, int height, int flags, String key, int outLength, Context context) {
        // Flags add up: DXT5 with cluster fit is 4 + 8 = 12. DXT1 output is 8 bytes per 4x4 block,
        // so a 64x64 image needs outLength 16 * 16 * 8 = 2048, and DXT5 needs twice that.
        return A_2.INSTANCE.cs(rgba, width, height, flags, key, outLength, context);
    }

    /** level is not used by libETC1; dither adds an ordered dither first. */
    public static byte[] compressEtc1(byte[] rgba, int width, int height, int level, boolean dither, String key, int outLength, Context context) {
        // ETC1 also stores 8 bytes per 4x4 block, so 64x64 gives 2048 bytes.
        return A_2.INSTANCE.cr(rgba, width, height, level, dither, key, outLength, context);
    }

    /** PVRTC 4bpp from the pixels in columns x0..x1-1 and rows y0..y1-1. */
    public static byte[] compressPvrtc(byte[] rgba, int width, int height, int x0, int x1, int y0, int y1, String key, int outLength, Context context) {
        // At 4 bits a pixel, a 64x64 region gives 64 * 64 / 2 = 2048 bytes.
        return A_2.INSTANCE.cf(rgba, width, height, x0, x1, y0, y1, key, outLength, context);
    }

    /** type: 1 DXT1, 2 DXT3, 4 DXT5. */
    public static byte[] decodeDxt(byte[] data, int width, int height, int type, String key, int outLength, Context context) {
        // outLength is the RGBA size, width * height * 4, which is 16384 for 64x64.
        return A_2.INSTANCE.ds(data, width, height, type, key, outLength, context);
    }

    public static byte[] decodeEtc1(byte[] data, int width, int height, String key, int outLength, Context context) {
        return A_2.INSTANCE.dr(data, width, height, key, outLength, context);
    }

    /** twoBit: 2bpp rather than 4bpp; the second flag is not used. */
    public static byte[] decodePvrtc(byte[] data, int width, int height, boolean twoBit, boolean unused, String key, int outLength, Context context) {
        // At 2bpp the input is half the 4bpp size, 1024 bytes for 64x64, but the RGBA output is
        // still 16384 bytes.
        return A_2.INSTANCE.df(data, width, height, twoBit, unused, key, outLength, context);
    }

    /** Decodes into out; format is the GL code of ATC RGB, RGBA explicit or RGBA interpolated. */
    public static byte[] decodeAtc(byte[] data, byte[] out, int width, int height, int format, String key, int outLength, Context context) {
        return A_2.INSTANCE.dc(data, out, width, height, format, key, outLength, context);
    }
}
