/*
 * Picks the encoder output to store for a texture's format code, with a full-data method and a
 * small-data method for each of the DXT, ETC and PVR families. Each full-data method calls the
 * matching TextureSource encoder, with or without mipmaps. It may then pass the result through
 * FileIo.runLengthEncode with the pixel type name it chose. The small-data methods ignore mipmaps
 * and never apply run-length encoding. All fields are set once in the constructor and only read
 * afterwards.
 */
package texture2;

public class TextureDataSelector {
    /**
     * Format code, meaningful from 0 to 4; each method maps it to a pixel type for its family.
     */
    private int format;
    private boolean rleCompression;
    /**
     * Chooses the encoder's Mipmaps method over the plain one in the full-data methods; the
     * small-data methods ignore it.
     */
    private boolean mipmaps;
    private String gameName;
    /**
     * Read only in the size check for run-length encoding, where both must be greater than 32.
     */
    private int width, height;

    /**
     * gameName is only read when rleCompression is true, so it may be null only when rleCompression
     * is false.
     */
    public TextureDataSelector(int format, boolean rleCompression, boolean mipmaps, String gameName, int width, int height) {
        this.format = format;
        this.rleCompression = rleCompression;
        this.mipmaps = mipmaps;
        this.gameName = gameName;
        this.width = width;
        this.height = height;
    }

    /**
     * Codes 0–4 map to DXT5, DXT1, RGBA4444, RGB565 and RGBA8888, and mipmaps selects the Mipmaps
     * variant. Codes outside 0–4 match no case, leaving the one-byte placeholder and an empty type
     * name.
     */
    public byte[] getDxtData(TextureSource encoder) {
        byte[] pixelData = new byte[1];
        // pixelType goes to runLengthEncode, where its name sets the block length, so it has to
        // name the encoding chosen in the same case.
        String pixelType = "";
        switch (this.format) {
            case 0:
                pixelData = this.mipmaps ? encoder.encodeDxt5Mipmaps() : encoder.encodeDxt5();
                pixelType = "DXT5";
                break;
            case 1:
                pixelData = this.mipmaps ? encoder.encodeDxt1Mipmaps() : encoder.encodeDxt1();
                pixelType = "DXT1";
                break;
            case 2:
                pixelData = this.mipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444Raw();
                pixelType = "RGBA4444";
                break;
            case 3:
                pixelData = this.mipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565Raw();
                pixelType = "RGB565";
                break;
            case 4:
                pixelData = this.mipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888Raw();
                pixelType = "RGBA8888";
                break;
        }
        // Run-length encoding applies only with rleCompression, game "SA" and both sides above 32
        // pixels. A 32 by 64 texture stays unencoded.
        if(this.rleCompression && this.gameName.equals("SA") && this.width > 32 && this.height > 32) {
            // runLengthEncode keeps the first 16 bytes of pixelData as a header and encodes only
            // what follows.
            pixelData = FileIo.runLengthEncode(pixelData, pixelType);
        }
        return pixelData;
    }

    /**
     * Uses the same mapping as getDxtData, but unknown codes fall back to RGBA8888 small data
     * instead of a placeholder.
     */
    public byte[] getDxtThumbnail(TextureSource encoder) {
        // Encoder output is returned as it is; neither mipmaps nor run-length encoding applies to
        // small data.
        byte[] headerData;
        switch (this.format) {
            case 0:
                headerData = encoder.encodeDxt5Small();
                break;
            case 1:
                headerData = encoder.encodeDxt1Small();
                break;
            case 2:
                headerData = encoder.encodeRgba4444Small();
                break;
            case 3:
                headerData = encoder.encodeRgb565Small();
                break;
            case 4:
                headerData = encoder.encodeRgba8888Small();
                break;
            default:
                headerData = encoder.encodeRgba8888Small();
                break;
        }
        return headerData;
    }

    /**
     * Differs from getDxtData only for codes 0 and 1: code 0 gives RGBA4444 and code 1 gives
     * ETC1.
     */
    public byte[] getEtcData(TextureSource encoder) {
        byte[] compressedData = new byte[1];
        String pixelType = "";
        switch (this.format) {
            case 0:
                compressedData = this.mipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444Raw();
                pixelType = "RGBA4444";
                break;
            case 1:
                // Only code 1 gives ETC1 here, so runLengthEncode uses 8-byte blocks for it, while
                // code 0 gets 4-byte RGBA4444 blocks instead of the 16-byte DXT5 blocks used by
                // getDxtData.
                compressedData = this.mipmaps ? encoder.encodeEtc1Mipmaps() : encoder.encodeEtc1();
                pixelType = "ETC1";
                break;
            case 2:
                compressedData = this.mipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444Raw();
                pixelType = "RGBA4444";
                break;
            case 3:
                compressedData = this.mipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565Raw();
                pixelType = "RGB565";
                break;
            case 4:
                compressedData = this.mipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888Raw();
                pixelType = "RGBA8888";
                break;
        }
        // gameName is read only once rleCompression is true, because && stops at the first false
        // operand; that order is what lets gameName be null.
        if(this.rleCompression && this.gameName.equals("SA") && this.width > 32 && this.height > 32) {
            compressedData = FileIo.runLengthEncode(compressedData, pixelType);
        }
        return compressedData;
    }

    /**
     * Small-data partner of getEtcData, with the same code mapping and an RGBA8888
     * fallback.
     */
    public byte[] getEtcThumbnail(TextureSource encoder) {
        byte[] smallData;
        switch (this.format) {
            case 0:
                smallData = encoder.encodeRgba4444Small();
                break;
            case 1:
                smallData = encoder.encodeEtc1Small();
                break;
            case 2:
                smallData = encoder.encodeRgba4444Small();
                break;
            case 3:
                smallData = encoder.encodeRgb565Small();
                break;
            case 4:
                smallData = encoder.encodeRgba8888Small();
                break;
            default:
                smallData = encoder.encodeRgba8888Small();
                break;
        }
        return smallData;
    }

    /**
     * Codes 0 and 1 both produce PVRTC4. Codes 2–4 match getDxtData.
     */
    public byte[] getPvrData(TextureSource encoder) {
        byte[] pixelData = new byte[1];
        String pixelType = "";
        switch (this.format) {
            case 0:
                // Output for code 0 and code 1 is the same here: PVRTC4, which runLengthEncode
                // splits into 16-byte blocks.
                pixelData = this.mipmaps ? encoder.encodePvrtc4Mipmaps() : encoder.encodePvrtc4();
                pixelType = "PVRTC4";
                break;
            case 1:
                pixelData = this.mipmaps ? encoder.encodePvrtc4Mipmaps() : encoder.encodePvrtc4();
                pixelType = "PVRTC4";
                break;
            case 2:
                pixelData = this.mipmaps ? encoder.encodeRgba4444Mipmaps() : encoder.encodeRgba4444Raw();
                pixelType = "RGBA4444";
                break;
            case 3:
                pixelData = this.mipmaps ? encoder.encodeRgb565Mipmaps() : encoder.encodeRgb565Raw();
                pixelType = "RGB565";
                break;
            case 4:
                pixelData = this.mipmaps ? encoder.encodeRgba8888Mipmaps() : encoder.encodeRgba8888Raw();
                pixelType = "RGBA8888";
                break;
        }
        // When the check passes, PVRTC4 data is compared 16 bytes at a time, so a run needs two or
        // more identical 16-byte blocks in a row.
        if(this.rleCompression && this.gameName.equals("SA") && this.width > 32 && this.height > 32) {
            pixelData = FileIo.runLengthEncode(pixelData, pixelType);
        }
        return pixelData;
    }

    /**
     * Small-data partner of getPvrData: codes 0 and 1 give PVRTC4 small data, and other codes
     * fall back to RGBA8888.
     */
    public byte[] getPvrThumbnail(TextureSource encoder) {
        byte[] rawData;
        switch (this.format) {
            case 0:
                // Codes 0 and 1 give the same small data, just as they give the same full data in
                // getPvrData.
                rawData = encoder.encodePvrtc4Small();
                break;
            case 1:
                rawData = encoder.encodePvrtc4Small();
                break;
            case 2:
                rawData = encoder.encodeRgba4444Small();
                break;
            case 3:
                rawData = encoder.encodeRgb565Small();
                break;
            case 4:
                rawData = encoder.encodeRgba8888Small();
                break;
            default:
                rawData = encoder.encodeRgba8888Small();
                break;
        }
        return rawData;
    }
}
