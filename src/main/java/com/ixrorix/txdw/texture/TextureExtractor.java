/*
 * Picks which TextureEncoder output to produce from a numeric format code, in three pairs of
 * methods for the DXT, ETC1 and PVRTC families. In each pair, one method returns the full or
 * mipmapped encoding, chosen by the alternate flag, and the other returns a clamped encoding. All
 * settings are fixed at construction and shared by every method. Only the non-clamped methods may
 * pass their bytes, with a format name, through CacheFiles.convertForSa.
 */
package com.ixrorix.txdw.texture;

public class TextureExtractor {
    /**
     * Codes 0 to 4 are handled. For any other code, the non-clamped methods match no case and keep
     * the one-element placeholder array and an empty format name. The clamped methods fall to
     * RGBA8888.
     */
    private int format;
    private boolean convertSa;
    /**
     * When true, the non-clamped methods call the Mipmaps encoder variant. The clamped methods
     * ignore it.
     */
    private boolean alternate;
    /**
     * Compared with "SA" only after convertSa is true, because && short-circuits. A null game
     * therefore throws only when conversion was requested.
     */
    private String game;
    private int width;
    private int height;

    public TextureExtractor(int format, boolean convertSa, boolean alternate, String game, int width, int height) {
        this.format = format;
        this.convertSa = convertSa;
        this.alternate = alternate;
        this.game = game;
        this.width = width;
        this.height = height;
    }

    /**
     * Maps codes 0 to 4 to DXT5, DXT1, RGBA4444, RGB565 and RGBA8888. For example, format 1,
     * alternate false, convertSa true, game "SA" and 64x64 calls toDxt1 and then
     * convertForSa(data, "DXT1"). The same setup at 64x32 returns the toDxt1 bytes unchanged.
     */
    public byte[] extractData(TextureEncoder encoder) {
        byte[] data = new byte[1];
        String imageFormat = "";
        switch (format) {
            case 0:
                imageFormat="DXT5";
                data = alternate ? encoder.toDxt5Mipmaps() : encoder.toDxt5();
                break;
            case 1:
                imageFormat="DXT1";
                data = alternate ? encoder.toDxt1Mipmaps() : encoder.toDxt1();
                break;
            case 2:
                imageFormat="RGBA4444";
                data = alternate ? encoder.toRgba4444Mipmaps() : encoder.toRgba4444();
                break;
            case 3:
                imageFormat="RGB565";
                data = alternate ? encoder.toRgb565Mipmaps() : encoder.toRgb565();
                break;
            case 4:
                imageFormat="RGBA8888";
                data = alternate ? encoder.toRgba8888Mipmaps() : encoder.toRgba8888();
                break;
        }

        // SA textures larger than 32x32 are converted when requested
        return convertSa && game.equals("SA") && width > 32 && height > 32 ? CacheFiles.convertForSa(data, imageFormat) : data;
    }

    /**
     * Clamped counterpart of extractData. It never applies SA conversion, and the default branch
     * means unknown codes yield RGBA8888 rather than a placeholder.
     */
    public byte[] extractRaw(TextureEncoder encoder) {
        byte[] data;
        switch (format) {
            case 0:
                data = encoder.toDxt5Clamped();
                break;
            case 1:
                data = encoder.toDxt1Clamped();
                break;
            case 2:
                data = encoder.toRgba4444Clamped();
                break;
            case 3:
                data = encoder.toRgb565Clamped();
                break;
            case 4:
            default:
                data = encoder.toRgba8888Clamped();
                break;
        }
        return data;
    }

    /**
     * Unlike extractData, code 0 maps to RGBA4444, the same as code 2. Only code 1 uses ETC1.
     */
    public byte[] extractEtc(TextureEncoder encoder) {
        byte[] data = new byte[1];
        String imageFormat = "";
        switch (format) {
            case 0:
                imageFormat="RGBA4444";
                data = alternate ? encoder.toRgba4444Mipmaps() : encoder.toRgba4444();
                break;
            case 1:
                imageFormat="ETC1";
                data = alternate ? encoder.toEtc1Mipmaps() : encoder.toEtc1();
                break;
            case 2:
                imageFormat="RGBA4444";
                data = alternate ? encoder.toRgba4444Mipmaps() : encoder.toRgba4444();
                break;
            case 3:
                imageFormat="RGB565";
                data = alternate ? encoder.toRgb565Mipmaps() : encoder.toRgb565();
                break;
            case 4:
                imageFormat="RGBA8888";
                data = alternate ? encoder.toRgba8888Mipmaps() : encoder.toRgba8888();
                break;
        }
        // Both dimensions must exceed 32, so a 32x64 texture is returned unconverted even for
        // "SA".
        return convertSa && game.equals("SA") && width > 32 && height > 32 ? CacheFiles.convertForSa(data, imageFormat) : data;
    }

    /**
     * Clamped counterpart of extractEtc, using the same mapping where codes 0 and 2 both give
     * RGBA4444 and only code 1 gives ETC1.
     */
    public byte[] extractAlt(TextureEncoder encoder) {
        byte[] data;
        switch (format) {
            case 0:
                data = encoder.toRgba4444Clamped();
                break;
            case 1:
                data = encoder.toEtc1Clamped();
                break;
            case 2:
                data = encoder.toRgba4444Clamped();
                break;
            case 3:
                data = encoder.toRgb565Clamped();
                break;
            case 4:
            default:
                data = encoder.toRgba8888Clamped();
                break;
        }
        return data;
    }

    /**
     * Codes 0 and 1 both produce PVRTC4 and pass "PVRTC4" to the SA conversion. The other codes
     * match extractData.
     */
    public byte[] extractPvr(TextureEncoder encoder) {
        byte[] data = new byte[1];
        String imageFormat = "";
        switch (format) {
            case 0:
                imageFormat="PVRTC4";
                data = alternate ? encoder.toPvrtc4Mipmaps() : encoder.toPvrtc4();
                break;
            case 1:
                imageFormat="PVRTC4";
                data = alternate ? encoder.toPvrtc4Mipmaps() : encoder.toPvrtc4();
                break;
            case 2:
                imageFormat="RGBA4444";
                data = alternate ? encoder.toRgba4444Mipmaps() : encoder.toRgba4444();
                break;
            case 3:
                imageFormat="RGB565";
                data = alternate ? encoder.toRgb565Mipmaps() : encoder.toRgb565();
                break;
            case 4:
                imageFormat="RGBA8888";
                data = alternate ? encoder.toRgba8888Mipmaps() : encoder.toRgba8888();
                break;
        }
        return convertSa && game.equals("SA") && width > 32 && height > 32 ? CacheFiles.convertForSa(data, imageFormat) : data;
    }

    /**
     * Clamped counterpart of extractPvr, with codes 0 and 1 both giving PVRTC4. Unknown codes fall
     * to RGBA8888, and no SA conversion is applied.
     */
    public byte[] extractOther(TextureEncoder encoder) {
        byte[] data;
        switch (format) {
            case 0:
                data = encoder.toPvrtc4Clamped();
                break;
            case 1:
                data = encoder.toPvrtc4Clamped();
                break;
            case 2:
                data = encoder.toRgba4444Clamped();
                break;
            case 3:
                data = encoder.toRgb565Clamped();
                break;
            case 4:
            default:
                data = encoder.toRgba8888Clamped();
                break;
        }
        return data;
    }
}
