/*
 * Turns raw texture bytes into ARGB_8888 Android bitmaps, with one method per pixel layout. The
 * block-compressed layouts (DXT, ETC1, PVRTC) go to the native codec.TextureDecoder along with a
 * hash of the app's signing certificate. Its RGBA output, four bytes per pixel, is then repacked
 * into ARGB ints. The uncompressed layouts are unpacked here, and the 16-bit ones are widened
 * through the expansion tables. readBytesFromUri supplies the raw bytes from a content Uri. Each
 * decoder expects its data to hold exactly width*height pixels, since the pixel array is sized
 * from the dimensions while the loop runs over the data length.
 */
package texture;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import binary.BinaryReader;

import codec.TextureDecoder;

import com.ixrorix.txdw.TXD_Tool;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

abstract class AbstractTextureDecoder {

    /* Channel expansion tables */
    private static int[] expandTable5 = new int[]{0, 8, 16, 25, 33, 41, 49, 58, 66, 74, 82, 90, 99, 107, 115, 123, 132, 140, 148, 156, 165, 173, 181, 189, 197, 206, 214, 222, 230, 239, 247, 255};
    /**
     * Indexed by a 4-bit channel value, so it has 16 entries: 0 maps to 0 and 15 maps to 255, in
     * steps of 17.
     */
    private static int[] expandTable4 = new int[]{0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255};
    /**
     * Indexed by a 6-bit channel value, so it has 64 entries, from 0 up to 255; only RGB565 green
     * uses it.
     */
    private static int[] expandTable6 = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 45, 49, 53, 57, 61, 65, 69, 73, 77, 81, 85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125,
            130, 134, 138, 142, 146, 150, 154, 158, 162, 166, 170, 174, 178, 182, 186, 190, 194, 198, 202, 206, 210, 215, 219, 223, 227, 231, 235, 239, 243, 247, 251, 255};


    /**
     * Computed once in the constructor and passed unchanged to every native decode call. It holds
     * the literal text "null" when the hash could not be computed.
     */
    private String signatureHash; // Signature hash passed to the texture codec

    /**
     * TXD_Tool.getAppContext() must already be available when an instance is built, because the
     * hash is taken here and not per decode.
     */
    public AbstractTextureDecoder(){
        signatureHash = computeSignatureHash();
    }

    /**
     * Returns the Base64 text of a SHA digest of the running package's first signing certificate.
     * With Base64.DEFAULT the text ends in a line break.
     */
    private String computeSignatureHash(){

        MessageDigest md = null;
        String sigHash = "";
        try {

            PackageManager pManager = TXD_Tool.getAppContext().getPackageManager();
            PackageInfo packageInfo = pManager.getPackageInfo(TXD_Tool.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                sigHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }

            // Only the first signature decides the returned value.
            md = MessageDigest.getInstance("SHA");
            md.update(packageInfo.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.DEFAULT);

        } catch (Exception e) {
            // Any failure, such as a missing package or algorithm, yields the four-letter string
            // "null" instead of a Java null, so signatureHash is never null.
            return "null";
        }

    }

    /* Decode DXT */

    protected Bitmap decodeDxt(byte[] data, int type, int width, int height){
        // Pixelarray: No RGB, only AARRGGBB-values

        int pixelCount = width * height;

        int[] pixels = new int[pixelCount];

        // The codec is passed 4*pixelCount, the byte length of an RGBA result (64 bytes for a 4x4
        // texture). type comes from the caller: 1 for DXT1 and 4 for DXT5.
        byte[] pixelData = TextureDecoder.decodeDxt( data, width, height, type, signatureHash, 4 * pixelCount, TXD_Tool.getAppContext());

        int position = 0;

        // Each RGBA quadruple becomes one Color.argb value packed as AARRGGBB; for example, bytes
        // FF 00 00 80 give 0x80FF0000.
        for(int i = 0; i < pixelData.length; i += 4, position++){
            int r = pixelData[i] & UNSIGNED_MASK;
            int g = pixelData[i+1] & UNSIGNED_MASK;
            int b = pixelData[i+2] & UNSIGNED_MASK;
            int a = pixelData[i+3] & UNSIGNED_MASK;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

    }

    /* Decode ETC1 */

    protected Bitmap decodeEtc1(byte[] data, int width, int height){
        // Same flow as decodeDxt: the codec returns RGBA bytes, four per pixel, which are repacked
        // below.
        byte[] pixelData = TextureDecoder.decodeEtc1( data, width, height, signatureHash, 4 * width * height, TXD_Tool.getAppContext());

        int[] pixels = new int[width*height];

        int position = 0;

        for(int i = 0; i < pixelData.length; i += 4, position++){
            int r = pixelData[i] & UNSIGNED_MASK;
            int g = pixelData[i+1] & UNSIGNED_MASK;
            int b = pixelData[i+2] & UNSIGNED_MASK;
            int a = pixelData[i+3] & UNSIGNED_MASK;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /* Decode LUMINANCE_ALPHA */

    protected Bitmap decodeLuminanceAlpha(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        // Two bytes per pixel, luminance then alpha. The luminance byte is copied into all three
        // colour channels, giving gray.
        for(int i = 0; i < data.length; i+= 2, position++){
            byte l = data[i];
            byte a = data[i+1];
            byte r = l;
            byte g = l;
            byte b = l;

            pixels[position] = Color.argb(a & UNSIGNED_MASK, r & UNSIGNED_MASK, g & UNSIGNED_MASK, b & UNSIGNED_MASK);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    protected Bitmap decodeLuminance(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        // One byte per pixel, drawn as opaque gray.
        for(int i = 0; i < data.length; i++, position++){
            byte pixel = data[i];
            int a = 0xFF;

            pixels[position] = Color.argb(a, pixel & UNSIGNED_MASK, pixel & UNSIGNED_MASK, pixel & UNSIGNED_MASK);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }


    /* Decode PVRTC */

    protected Bitmap decodePvrtc(byte[] data, boolean type2BPP, int width, int height){


        // type2BPP is true for PVRTC2 and false for PVRTC4, as chosen by decodeBitmap. The output
        // is RGBA, four bytes per pixel, like the other codec calls.
        byte[] pixelData = TextureDecoder.decodePvrtc(data, width, height, type2BPP, false, signatureHash, 4 * width * height, TXD_Tool.getAppContext());
        int[] pixels = new int[width*height];

        // Transfer to pixelArray

        int position = 0;

        for(int i = 0; i < pixelData.length; i += 4, position++){
            int r = pixelData[i] & UNSIGNED_MASK;
            int g = pixelData[i+1] & UNSIGNED_MASK;
            int b = pixelData[i+2] & UNSIGNED_MASK;
            int a = pixelData[i+3] & UNSIGNED_MASK;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /* Decode RGB565 */
    protected Bitmap decodeRgb565(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        for(int i = 0; i < data.length; i+=2, position++){
            // Reverse order: [Least Byte][Most Byte] =>  Most Byte << 8 + Least Byte
            int block = (data[i+1] & UNSIGNED_MASK) << 8 |  (data[i] & UNSIGNED_MASK);

            // Expand to AARRGGBB-format with the lookup tables

            int r = expandTable5[(block & 0xF800) >> 11];
            // Red is bits 15-11, green bits 10-5 and blue bits 4-0. For example, bytes 1F F8 give
            // block 0xF81F, so red index 31 gives 255, green 0 gives 0, and blue 31 gives 255:
            // magenta.
            int g = expandTable6[(block &  0x7E0) >> 5];
            int b = expandTable5[block & 0x1F];
            int a = 255;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /* Decode RGBA4444 */
    protected Bitmap decodeRgba4444(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        for(int i = 0; i < data.length; i+=2, position++){
            // Reverse order: [Least Byte][Most Byte] =>  Most Byte << 8 + Least Byte
            int block = (data[i+1] & UNSIGNED_MASK) << 8 | (data[i] & UNSIGNED_MASK);

            // Expand to AARRGGBB-format with the lookup tables

            int r = expandTable4[(block &   0xF000) >> 12];
            // Red is the top nibble and alpha the lowest. For example, block 0xF00F gives r=255,
            // g=0, b=0, a=255.
            int g = expandTable4[(block &    0xF00) >> 8];
            int b = expandTable4[(block &     0xF0) >> 4];
            int a = expandTable4[( block &      0xF)];

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /* Decode RGBA5551 */
    protected Bitmap decodeRgba5551(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        for(int i = 0; i < data.length; i+=2, position++){
            // Reverse order: [Least Byte][Most Byte] =>  Most Byte << 8 + Least Byte
            int block = (data[i+1] & UNSIGNED_MASK) << 8 | (data[i] & UNSIGNED_MASK);

            // Expand to AARRGGBB-format with the lookup tables

            int r = expandTable5[(block & 0xF800) >> 11];
            // In 5551 green has only 5 bits (10-6), so it uses expandTable5, unlike the 6-bit
            // green of RGB565.
            int g = expandTable5[(block &  0x7C0) >> 6];
            int b = expandTable5[(block &   0x3E) >> 1];
            // The single alpha bit makes the pixel either fully transparent (0) or opaque (255).
            int a = (block & 0x1) *255;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /* Decode RGBA8888 */
    protected Bitmap decodeRgba8888(byte[] data, int width, int height){
        int[] pixels = new int[width*height];

        int position = 0;

        for(int i = 0; i < data.length; i+=4, position++){

            // Bytes are stored in R, G, B, A order, four per pixel, with no table lookup.
            int r = data[i] & UNSIGNED_MASK;
            int g = data[i+1] & UNSIGNED_MASK;
            int b = data[i+2] & UNSIGNED_MASK;
            int a = data[i+3] &  UNSIGNED_MASK;

            pixels[position] = Color.argb(a, r, g, b);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    protected byte[] readBytesFromUri(int off, int len,  Uri path, Context context){
        try {
            // The buffer is sized to len up front. readFully throws EOFException if the stream
            // ends early, so any returned array is filled with len bytes of the source.
            byte[] data = new byte[len];
            InputStream is = context.getApplicationContext().getContentResolver().openInputStream(path);

            try {
                // A stream may skip or read fewer bytes than asked, so both go on until done; a
                // skip cut short by the end leaves readFully to throw.
                new BinaryReader(is).skipBytes(off);
                new DataInputStream(is).readFully(data);
                // The stream is closed on both the success path and the failure path before the
                // result or the exception leaves.
                is.close();
                return data;
            } catch(Exception e){
                is.close();
                throw e;
            }
        } catch(Throwable t){
            // Any throwable, checked or not, leaves unwrapped, so callers see the original
            // IOException without a throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast never checks, so
        // the original throwable propagates. The return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Java bytes are signed, so each byte is masked to 0..255 before use; for example, byte 0xF0
     * is -16, and -16 & 0xFF is 240.
     */
    private static final int UNSIGNED_MASK = 0xFF;



}
