/*
 * Converts a source image into two temporary raw files: full-size pixel data and a small
 * thumbnail. Both files hold a header followed by R,G,B,A bytes. The header starts with two bytes
 * of a name hash fixed in the constructor, then width and height. For game code "SA" it also holds
 * a size field. writeDat sets width, height and checksum, and writeThumbnail reads width and
 * height, so writeDat must run first. All output goes to one temp folder that clearTempDir
 * empties.
 */
package texture2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import codec.TextureDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class TextureEncoder {
	/**
	 * width and height are set only by writeDat from the region decoder; until then they are 0.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Replaced in the constructor; only hash[0] and hash[1] are used.
	 */
	private byte[] hash = new byte[2];
	/**
	 * Stays 0 until writeDat completes.
	 */
	private long checksum = 0;
	private String fileName;
	private DocumentFile source;
	private String gameCode;
	private String signatureHash = "dxt";
	private Context context;
	
	public TextureEncoder(String fileName, DocumentFile source, String gameCode, Context context) {
		this.fileName = fileName;
		this.source = source;
		this.gameCode = gameCode;
		this.context = context;
		// If the signature lookup fails, signatureHash keeps its "dxt" default. Base64.DEFAULT
		// output ends with a newline, and that newline is part of what hashName receives.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        	for (Signature signature : packageInfo.signatures)
        	{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        }
	        MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(packageInfo.signatures[0].toByteArray());
			signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
		}
		catch (Exception e2) {}
		// Both headers use the hash computed here; fileName.getBytes() uses the platform default
		// charset.
		hash = TextureDecoder.hashName(fileName.getBytes(), signatureHash, context);
	}
	
	/**
	 * Example: a 64x64 source with an 8x8 request has halves of 32. The loop goes 1 to 2 to 4,
	 * stopping when 32/4 is no longer above 8, and the final doubling gives 8, decoding to 8x8. A
	 * source no larger than the request returns 1.
	 */
	private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while both halved dimensions stay larger than the
            // requested ones, then double it once more.
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
			
			inSampleSize *= 2;
        }

        return inSampleSize;
    }
	
	/**
	 * From API 30 the temp folder lives in the app cache directory; earlier versions use a folder
	 * under external storage.
	 */
	private File getTempDir() {
		if (Build.VERSION.SDK_INT >= 30) {
			return new File(context.getCacheDir(), "Pictures/Temp");
		} else {
			return new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/TXD Tool", "Temp");
		}
	}

	/**
	 * Deletes only the entries directly inside the folder. Non-empty subfolders stay, because
	 * File.delete fails on them. A null listFiles result throws, and the error is logged.
	 */
	public void clearTempDir(){
		try {
			File tempDir = getTempDir();
			if (tempDir.exists()) {
				for (File file : tempDir.listFiles()) {
					file.delete();
				}
			}
		} catch (Exception e) {
        	Logger.logMessage("error while cleanup");
			Logger.logException(e);
        }
	}
	
	/**
	 * Decodes one-pixel-high strips with BitmapRegionDecoder, so the whole image is never held as
	 * one bitmap. Returns the temp file, or null after logging any failure.
	 */
	public File writeDat() {
		try {
			File tempDir = getTempDir();
			tempDir.mkdirs();
			File dat_temp = new File(tempDir, fileName + "_data.rgba8888");
			if (dat_temp.exists()) dat_temp.delete();
			dat_temp.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dat_temp));
			InputStream in = context.getContentResolver().openInputStream(source.getUri());
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
			this.width = decoder.getWidth();
			this.height = decoder.getHeight();
			// Four bytes per pixel; for example, 256x128 gives 131072.
			int sizeOfRgba = this.width * this.height * 4;
		
			// Other game codes get an 8-byte header; "SA" gets 16.
			int size = 8;
			byte[] block = new byte[8];
			if (this.gameCode.equals("SA")) {
				size = 16;
				block = new byte[16];
			}
		
			// Hash bytes are written in reverse order, hash[1] first.
			block[0] = hash[1];
			block[1] = hash[0];
			block[2] = 1;
			block[3] = 20;
			// Width and height are stored as 16-bit little endian, so only values up to 65535 fit.
			// Width 300 gives bytes 44 and 1.
			block[4] = (byte) (this.width & 0xff);
			block[5] = (byte) ((this.width >> 8) & 0xff);
			block[6] = (byte) (this.height & 0xff);
			block[7] = (byte) ((this.height >> 8) & 0xff);

			if (this.gameCode.equals("SA")) {
				// For "SA", bytes 8 to 11 hold sizeOfRgba + 16 - 12, which is sizeOfRgba + 4,
				// little endian. A 2x2 image gives 16 + 4 = 20, stored as 20, 0, 0, 0.
				byte[] bytesOfInt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sizeOfRgba + size - 12).array();
				block[8] = bytesOfInt[0];
				block[9] = bytesOfInt[1];
				block[10] = bytesOfInt[2];
				block[11] = bytesOfInt[3];
				for (int i = 12; i < 16; i++) block[i] = 0;
			}
		
			bos.write(block);
		
			// One running hash covers every pixel byte in file order across all rows; the header
			// bytes are not included.
			int runningHash = 0;
			for (int y = 0; y < this.height; y++) {
				// Each Rect covers one full row, from y up to but excluding y + 1.
				Rect rect = new Rect(0, y, this.width, y + 1);
				Bitmap bitmap = decoder.decodeRegion(rect, null);
				int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
				int r = 0;
				int g = 0;
				int b = 0;
				int a = 0;
		
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				// block now becomes the row buffer, because the header has already been written.
				block = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
				int pos = 0;
		
		        // Color.red and the related calls pull channels out of the ARGB int, and the bytes
		        // are stored reordered as R,G,B,A.
		        for (int x = 0; x < pixels.length; x++) {
					r = Color.red(pixels[x]);
					g = Color.green(pixels[x]);
					b = Color.blue(pixels[x]);
					a = Color.alpha(pixels[x]);
			
					block[pos] = (byte) r;
					// runningHash + (runningHash << 5) is runningHash * 33 plus the byte, wrapping on int
					// overflow. Example: one pixel 1,2,3,4 gives 1, 35, 1158, 38218.
					runningHash = runningHash + (runningHash << 5) + r;

					block[pos + 1] = (byte) g;
					runningHash = runningHash + (runningHash << 5) + g;

					block[pos + 2] = (byte) b;
					runningHash = runningHash + (runningHash << 5) + b;

					block[pos + 3] = (byte) a;
					runningHash = runningHash + (runningHash << 5) + a;
			
					pos += 4;
		        }
				bos.write(block);
			}
			bos.flush();
			bos.close();
			decoder.recycle();
			in.close();
			// Masking with 0xFFFFFFFFL reads the int as unsigned before adding its right shift by
			// 5. For example, 38218 gives 38218 + 1194 = 39412.
			long l = runningHash & 0xFFFFFFFFL;
			this.checksum = l + (l >> 5);
			return dat_temp;
		} catch (Exception e) { Logger.logMessage("encode error"); Logger.logException(e); }
		return null;
	}
	
	public long getChecksum() {
		return this.checksum;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	/**
	 * The image is decoded twice: once for bounds only, then again with a sample size aimed at
	 * 8x8. The header holds the decoded bitmap's real size, which can exceed 8: a 64x16 source
	 * gets sample size 2 and a 32x8 thumbnail. No checksum is computed here. Returns null after
	 * logging any failure.
	 */
	public File writeThumbnail() {
		try {
			File tempDir = getTempDir();
			tempDir.mkdirs();
			File tmb_temp = new File(tempDir, fileName + "_tmb.rgba8888");
			if (tmb_temp.exists()) tmb_temp.delete();
			tmb_temp.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmb_temp));
			// Targets are capped at 8, but smaller stored sizes are kept, which makes
			// calculateSampleSize return 1.
			int height = this.height;
			if (this.height > 8) height = 8;
			int width = this.width;
			if (this.width > 8) width = 8;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(this.source.getUri());
			// With inJustDecodeBounds true, only the outWidth and outHeight options are filled;
			// the returned bitmap is null and is replaced by the second decode.
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = calculateSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(this.source.getUri());
			b = BitmapFactory.decodeStream(in, null, options);
			in.close();
		
			height = b.getHeight();
			width = b.getWidth();
			int sizeOfRgba = width * height * 4;
		
			int size = 8;
			byte[] block = new byte[8];
			if (this.gameCode.equals("SA")) {
				size = 16;
				block = new byte[16];
			}
		
			block[0] = hash[1];
			block[1] = hash[0];
			block[2] = 1;
			block[3] = 20;
			block[4] = (byte) (width & 0xff);
			block[5] = (byte) ((width >> 8) & 0xff);
			block[6] = (byte) (height & 0xff);
			block[7] = (byte) ((height >> 8) & 0xff);

			if (this.gameCode.equals("SA")) {
				// Same size field as writeDat, computed from the thumbnail's own dimensions.
				byte[] bytesOfInt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sizeOfRgba + size - 12).array();
				block[8] = bytesOfInt[0];
				block[9] = bytesOfInt[1];
				block[10] = bytesOfInt[2];
				block[11] = bytesOfInt[3];
				for (int i = 12; i < 16; i++) block[i] = 0;
			}
		
			bos.write(block);
		
			int[] pixels = new int[b.getHeight() * b.getWidth()];
			int r = 0;
			int g = 0;
			int b_ = 0;
			int a = 0;
		
			b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
			block = new byte[b.getWidth() * b.getHeight() * 4];
			int pos = 0;
		
			for (int x = 0; x < pixels.length; x++) {
				r = Color.red(pixels[x]);
				g = Color.green(pixels[x]);
				b_ = Color.blue(pixels[x]);
				a = Color.alpha(pixels[x]);
			
				block[pos] = (byte) r;
				block[pos + 1] = (byte) g;
				block[pos + 2] = (byte) b_;
				block[pos + 3] = (byte) a;
			
				pos += 4;
		    }
			bos.write(block);
			bos.flush();
			bos.close();
			return tmb_temp;
		} catch (Exception e) { Logger.logMessage("encode error"); Logger.logException(e); }
		
		return null;
	}
	
	public int getWidth() {
		return this.width;
	}
}
