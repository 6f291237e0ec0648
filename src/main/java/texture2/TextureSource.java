/*
 * Turns one Android Bitmap into texture byte arrays in seven pixel layouts (DXT1, DXT5, ETC1,
 * PVRTC4, RGB565, RGBA4444, RGBA8888), each as a full image, a thumbnail of at most 8x8, or a
 * chain of halving mipmap levels. The constructor stores the image and options, maps the rate and
 * deep strings to numbers, hashes the app's signing certificate and passes that hash with the
 * source name to TextureDecoder.hashName for two header bytes. Every encoder unpacks pixels to
 * RGBA bytes, compresses them through TextureDecoder or packs them locally, and writes them after
 * an 8- or 16-byte header chosen by mode. The mipmap encoders and encodePvrtc4 overwrite the
 * shared bitmap field, so encoders called after them see the replaced image.
 */
package texture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import codec.TextureDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * All encode methods take no arguments and read only the state set here, so two calls differ only
 * through that state and through earlier calls that replaced the bitmap field.
 */
public class TextureSource {
/**
 * bitmap is the source read by the full-size encoders; encodePvrtc4 and every Mipmaps encoder
 * assign scaled copies back to it. thumbnail is a 10x10 scale made once in the constructor and is
 * the only pixel input of the Small encoders.
 */
private Bitmap bitmap, thumbnail;
/**
 * width and height come from the caller, not from the bitmap, and set both the header dimensions
 * and the payload sizes; quality and level stay 0 unless rate and deep are "1", "2" or "3".
 */
private int width, height, quality, level;
/**
 * ditherFlag is forwarded to every compressEtc1 call.
 */
private boolean alphaFlag, swizzleFlag,ditherFlag;
private Context context;
/**
 * mode "SA" selects the 16-byte header with a length field, and any other string selects the
 * 8-byte one. signatureHash keeps "dxt" when the signature lookup throws, and that value then
 * reaches hashName and every compressor.
 */
private String sourceName,mode="SA",signatureHash="dxt";
/**
 * Written reversed at the start of every header: headerBytes[1] goes to offset 0 and
 * headerBytes[0] to offset 1. The constructor replaces this array with hashName's result, so every
 * encoder relies on that result having at least two elements.
 */
private byte[] headerBytes = new byte[2];

/**
 * rate, deep and mmode are string options; sfile is used only as bytes for the header hash. A
 * thumbnail scale and a package-manager lookup run once per instance, so building one is not free.
 */
public TextureSource(String sfile, Bitmap bmp, int w, int h, boolean alpha, boolean swizzle, boolean dither, String rate,String deep,String mmode,Context ctx) {
    // get the data
    context = ctx;
    sourceName = sfile;
    bitmap = bmp;
    width = w;
    height = h;
    alphaFlag = alpha;
    swizzleFlag = swizzle;
	ditherFlag=dither;
	MipmapScaler scaler = new MipmapScaler(ctx);
	// Made once, so the Small encoders scale from a fixed 10x10 copy rather than from the bitmap
	// field, which the mipmap encoders may later replace.
	thumbnail = scaler.scaleBitmap(bitmap,10,10);

    // compression quality flag
    switch(rate) {
      // Maps rate to the base quality for the DXT compressors: "1" gives 16, "2" gives 8, "3"
      // gives 64. DXT1 then adds 1 and DXT5 adds 4, so rate "2" yields 9 and 12. Any other string,
      // including an empty one, leaves 0; a null rate throws NullPointerException from the string
      // switch.
      case "1":
        quality = 16;
        break;
      case "2":
        quality = 8;
        break;
      case "3":
        quality = 64;
        break;
     }
	 
     // deep "1" to "3" becomes ETC1 level 1 to 3 unchanged; other strings leave level at 0, which
     // is still passed to compressEtc1.
     switch(deep) {
      case "1":
        level = 1;
        break;
      case "2":
        level = 2;
        break;
      case "3":
        level = 3;
        break;	
      }
  
	// get the signature
    try {
      // GET_SIGNATURES fills info.signatures with the package's signing certificates. Any
      // exception up to the end of the try, including the one from an empty signatures array, is
      // swallowed and leaves signatureHash at whatever it held.
      PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
      // Each pass overwrites signatureHash, so after the loop it holds the last certificate's
      // digest.
      for (Signature signature : info.signatures) {
        // "SHA" names SHA-1 in the standard Java providers, a 20-byte digest that Base64 turns
        // into 28 characters before the line break.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        // Base64.DEFAULT output ends with a line break, and that break stays in signatureHash.
        // Switching to another flag changes the value passed to hashName and to every
        // compressor.
        signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
      }
      // Recomputes from the first certificate, so whenever at least one signature exists the value
      // that survives is the first certificate's digest.
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(info.signatures[0].toByteArray());
      signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
    } catch (Exception e) {
    }
	mode=mmode;
    // Must run after the signature block because hashName receives signatureHash. sfile.getBytes()
    // uses the platform default charset, so a non-ASCII name hashes under that encoding; a null
    // sfile throws here.
    headerBytes = TextureDecoder.hashName(sfile.getBytes(),signatureHash, ctx);
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	boolean beta=pref.getBoolean("betaengine", false);
	// This runs after hashName, which does not take mode. Every encoder calls mode.equals,
	// so a null mmode is replaced here with "SA", the 16-byte-header layout.
	if (mode==null) mode="SA";
	}


/**
 * Packs RGBA bytes, four per pixel, into 16-bit RGBA4444 by keeping the top four bits of each
 * channel, red in the highest nibble. Example: R=0xFF, G=0x80, B=0x40, A=0x10 gives nibbles F, 8,
 * 4, 1, so 0xF841, stored as 0x41 then 0xF8.
 */
private byte[] packRgba4444(byte[] rgba){
  // Output is half the input length; the input length must be a multiple of 4 or the channel reads
  // run past the end.
  byte[] dest = new byte[rgba.length / 2];
  int destI = 0;
  for (int s = 0, size = rgba.length; s < size; s += 4) {
    int rgba4444 =
            (((rgba[s + 0] & 0xFF) >> 4) <<12) |
            (((rgba[s + 1] & 0xFF) >> 4) << 8)|
            (((rgba[s + 2] & 0xFF) >> 4) << 4)|
            (((rgba[s + 3] & 0xFF) >> 4) << 0);
    // Low byte first, so each 16-bit value is stored little-endian.
    dest[destI++] = (byte) ((rgba4444 >> 0) & 0xFF);
    dest[destI++] = (byte) ((rgba4444 >> 8) & 0xFF);
  }
  return dest;
}

/**
 * Packs RGBA bytes into 16-bit RGB565 by keeping 5 bits of red, 6 of green and 5 of blue; each
 * pixel's alpha byte is stepped over and dropped. Example: R=255, G=128, B=64 gives 31<<11 | 32<<5
 * | 8 = 0xFC08, stored as 0x08 then 0xFC.
 */
private byte[] packRgb565(byte[] rgba){
  byte[] dest = new byte[rgba.length / 2];
  int destI = 0;
  for (int s = 0, size = rgba.length; s < size; s += 4) {
    int rgb565 =
            (((rgba[s + 0] & 0xFF) >> 3) << 11)|
            (((rgba[s + 1] & 0xFF) >> 2) << 5)|
            (((rgba[s + 2] & 0xFF) >> 3) << 0);
    // Same little-endian order as packRgba4444.
    dest[destI++] = (byte) ((rgb565 >> 0) & 0xFF);
    dest[destI++] = (byte) ((rgb565 >> 8) & 0xFF);
  }
  return dest;
}

/**
 * Returns the total byte count of a mipmap chain that starts at newWidth x newHeight and halves
 * both sides down to 1x1; the mipmap encoders size their whole output buffer from it. Each level
 * costs width*height/div*sizeRatio bytes, raised to at least min.
 */
private int calculateSize(String format, int newWidth, int newHeight) {
  int min, div, sizeRatio, mwidth, mheight, size = 0, bsize, firstSize = 0;
  // div is pixels per unit and sizeRatio bytes per unit: block formats count 16-pixel blocks, raw
  // formats count single pixels at 2 or 4 bytes. An unlisted format sets div to 0, and the first
  // level then throws ArithmeticException.
  switch(format) {
    case "PVRTC4":
      min = 32;
      div = 16;
      sizeRatio = 8;
      break;
    case "RGB565":
    case "RGBA4444":
      min = 2;
      div = 1;
      sizeRatio = 2;
      break;
    case "DXT1":
    case "ETC1":
      min = 8;
      div = 16;
      sizeRatio = 8;
      break;
    case "DXT5":
      min = 16;
      div = 16;
      sizeRatio = 16;
      break;
	case "RGBA8888":
      min = 4;
      div = 1;
      sizeRatio = 4;
      break;
    default:
      min = 0;
      div = 0;
      sizeRatio = 0;
      break;
  }
  mwidth = newWidth;
  mheight = newHeight;
  // Only non-square block-format chains take this branch; square ones fall through to the loop
  // below, which has no padding step.
  if ((format.equals("DXT1") || format.equals("DXT5") || format.equals("ETC1")) && newWidth != newHeight) {
    //take care of irregular sizes
    while (mwidth >= 1 || mheight >= 1) {
      // A side that has halved to 0 counts as 1 until both reach 0, which ends the loop after the
      // 1x1 level.
      if (mwidth < 1) mwidth = 1;
      if (mheight < 1) mheight = 1;
      // Once a level holds at least one block's worth of pixels, a side under 4 is padded to 4.
      // Example DXT1 at 8x4: 16 bytes, then 4x2, 2x1 and 1x1 each compute to 0 and are raised to
      // min 8, total 40.
      if (mwidth * mheight >= div && mwidth < 4) mwidth = 4;
      if (mwidth * mheight >= div && mheight < 4) mheight = 4;
      bsize = mwidth * mheight / div * sizeRatio;
      if (bsize < min) bsize = min;
      if (firstSize == 0) firstSize = bsize;
      size += bsize;
      mwidth /= 2;
      mheight /= 2;
    }
    return size;
  }

  // Square and raw-format path. Example PVRTC4 at 32x32: 512, 128 and 32 bytes for 32, 16 and 8,
  // then 4x4, 2x2 and 1x1 each raised to min 32, total 768. RGB565 at 4x2: 16 + 4 + 2 = 22.
  while (mwidth >= 1 || mheight >= 1) {
    if (mwidth < 1) mwidth = 1;
    if (mheight < 1) mheight = 1;
    bsize = mwidth * mheight / div * sizeRatio;
    if (bsize < min) bsize = min;
    if (firstSize == 0) firstSize = bsize;
    size += bsize;
    mwidth /= 2;
    mheight /= 2;
  }
  return size;

}

/**
 * Full-size DXT1: flattens the bitmap to opaque RGBA, has TextureDecoder.compressDxt encode it,
 * and places 8 bytes per 4x4 block after the header. Example in mode SA at 64x64: payload 2048
 * bytes, array 2064, length field 2052.
 */
public byte[] encodeDxt1() {
  // Integer division: sides that are not multiples of 4 shrink the payload, e.g. 6x6 gives 36/16*8
  // = 16 bytes.
  int alengh = width * height / 16 * 8 ,hd;
  byte header[] = null;
  // Only the exact string "SA" gives 16 bytes. The 16-byte header array is allocated, but only its
  // first 8 bytes are copied; bytes 8-15 go straight into answer further down.
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  // Bytes 0-1 carry headerBytes reversed, 2-3 the format tag, 4-7 width then height as
  // little-endian 16-bit values; sizes above 65535 keep only their low 16 bits.
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (240);
  header[3] = (byte) (131);//dxt1
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  // Pixels are read at the bitmap's own size, while the copy below takes alengh bytes, so the
  // bitmap must be at least width x height.
  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    // Alpha is forced to 255, so this DXT1 output is opaque whatever the source alpha.
    data[x++] = (byte) 255;
  }
  // quality+1 is the DXT1 setting. The compressor's result replaces data and must hold at least
  // alengh bytes for the copy that follows.
  data = TextureDecoder.compressDxt(data, width, height, quality+1, signatureHash, alengh+64, context);
  
  int index2 = 0;
  // The payload starts at hd, after the header, so the header writes below never overlap it.
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;
  
  // SA adds a little-endian int at offset 8 equal to the array length minus 12, which is payload
  // plus 4 (2048 becomes 2052, bytes 04 08 00 00), then four zero bytes.
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }
  
  // Header bytes 0-7 are written last; in 8-byte mode they are the whole header.
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Thumbnail DXT1 of at most 8x8 scaled from the 10x10 thumbnail. When both sides reach 4 it is
 * compressed; otherwise the RGBA bytes are stored raw under the rgba8888 tag. Example from a 100x3
 * source: 8x3, so 96 raw bytes.
 */
public byte[] encodeDxt1Small() {
  int swidth = width, sheight = height;
  int alengh = 0,hd;
  byte[] data;

  // Each side is clamped separately, so a 100x6 source becomes 8x6 and a 2x2 source stays 2x2.
  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  // The same condition picks the tag and whether to compress below; the three must stay in step or
  // the header would not match the payload. 8x8 gives 32 bytes.
  if (swidth >= 4 && sheight >= 4) {
    alengh = swidth * sheight / 16 * 8;
  } else {
    alengh = swidth * sheight * 4;
  }
  MipmapScaler scaler = new MipmapScaler(context);
  // A local that shadows the field, so the Small encoders leave the bitmap field untouched.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);

  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  if (swidth >= 4 && sheight >= 4) {
    header[2] = (byte) (240);
    header[3] = (byte) (131);//dxt1
  } else {
    header[2] = (byte) (1);
    header[3] = (byte) (20);//rgba8888
  }
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) 255;
  }
  // In the raw case data already holds swidth*sheight*4 bytes with alpha 255, exactly alengh.
  if (swidth >= 4 && sheight >= 4) {
    data = TextureDecoder.compressDxt(data, swidth, sheight, quality+1, signatureHash, alengh+64, context);
  }
  
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;

   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;	 
  }
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * DXT1 mipmap chain: each level is half the previous one, scaled from it, compressed separately
 * and appended after the header at the running offset read. The output buffer is sized by
 * calculateSize for DXT1.
 */
public byte[] encodeDxt1Mipmaps() {
  int alengh = 0,hd;
  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (240);
  header[3] = (byte) (131);//DXT1
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  // Stores height + 32768, which sets the top bit of the 16-bit height field and is the only
  // header difference from encodeDxt1; e.g. 256 becomes 33024, written as 0x00 then 0x81.
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("DXT1", width, height);
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0;
  
  // One pass per level down to 1x1; a side that reaches 0 is held at 1 until both reach 0.
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    // Pads a side under 4 once the level holds 16 or more pixels, e.g. 64x2 becomes 64x4, giving
    // 64*4/16*8 = 128 bytes.
    if (swidth * sheight >= 4 * 4 && swidth < 4) swidth = 4;
    if (swidth * sheight >= 4 * 4 && sheight < 4) sheight = 4;
    int sizeA = (swidth * sheight / (4 * 4)) * 8;

    int tw = swidth;
    int th = sheight;
    if (sizeA < 8) {
      // smaller than one block: compress a 4x4 image
      tw = 4;
      th = 4;
    }

    scaler = new MipmapScaler(context);
    // Reassigns the field: each level is scaled from the previous one, and afterwards the field
    // holds the smallest level, which any later encoder on this instance reads.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) 255;
    }
    // Same quality+1 as encodeDxt1, at the level's own size.
    data = TextureDecoder.compressDxt(data, tw, th, quality+1, signatureHash, sizeA+64, context);

    index2 = 0;
    // Each level lands at hd + read, directly after the previous level's bytes.
    for (index = hd + read; index < (hd + sizeA + read); index++) {
      answer[index] = data[index2++];
    }

    read += sizeA;

    swidth /= 2;
    sheight /= 2;
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}


/**
 * Full-size DXT5: like encodeDxt1 but keeps each pixel's alpha, uses 16 bytes per 4x4 block and
 * passes quality+4. Example 64x64: payload 4096 bytes, SA length field 4100.
 */
public byte[] encodeDxt5() {
  int alengh = width * height / 16 * 16,hd;
  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (243);
  header[3] = (byte) (131);//dxt5
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    // Real alpha is kept here, unlike the DXT1 path.
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }
  // Rate "1" gives 16+4 = 20 here.
  data = TextureDecoder.compressDxt(data, width, height, quality+4, signatureHash, alengh+64, context);

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }

  byte b1 = 0;
  
   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	   	
  }	
	  

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Same thumbnail rules as encodeDxt1Small with 16 bytes per block: 8x8 gives 64 bytes, and when a
 * side is under 4 the raw bytes keep the thumbnail's real alpha.
 */
public byte[] encodeDxt5Small() {
  int swidth = width, sheight = height;
  int alengh=0,hd;
  byte[] data;

  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  if (swidth >= 4 && sheight >= 4) {
    alengh = swidth * sheight / 16 * 16;
  } else {
    alengh = swidth * sheight * 4;
  }
  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy scaled from thumbnail; the bitmap field is not changed.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);

  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  if (swidth >= 4 && sheight >= 4) {
    header[2] = (byte) (243);
    header[3] = (byte) (131);//dxt5
  } else {
    header[2] = (byte) (1);
    header[3] = (byte) (20);//rgba8888
  }
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }
  // Compressed only when both sides reach 4, matching the length and tag choices above.
  if (swidth >= 4 && sheight >= 4) {
    data = TextureDecoder.compressDxt(data, swidth, sheight, quality+4, signatureHash, alengh+64, context);
  }
  
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;

   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;	 
  }
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * DXT5 form of encodeDxt1Mipmaps: 16 bytes per block, real alpha, quality+4, buffer sized by
 * calculateSize for DXT5.
 */
public byte[] encodeDxt5Mipmaps() {
  int alengh = 0,hd;
  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (243);
  header[3] = (byte) (131);//DXT5
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("DXT5", width, height);
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    if (swidth * sheight >= 4 * 4 && swidth < 4) swidth = 4;
    if (swidth * sheight >= 4 * 4 && sheight < 4) sheight = 4;
    // 64x64 gives 4096 bytes for the first level, 1024 for 32x32 and 256 for 16x16.
    int sizeA = (swidth * sheight / (4 * 4)) * 16;

    int tw = swidth;
    int th = sheight;
    if (sizeA < 16) {
      // smaller than one block: compress a 4x4 image
      tw = 4;
      th = 4;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field with each level, leaving the smallest one there after the call.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b, a;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      a = Color.alpha(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) a;
    }
    data = TextureDecoder.compressDxt(data, tw, th, quality+4, signatureHash, sizeA+64, context);

    index2 = 0;
    for (index = hd + read; index < (hd + sizeA + read); index++) {
      answer[index] = data[index2++];
    }

    read += sizeA;

    swidth /= 2;
    sheight /= 2;
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Full-size ETC1: opaque RGBA goes to TextureDecoder.compressEtc1 with level and ditherFlag
 * instead of a quality value; 8 bytes per block, so 64x64 gives 2048 bytes.
 */
public byte[] encodeEtc1() {
  int alengh = width * height / 16 * 8,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (100);
  header[3] = (byte) (141);//etc1
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    // Alpha forced to 255 before compression.
    data[x++] = (byte) 255;
  }
  // level is 1 to 3 from deep, or 0 for any other deep string.
  data = TextureDecoder.compressEtc1(data, width, height, level,ditherFlag, signatureHash, alengh+64, context);
  
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * ETC1 thumbnail of at most 8x8: compressed when both sides reach 4 (8x8 gives 32 bytes), raw
 * opaque RGBA under the rgba8888 tag otherwise.
 */
public byte[] encodeEtc1Small() {
  int swidth = width, sheight = height;
  int alengh = 0,hd;
  byte[] data;

  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  if (swidth >= 4 && sheight >= 4) {
    alengh = swidth * sheight / 16 * 8;
  } else {
    alengh = swidth * sheight * 4;
  }
  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy from thumbnail; the bitmap field stays as it was.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);

  byte header[] = null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  if (swidth >= 4 && sheight >= 4) {
    header[2] = (byte) (100);
    header[3] = (byte) 141;//etc1 
  } else {
    header[2] = (byte) (1);
    header[3] = (byte) (20);//rgba8888
  }
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) 255;
  }
  if (swidth >= 4 && sheight >= 4) {
    // Uses the same level and ditherFlag as the full-size ETC1 encoder.
    data = TextureDecoder.compressEtc1(data, swidth, sheight, level, ditherFlag, signatureHash, alengh+64, context);
  }
  
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;
  
   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * ETC1 mipmap chain with the same level sizes, padding and offsets as encodeDxt1Mipmaps, each
 * level compressed by compressEtc1.
 */
public byte[] encodeEtc1Mipmaps() {
  int alengh =0,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (100);
  header[3] = (byte) (141);//ETC1
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("ETC1", width, height);
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0 ;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    if (swidth * sheight >= 4 * 4 && swidth < 4) swidth = 4;
    if (swidth * sheight >= 4 * 4 && sheight < 4) sheight = 4;
    int sizeA = (swidth * sheight / (4 * 4)) * 8;

    int tw = swidth;
    int th = sheight;
    if (sizeA < 8) {
      // smaller than one block: compress a 4x4 image
      tw = 4;
      th = 4;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field with each level, so later encoders read the smallest level.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) 255;
    }
    // Each level is compressed on its own with the instance's level and ditherFlag.
    data = TextureDecoder.compressEtc1(data, tw, th, level,ditherFlag, signatureHash, sizeA+64, context);

    index2 = 0;
    for (index = hd + read; index < (hd + sizeA + read); index++) {
      answer[index] = data[index2++];
    }

    read += sizeA;

    swidth /= 2;
    sheight /= 2;
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Full-size PVRTC4: a non-square bitmap is first scaled, not cropped, to a square of the shorter
 * side. Example 256x128 becomes 128x128, payload 128*128/16*8 = 8192 bytes.
 */
public byte[] encodePvrtc4() {
  int swidth=0, sheight=0;
  if (width!=height) {
  if (width>height) {
  swidth = height; sheight = height;
  // Writes the field, so encoders called after this one see the squared image.
  bitmap = new MipmapScaler(context).scaleBitmap(bitmap, swidth, sheight);} else {
  swidth = width; sheight = width;
  bitmap = new MipmapScaler(context).scaleBitmap(bitmap, swidth, sheight);}
  } else {swidth = width;sheight = height;}
  int alengh = swidth * sheight / 16 * 8,hd; // 8 bytes per 16 pixels
  byte header[]=null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (2);
  header[3] = (byte) (140);//PVRTC4
  // The header carries the squared size, not the width and height given to the constructor.
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
	// Alpha forced to 255 in this encoder.
	data[x++] = (byte) 255;
  }
  data = TextureDecoder.compressPvrtc(data, swidth, sheight, 0, swidth, 0, sheight, signatureHash, alengh+64, context);
  
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  
  return answer;
}

/**
 * PVRTC4 thumbnail: unlike encodePvrtc4 it does not square the image, so an 8x4 thumbnail is
 * compressed at 8x4; under 4 on a side it falls back to raw opaque RGBA under the rgba8888 tag.
 */
public byte[] encodePvrtc4Small() {
  int swidth = width, sheight = height;
  int alengh = 0;
  int hd;
  byte[] data;
  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  if (swidth >= 4 && sheight >= 4) {
    alengh = swidth * sheight / 16 * 8;
  } else {
    alengh = swidth * sheight * 4;
  }
  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy from thumbnail; the bitmap field is not changed.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);
  byte header[] = null;  
   if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];}    
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  if (swidth >= 4 && sheight >= 4) {
    header[2] = (byte) (2);
    header[3] = (byte) (140);//PVRTC4
  } else {
    header[2] = (byte) (1);
    header[3] = (byte) (20);//rgba8888
  }
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) 255;
  }
  if (swidth >= 4 && sheight >= 4) {
    data = TextureDecoder.compressPvrtc(data, swidth, sheight, 0, swidth, 0, sheight, signatureHash, alengh+64, context);
	
  }
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = data[index2++];
  }
    byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * PVRTC4 mipmap chain on a square of the shorter side. Squaring happens inside the loop, where the
 * first level scales the bitmap field to that square; pixels keep their real alpha, unlike
 * encodePvrtc4.
 */
public byte[] encodePvrtc4Mipmaps() {
  int swidth=0, sheight=0;
  // Only the sizes are squared here; e.g. 256x128 starts the chain at 128x128.
  if (width!=height) {
  if (width>height) {
  swidth = height; sheight = height;} else {
  sheight = width; swidth = width;}
  } else {swidth = width;sheight = height;}
  int alengh = 0,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];

  header[2] = (byte) (2);
  header[3] = (byte) (140);//PVRTC4
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) ((int)sheight + 32768 & 0xFF);
  header[7] = (byte) (((int)sheight + 32768 >> 8) & 0xFF);

  // Sized from the squared sides; 32x32 gives 768 as traced in calculateSize.
  alengh = calculateSize("PVRTC4", swidth, sheight);
  
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0 ;
  MipmapScaler scaler;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    // No padding step, since every level stays square.
    int sizeA = (swidth * sheight / 16) * 8;

    int tw = swidth;
    int th = sheight;
    if (sizeA < 32) {
      // too small: compress an 8x8 image
      tw = 8;
      th = 8;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field, leaving the smallest level there after the call.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth
	()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b, a;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      a = Color.alpha(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) a;
    }
    data = TextureDecoder.compressPvrtc(data, tw, th, 0, tw, 0, th, signatureHash, sizeA+64, context);
 
    index2 = 0;
    for (index = hd + read; index < (hd + sizeA + read); index++) {
      answer[index] = data[index2++];
    }
    read += sizeA;
      swidth /= 2;
      sheight /= 2;
  }
 byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
 
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Uncompressed RGB565: two bytes per pixel packed by packRgb565, so 64x64 gives 8192 payload
 * bytes; alpha is read into data but dropped by the packer.
 */
public byte[] encodeRgb565Raw() {
  int alengh = width * height * 2,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd = 16;
	header = new byte[16];} else {hd = 8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (99);
  header[3] = (byte) (131);//RGB565
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }

  byte unpackedData[] = new byte[alengh];
  // packRgb565 returns two bytes per bitmap pixel; the copy takes width*height*2 of them.
  byte packedData[] = packRgb565(data);//pack it

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }

  byte b1 = 0;
  
   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	   
  }	

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * RGB565 thumbnail of at most 8x8. With no block size to meet there is no raw fallback, so even a
 * 2x2 thumbnail is packed and tagged RGB565, 8 bytes.
 */
public byte[] encodeRgb565Small() {
  int swidth = width, sheight = height;
  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  int alengh = swidth * sheight * 2,hd;
  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy from thumbnail; the bitmap field stays as it was.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);
  byte header[]=null;  
   if (mode.equals("SA")) {
	hd=16;
	header = new byte[16];} else {hd=8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (99); //(5,6,5)
  header[3] = (byte) (131);//rgb565
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }

  byte unpackedData[] = new byte[alengh];
  byte packedData[] = packRgb565(data);//pack it

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }
  
  
    byte b1 = 0;
  

 if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1; 
  }
 
   
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * RGB565 chain at 2 bytes per pixel; sizeA matches calculateSize level by level, e.g. 4x2 gives 16
 * + 4 + 2 = 22 bytes.
 */
public byte[] encodeRgb565Mipmaps() {
  int alengh = 0,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd=16;
	header = new byte[16];} else {hd=8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (99);
  header[3] = (byte) (131);//RGB565
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("RGB565", width, height);
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0 ;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    int sizeA = (swidth * sheight * 2);

    int tw = swidth;
    int th = sheight;
    if (sizeA < 2) {
      tw = 1;
      th = 1;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field with each level, so later encoders read the smallest one.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b, a;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      a = Color.alpha(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) a;
    }

    byte packedData[] = packRgb565(data);//pack it

    index2 = 0;
    for (index = hd + read; index < (hd + sizeA +  read); index++) {
      answer[index] = packedData[index2++];
    }

    read += sizeA;


    swidth /= 2;
    sheight /= 2;

  }
  
  byte b1 = 0;
  
   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }
 
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Uncompressed RGBA4444 via packRgba4444: two bytes per pixel with 4 bits per channel, alpha
 * included; 16x16 gives 512 payload bytes.
 */
public byte[] encodeRgba4444Raw() {
  int alengh = width * height * 2,hd;
  byte header[]=null;
  if (mode.equals("SA")) {
	hd=16;
	header = new byte[16];} else {hd=8;
	header = new byte[8];} 
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (51);
  header[3] = (byte) (128);//rgba4444
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }
  byte unpackedData[] = new byte[alengh];

  // Each channel loses its low four bits, e.g. 0x7F becomes 7.
  byte packedData[] = packRgba4444(data);//pack it

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }
  
  byte b1 = 0;
  
 if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	   
  }	
	  
 

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * RGBA4444 thumbnail of at most 8x8, always packed and never compressed, so 8x8 gives 128 bytes.
 */
public byte [] encodeRgba4444Small() {
  int swidth = width, sheight = height;
  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  int alengh = swidth * sheight * 2,hd;

  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy from thumbnail; the bitmap field is not changed.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);
  byte header[]=null;  
  if (mode.equals("SA")) {
  	hd=16;
	header = new byte[16];} else {
	hd=8;
	header = new byte[8]; }
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (51);
  header[3] = (byte) (128);//rgba4444
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }
  byte unpackedData[] = new byte[alengh];

  byte packedData[] = new byte[alengh];
  packedData = packRgba4444(data);//pack it

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }
  
  byte b1 = 0;
  
   if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }
  
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * RGBA4444 chain; the level sizes equal those of the RGB565 chain because both use 2 bytes per
 * pixel.
 */
public byte[] encodeRgba4444Mipmaps() {
  int alengh = 0,hd;
  byte header[]=null; 
  if (mode.equals("SA")) {
  hd=16;
  header = new byte[16];} else {
  hd=8;
  header = new byte[8]; }
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (51);
  header[3] = (byte) (128);//RGBA4444
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("RGBA4444", width, height);
  byte[] answer = new byte[hd + alengh];
  int index, index2, read = 0 ;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    int sizeA = (swidth * sheight * 2);

    int tw = swidth;
    int th = sheight;
    if (sizeA < 2) {
      tw = 1;
      th = 1;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field with each level, leaving the smallest one after the call.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b, a;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      a = Color.alpha(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) a;
    }
    byte unpackedData[] = new byte[sizeA];
    byte packedData[] = new byte[sizeA];

    packedData = packRgba4444(data);

    index2 = 0;
    for (index = hd+read; index < (hd + sizeA +  read); index++) {
      answer[index] = packedData[index2++];
    }

    read += sizeA;


    swidth /= 2;
    sheight /= 2;
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
  
 

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * The uncompressed (unc.tmb) thumbnail: encodeRgba8888Small.
 */
public byte[] getRawBytes() {
  return encodeRgba8888Small();
}

/**
 * Thumbnail of at most 8x8 as plain bytes in R, G, B, A order with real alpha; 8x8 gives 256
 * bytes, or 272 with the SA header.
 */
public byte[] encodeRgba8888Small() {
  int swidth = width, sheight = height;
  if (swidth > 8) swidth = 8;
  if (sheight > 8) sheight = 8;
  
  MipmapScaler scaler = new MipmapScaler(context);
  // Local copy from thumbnail; the bitmap field stays as it was.
  Bitmap bitmap = scaler.scaleBitmap(thumbnail,swidth, sheight);
  
  int alengh = swidth * sheight * 4,hd;
  byte header[]=null;  
  if (mode.equals("SA")) {
	hd=16;
    header = new byte[16];} else {
	hd=8;
    header = new byte[8];	
   }
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (1);
  header[3] = (byte) (20);//rgba8888
  header[4] = (byte) (swidth & 0xFF);
  header[5] = (byte) ((swidth >> 8) & 0xFF);
  header[6] = (byte) (sheight & 0xFF);
  header[7] = (byte) ((sheight >> 8) & 0xFF);
  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }

  byte packedData[] = new byte[alengh];
  // The extracted bytes are used as they are, with no packing.
  packedData = data;
  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }
  
  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
	  
  
  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}

/**
 * Full image at 4 bytes per pixel with no compression: 64x64 gives 16384 payload bytes and an SA
 * length field of 16388.
 */
public byte[] encodeRgba8888Raw() {
  int alengh = width * height * 4,hd;
  byte header[]=null;  
    if (mode.equals("SA")) {
    hd=16;
	header = new byte[16];} else {
	hd=8;
    header = new byte[8]; }
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (1);
  header[3] = (byte) (20);//rgba8888
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) (height & 0xFF);
  header[7] = (byte) ((height >> 8) & 0xFF);

  byte[] answer = new byte[hd + alengh];

  int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
  bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
  int x = 0, r, g, b, a;
  for (int i = 0, size = intBuffer.length; i < size; i++) {
    r = Color.red(intBuffer[i]);
    g = Color.green(intBuffer[i]);
    b = Color.blue(intBuffer[i]);
    a = Color.alpha(intBuffer[i]);
    data[x++] = (byte) r;
    data[x++] = (byte) g;
    data[x++] = (byte) b;
    data[x++] = (byte) a;
  }

  // Same array as data; the copy takes width*height*4 bytes from it.
  byte packedData[] = data;

  int index2 = 0;
  for (int i = hd; i < alengh + hd; i++) {
    answer[i] = packedData[index2++];
  }

  byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
  }
	 

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }

  return answer;
}

/**
 * RGBA8888 chain at 4 bytes per pixel; 4x4 gives 64 + 16 + 4 = 84 bytes, matching calculateSize.
 */
public byte[] encodeRgba8888Mipmaps() {
  int alengh = 0,hd;
  byte header[]=null; 
  if (mode.equals("SA")) {
    hd=16;
	header = new byte[16];} else {
	hd=8;
    header = new byte[8]; }
  header[0] = headerBytes[1];
  header[1] = headerBytes[0];
  header[2] = (byte) (1);
  header[3] = (byte) (20);//RGBA8888
  header[4] = (byte) (width & 0xFF);
  header[5] = (byte) ((width >> 8) & 0xFF);
  header[6] = (byte) ((int)height + 32768 & 0xFF);
  header[7] = (byte) (((int)height + 32768 >> 8) & 0xFF);
  MipmapScaler scaler;
  int swidth = width, sheight = height;
  alengh = calculateSize("RGBA8888", width, height);
  byte[] answer = new byte[hd + alengh];

  int index, index2, read = 0 ;
  while (swidth >= 1 || sheight >= 1) {
    if (swidth < 1) swidth = 1;
    if (sheight < 1) sheight = 1;
    int sizeA = (swidth * sheight * 4);

    int tw = swidth;
    int th = sheight;
    if (sizeA < 4) {
      tw = 1;
      th = 1;
    }

    scaler = new MipmapScaler(context);
    // Overwrites the field with each level, so any later encoder reads the smallest level.
    bitmap = scaler.scaleBitmap(bitmap, tw, th);

    int[] intBuffer = new int[bitmap.getHeight() * bitmap.getWidth()];
    bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
    int k = 0, r, g, b, a;
    for (int i = 0, size = intBuffer.length; i < size; i++) {
      r = Color.red(intBuffer[i]);
      g = Color.green(intBuffer[i]);
      b = Color.blue(intBuffer[i]);
      a = Color.alpha(intBuffer[i]);
      data[k++] = (byte) r;
      data[k++] = (byte) g;
      data[k++] = (byte) b;
      data[k++] = (byte) a;
    }

    byte packedData[] = data;

    index2 = 0;
    for (index = hd+read; index < (hd + sizeA +  read); index++) {
      answer[index] = packedData[index2++];
    }

    read += sizeA;


    swidth /= 2;
    sheight /= 2;
  }
 byte b1 = 0;
  
  if (mode.equals("SA")) {
	byte[] wb = ByteBuffer.allocate(4)
      .order(ByteOrder.LITTLE_ENDIAN)
      .putInt(answer.length-12)
      .array();
	  answer[8]=wb[0];
	  answer[9]=wb[1];
	  answer[10]=wb[2];
	  answer[11]=wb[3];
	  answer[12]=b1;
	  answer[13]=b1;
	  answer[14]=b1;
	  answer[15]=b1;
	 
  }
	 

  for (int i = 0; i < 8; i++) {
    answer[i] = header[i];
  }
  return answer;
}
}
