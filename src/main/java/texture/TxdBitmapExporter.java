/*
 * Turns textures from a TXD archive into Android bitmaps and writes them out as PNG or JPEG files.
 * decodeTexture reads the bytes of the first mipmap level from the texture's content URI and
 * checks that width, height and byte count suit the format. It then hands the data to a per-format
 * decoder, which expands each pixel into an ARGB int array for Bitmap.createBitmap. Luminance,
 * uncompressed and palettized data is expanded in Java, while DXT, ATC and PVRTC blocks go to
 * TextureDecoder together with the signature hash computed once in the constructor. saveTexture
 * writes one texture, and saveTextures writes a whole archive, sorted into folders by whether the
 * format has alpha.
 */
package texture;

import app.texture2.MipmapLevel;
import app.texture2.PvrTexture;
import app.texture2.TXDTexture;
import app.texture2.TextureArchive;
import app.texture2.TextureFormat;

import texture2.Logger;
import texture2.UriUtils;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import com.ixrorix.txdw.TXD_Tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import codec.TextureDecoder;

import lombok.SneakyThrows;

/**
 * The only per-instance state is the signature hash, so one instance can decode any number of
 * textures; every per-format decoder is private and reached only through decodeTexture.
 */
public class TxdBitmapExporter {
	
    /**
     * Lookup tables that widen a channel field to 0..255: expand5Table is indexed by 5-bit fields
     * (32 entries), expand4Table by 4-bit fields (16) and expand6Table by the 6-bit green of
     * RGB565 (64).
     */
    private static int[] expand5Table = {0, 8, 16, 25, 33, 41, 49, 58, 66, 74, 82, 90, 99, 107, 115, 123, 132, 140, 148, 156, 165, 173, 181, 189, 197, 206, 214, 222, 230, 239, 247, 255};
    private static int[] expand4Table = {0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255};
	private static int[] expand6Table = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 45, 49, 53, 57, 61, 65, 69, 73, 77, 81, 85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125,
			130, 134, 138, 142, 146, 150, 154, 158, 162, 166, 170, 174, 178, 182, 186, 190, 194, 198, 202, 206, 210, 215, 219, 223, 227, 231, 235, 239, 243, 247, 251, 255};

	/**
	 * Passed to every native TextureDecoder call; set when the exporter is constructed.
	 */
	private String signatureHash;

	public TxdBitmapExporter() {
		// computeSignatureHash also assigns this field inside its loop, but the value returned
		// here is the one that remains.
		signatureHash = computeSignatureHash();
	}

	// MONOCHROMATIC ////////////////////
	
	private Bitmap decodeLum8(byte[] pixels, int width, int height) {
		// One byte per pixel is copied into red, green and blue with full alpha. Like every
		// decoder below, the loop stops at whichever runs out first, the data or the pixel array,
		// so extra bytes are ignored and missing ones leave pixels at 0, which is transparent
		// black.
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i < pixels.length && j < argb.length; i++) {
			int gray = pixels[i] & 0xFF;
			argb[j++] = Color.argb(0xFF, gray, gray, gray);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeLum16(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		// Two bytes per pixel: the first is the gray level and the second is the alpha.
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int alpha = pixels[i + 1] & 0xFF;
			int gray = pixels[i] & 0xFF;
			argb[j++] = Color.argb(alpha, gray, gray, gray);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	// WITHOUT COMPRESSION //////////////

	private Bitmap decodeRgb565(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			// 16-bit pixels are little-endian, with the second byte as the high half. Example:
			// bytes 0x1F, 0x00 give col 0x001F, so red and green use index 0 and blue uses index
			// 31, the last entry.
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			int r = expand5Table[(col & 0xF800) >> 11];
			int g = expand6Table[(col & 0x07E0) >> 5];
			int b = expand5Table[(col & 0x001F)];
			argb[j++] = Color.argb(0xFF, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeRgb555(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			// The top bit is ignored; red, green and blue take bits 14-10, 9-5 and 4-0.
			int r = expand5Table[(col & 0x7C00) >> 10];
			int g = expand5Table[(col & 0x03E0) >> 5];
			int b = expand5Table[(col & 0x001F)];
			argb[j++] = Color.argb(0xFF, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeArgb1555(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			// The top bit becomes alpha 0 or 255; col 0x8000 gives a = 1 * 0xFF.
			int a = ((col & 0x8000) >> 15) * 0xFF;
			int r = expand5Table[(col & 0x7C00) >> 10];
			int g = expand5Table[(col & 0x03E0) >> 5];
			int b = expand5Table[(col & 0x001F)];
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeRgba5551(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			// Alpha is bit 0 here, and each colour field sits one bit higher than in ARGB1555: red
			// 15-11, green 10-6, blue 5-1.
			int a = (col & 0x0001) * 0xFF;
			int r = expand5Table[(col & 0xF800) >> 11];
			int g = expand5Table[(col & 0x07C0) >> 6];
			int b = expand5Table[(col & 0x003E) >> 1];
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeRgba4444(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			// Nibbles from low to high are red, green, blue and alpha. Example: col 0xF00F gives
			// alpha and red the top index, green and blue index 0.
			int a = expand4Table[(col & 0xF000) >> 12];
			int r = expand4Table[(col & 0x000F)];
			int g = expand4Table[(col & 0x00F0) >> 4];
			int b = expand4Table[(col & 0x0F00) >> 8];
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeArgb4444(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 1 < pixels.length && j < argb.length; i += 2) {
			int col = ((pixels[i + 1] & 0xFF) << 8) | (pixels[i] & 0xFF);
			// Nibble order is the reverse of decodeRgba4444: alpha is in the lowest nibble and
			// blue in the highest. decodeTexture uses this for ABGR4444.
			int a = expand4Table[(col & 0x000F)];
			int r = expand4Table[(col & 0x00F0) >> 4];
			int g = expand4Table[(col & 0x0F00) >> 8];
			int b = expand4Table[(col & 0xF000) >> 12];
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeRgba8888(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		// Four bytes per pixel in memory order R, G, B, A.
		for (int i = 0, j = 0; i + 3 < pixels.length && j < argb.length; i += 4) {
			int r = pixels[i + 0] & 0xFF;
			int g = pixels[i + 1] & 0xFF;
			int b = pixels[i + 2] & 0xFF;
			int a = pixels[i + 3] & 0xFF;
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeBgra8888(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0, j = 0; i + 3 < pixels.length && j < argb.length; i += 4) {
			// Memory order B, G, R, A, reordered for Color.argb.
			int b = pixels[i + 0] & 0xFF;
			int g = pixels[i + 1] & 0xFF;
			int r = pixels[i + 2] & 0xFF;
			int a = pixels[i + 3] & 0xFF;
			argb[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeBgr888(byte[] pixels, int width, int height) {
		int[] argb = new int[width * height];
		// The stride is four bytes while only three are read, so the fourth byte of each pixel is
		// skipped and alpha is forced opaque. requiredDataSize also asks for four bytes per pixel
		// for BGR888.
		for (int i = 0, j = 0; i + 2 < pixels.length && j < argb.length; i += 4) {
			int b = pixels[i + 0] & 0xFF;
			int g = pixels[i + 1] & 0xFF;
			int r = pixels[i + 2] & 0xFF;
			argb[j++] = Color.argb(0xFF, r, g, b);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	// PALETTIZED ///////////////////////

	private Bitmap decodePalette(byte[] data, byte[] palette, boolean hasAlpha, boolean pal4, int width, int height) {
		Bitmap bitmap = null;
		// Each palette entry is four bytes R, G, B, A; a trailing partial entry is dropped by the
		// integer division and the i+3 bound.
		int[] int_palette = new int[palette.length / 4];
		int[] int_indices = new int[width * height];
		for (int i=0, j=0; i+3<palette.length; i+=4) {
			int r = (palette[i+0]&0xFF);
			int g = (palette[i+1]&0xFF);
			int b = (palette[i+2]&0xFF);
			// Without alpha, the fourth palette byte is ignored and every entry is opaque.
			int a = hasAlpha ? (palette[i+3]&0xFF) : 0xFF;
			int_palette[j++] = Color.argb(a, r, g, b);
		}
		for (int i=0,j=0; i<data.length && j<int_indices.length; i++) {
			int index = data[i]&0xFF;
			if (pal4) { // two 4-bit indices a byte, the low nibble first
				// Example: byte 0x3A yields index 0xA first, then 0x3 after the shift.
				int_indices[j++] = (index & 0xF) < int_palette.length ? int_palette[index & 0xF] : 0;
				// With an odd pixel count, this stops the high nibble of the last byte from
				// writing past the final pixel.
				if (j == int_indices.length) break;
				index >>= 4;
			}
			// An index beyond the palette maps to 0, transparent black, and does not throw.
			int_indices[j++] = index < int_palette.length ? int_palette[index] : 0;
		}
		bitmap = Bitmap.createBitmap(int_indices, width, height, Bitmap.Config.ARGB_8888);
		return bitmap;
	}

	// COMPRESSED ///////////////////////

	private Bitmap decodeDxt(byte[] data, int type, int width, int height) {
		int size = width * height;
		int[] out = new int[size];
		// The native decoder is asked for width*height*4 bytes; the overflow check in
		// decodeTexture keeps that product within an int.
		byte[] imgData = TextureDecoder.decodeDxt(data, width, height, type, signatureHash, size * 4, TXD_Tool.getAppContext());
		for (int i=0, j=0; i+3<imgData.length && j<out.length; i+=4) {
			int b = (imgData[i+0]&0xFF);
			int g = (imgData[i+1]&0xFF);
			int r = (imgData[i+2]&0xFF);
			int a = (imgData[i+3]&0xFF);
			// The channels go to Color.argb as (a, b, g, r), so byte 0 becomes red and byte 2
			// becomes blue.
			out[j++] = Color.argb(a, b, g, r);
		}
		return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
	}

	private Bitmap decodeAtc(byte[] data, int type, int width, int height) {
		int size = width * height;
		// Here the caller allocates the output buffer; the returned bytes are read as B, G, R, A.
		byte[] imgData = TextureDecoder.decodeAtc(data, new byte[size * 4], width, height, type, signatureHash, size * 4, TXD_Tool.getAppContext());
		int[] out = new int[size];
		for (int i=0, j=0; i+3<imgData.length && j<out.length; i+=4) {
			int r = (imgData[i+2]&0xFF);
			int g = (imgData[i+1]&0xFF);
			int b = (imgData[i+0]&0xFF);
			int a = (imgData[i+3]&0xFF);
			out[j++] = Color.argb(a, r, g, b);
		}
		return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
	}
        
	private Bitmap decodePvrtc(byte[ ] data, boolean is2bit, int width, int height){
		Bitmap bitmap = null;
		// is2bit comes from PVRTC2 versus PVRTC4; the returned bytes are read as R, G, B, A.
		byte[] img_data = TextureDecoder.decodePvrtc(data,width, height, is2bit, false, signatureHash, width* height * 4,TXD_Tool.getAppContext());
		int[] argb = new int[width * height];
		for (int i=0, j=0; i+3<img_data.length && j<argb.length; i+=4) {
			int r = (img_data[i+0]&0xFF);
			int g = (img_data[i+1]&0xFF);
			int b = (img_data[i+2]&0xFF);
			int a = (img_data[i+3]&0xFF);
			argb[j++] = Color.argb(a, r, g, b);
		}
		bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		return bitmap;
	}

	// UTIL /////////////////////////////

	private String stripExtension(String str){
		// The name is cut at the last dot only, so "a.b.txd" becomes "a.b", and a name without a
		// dot comes back unchanged.
		int pos = str.lastIndexOf('.');
		if(pos == -1) return str;
		else return str.substring(0, pos);
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		// A negative size from the texture header is rejected before anything is read.
		if (length < 0) throw new IllegalStateException("Wrong txd texture size");
		// The initial capacity is capped, so a huge declared length allocates nothing up front;
		// the buffer grows only as data arrives.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		int n;
		// Reading stops at length bytes or at end of stream, so the result can be shorter than
		// asked; decodeTexture catches this by comparing against requiredDataSize.
		while (remaining > 0 && (n = in.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Returns the minimum byte count a format needs at this size, as a long so that width*height*4
	 * cannot overflow.
	 */
	private static long requiredDataSize(TextureFormat format, int width, int height) {
		long pixels = (long) width * height;
		// Counts 4x4 blocks, rounding partial blocks up and using at least one in each direction:
		// 10x6 gives 3*2 = 6 blocks, so DXT1 needs 48 bytes and DXT5 needs 96.
		long blocks = (long) Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4);
		switch(format) {
		case LUM8:
		case PAL8_RGBA8888:
		case PAL8_RGB888:
			return pixels;
		case PAL4_RGBA8888:
		case PAL4_RGB888:
			// Two pixels per byte, rounded up: 5 pixels need 3 bytes.
			return (pixels + 1) / 2;
		case LUM16:
		case ARGB1555:
		case ABGR4444:
		case RGBA4444:
		case RGB565:
		case RGB555:
		case RGBA5551:
			return pixels * 2;
		case BGRA8888:
		case BGR888:
		case RGBA8888:
			return pixels * 4;
		case DXT1:
		case ATC_RGB:
			return blocks * 8;
		case DXT2:
		case DXT3:
		case DXT4:
		case DXT5:
		case ATC_RGBA_EXPLICIT:
		case ATC_RGBA_INTERPOLATED:
			return blocks * 16;
		case PVRTC2:
			// PVRTC sizes are padded to a minimum: a 4x4 PVRTC2 image needs 16*8/4 = 32 bytes, and
			// a 4x4 PVRTC4 image needs 8*8/2 = 32.
			return (long) Math.max(width, 16) * Math.max(height, 8) / 4;
		case PVRTC4:
			return (long) Math.max(width, 8) * Math.max(height, 8) / 2;
		default:
			// ETC1, UNKNOWN and any unlisted format need nothing here, so they pass the size check
			// and are rejected by the switch in decodeTexture.
			return 0;
		}
	}

	// APK signature hash, passed to the native decoders
	private String computeSignatureHash() {
		try {
			// Reads the signing certificates of this app's own package from the package manager.
			PackageInfo pi = TXD_Tool.getAppContext().getPackageManager().getPackageInfo(TXD_Tool.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
			// Each pass overwrites the signatureHash field, so the field ends up holding the
			// digest of the last signature.
			for(Signature sig : pi.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
			// The returned value is the Base64 SHA digest of the first signature; Base64.DEFAULT
			// output ends with a newline.
			MessageDigest md = MessageDigest.getInstance("SHA"); 
			md.update(pi.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.DEFAULT);
		} catch(Exception ex) {
			// Any failure, such as a missing package or no signatures, yields the literal string
			// "null" in place of an exception.
			return "null";
		}
	}

	// PUBLIC ///////////////////

	@SneakyThrows
	private byte[] readMipmapData(MipmapLevel mipmap, Uri path, Context context) {
		// A new stream is opened for each call, skipped to the mipmap offset and read for the
		// declared size; @SneakyThrows lets IOExceptions pass through unchecked.
		InputStream in = context.getApplicationContext().getContentResolver().openInputStream(path);
		in.skip(mipmap.getOffset());
		byte[] out = readBytes(in, mipmap.getSize());
		in.close();
		return out;
	}

	@SneakyThrows
	private byte[] readPaletteData(TXDTexture texture, Context context) {
		InputStream in = context.getApplicationContext().getContentResolver().openInputStream(texture.getPath());
		// Palette bytes live in the same file at their own offset and are read through a separate
		// stream.
		in.skip(texture.getPaletteOffset());
		byte[] out = readBytes(in, texture.getPaletteSize());
		in.close();
		return out;
	}

	public Bitmap decodeTexture(TXDTexture texture, Context context) {
		// Only the first mipmap level is decoded.
		MipmapLevel mipmap = texture.getMipmaps().get(0);
		int width = mipmap.getWidth();
		int height = mipmap.getHeight();
		TextureFormat format = texture.getFormat();
		// The data is read before the size check, so a stream that cannot be opened fails here.
		byte[] data = readMipmapData(mipmap, texture.getPath(), context);
		// Rejects zero or negative sizes, pixel counts whose ARGB byte size would overflow an int,
		// and data shorter than the format needs; for example, a 64x64 RGBA8888 texture with fewer
		// than 16384 bytes is rejected.
		if (width <= 0 || height <= 0 || (long) width * height * 4 > Integer.MAX_VALUE
				|| data.length < requiredDataSize(format, width, height))
			throw new IllegalStateException("Wrong txd texture size");
		switch(format) {
		case LUM8:
			return decodeLum8(data, width, height);
		case LUM16:
			return decodeLum16(data, width, height);
		case ARGB1555:
			return decodeArgb1555(data, width, height);
		case ABGR4444:
			return decodeArgb4444(data, width, height);
		case RGBA4444:
			return decodeRgba4444(data, width, height);
		case RGB565:
			return decodeRgb565(data, width, height);
		case BGRA8888:
			return decodeBgra8888(data, width, height);
		case BGR888:
			return decodeBgr888(data, width, height);
		case ATC_RGB:
		case ATC_RGBA_EXPLICIT:
		case ATC_RGBA_INTERPOLATED:
			// The format label is looked up as a PvrCompression constant name to get the native
			// type code; enum valueOf throws if no constant has that name.
			return decodeAtc(data, PvrTexture.PvrCompression.valueOf(format.getLabel()).getCode(), width, height);
		case RGB555:
			return decodeRgb555(data, width, height);
		case RGBA5551:
			return decodeRgba5551(data, width, height);
		case RGBA8888:
			return decodeRgba8888(data, width, height);
		case PAL8_RGBA8888:
		case PAL8_RGB888:
		case PAL4_RGBA8888:
		case PAL4_RGB888: {
			byte[] palette = readPaletteData(texture, context);
			// hasAlpha of the format decides whether the fourth palette byte is used, and the PAL4
			// variants unpack two indices per byte.
			return decodePalette(data, palette, texture.getFormat().hasAlpha(), format == TextureFormat.PAL4_RGBA8888 || format == TextureFormat.PAL4_RGB888, width, height);
		}
		case DXT1:
			// DXT type codes: 1 for DXT1, 2 for DXT2 and DXT3, 4 for DXT4 and DXT5.
			return decodeDxt(data, 1, width, height);
		case DXT2:
		case DXT3:
			return decodeDxt(data, 2, width, height);
		case DXT4:
		case DXT5:
			return decodeDxt(data, 4, width, height);
		case PVRTC2:
			return decodePvrtc(data, true, width, height);
		case PVRTC4:
			return decodePvrtc(data, false, width, height);
		case ETC1:
		// Both formats throw because no decoder handles them.
		case UNKNOWN: throw new IllegalStateException("Wrong txd texture format");
		}
		// Reached only for formats that the switch does not list.
		return null;
	}

	/**
	 * Decodes one texture and writes it into folder. Returns 1 on success, and 0 if the file or
	 * stream cannot be created or any step throws; a thrown exception is logged.
	 */
	public int saveTexture(TXDTexture texture, String ext, DocumentFile folder, Context context) {
		try {
			Bitmap bmp = decodeTexture(texture, TXD_Tool.getAppContext());
			String name = texture.resolveName();
			// Any extension other than exactly "PNG" is written as JPEG.
			String mime = ext.equals("PNG") ? "image/png" : "image/jpeg";
			DocumentFile df = UriUtils.createFileWithMimeType(folder, mime, name);
			if(df == null) return 0;
			OutputStream out = context.getContentResolver().openOutputStream(df.getUri());
			if(out == null) return 0;
			// Quality is 100; PNG is lossless and ignores this value.
			if(ext.equals("PNG")) bmp.compress(CompressFormat.PNG, 100, out);
			else bmp.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// The bitmap is recycled only after a successful write; early returns and exceptions
			// leave it to the garbage collector.
			bmp.recycle();
		} catch(Exception e) {
			Logger.logException(e);
			return 0;
		}
		return 1;
	}

	/**
	 * Writes every texture of the archive and returns how many files were written. Formats with
	 * alpha go under "With alpha" and the rest under "Without alpha"; when subfolder is set, each
	 * of these gets a further folder named after the archive without its extension.
	 */
	public int saveTextures(TextureArchive txd, String ext, DocumentFile folder, boolean subfolder, Context context) {
		int i = 0;
		try {
			DocumentFile opaque = UriUtils.findOrCreateFolder(folder, "Without alpha");
			DocumentFile transparent = UriUtils.findOrCreateFolder(folder, "With alpha");
			// If either top folder cannot be found or created, nothing is written and 0 is
			// returned.
			if(transparent == null || opaque == null) return 0;
			if(subfolder) {
				opaque = UriUtils.findOrCreateFolder(opaque, stripExtension(txd.getName()));
				transparent = UriUtils.findOrCreateFolder(transparent, stripExtension(txd.getName()));
				if(transparent == null || opaque == null) return 0;
			}
			for(TXDTexture texture : txd.getTextures()) {
				try {
					String name = texture.resolveName();
					boolean alpha = texture.getFormat().hasAlpha();
					Bitmap bmp = decodeTexture(texture, TXD_Tool.getAppContext());
					String mime = ext.equals("PNG") ? "image/png" : "image/jpeg";
					DocumentFile df;
					if(alpha) df = UriUtils.createFileWithMimeType(transparent, mime, name);
					else df = UriUtils.createFileWithMimeType(opaque, mime, name);
					// A file that cannot be created is skipped and not counted.
					if(df == null) continue;
					OutputStream out = context.getContentResolver().openOutputStream(df.getUri());
					if(out == null) continue;
					if(ext.equals("PNG")) bmp.compress(CompressFormat.PNG, 100, out);
					else bmp.compress(CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					// A texture counts only once its stream has been written and closed.
					i++;
					bmp.recycle();
				} catch(Exception e) {
					// A failing texture is logged and skipped, and the loop goes on with the next
					// one.
					Logger.logException(e);
				}
			}
		} catch(Exception e) {
			// A folder error ends the export, but the count of files already written is still
			// returned.
			Logger.logException(e);
		}
		return i;
	}

}
