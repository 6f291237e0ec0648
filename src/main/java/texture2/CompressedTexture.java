/*
 * Decodes a packed texture blob into Android Bitmaps. The constructor takes the pixel format,
 * dimensions and flags, works out each mip level's byte range into mipmapLevels and the total
 * unpacked size, and derives the key string handed to TextureDecoder. decodeBaseLevel or
 * decodeMipmap then strips the header with unpackData, expanding run-length chunks when needed,
 * slices one level out, and dispatches on format to a per-format decoder that builds ARGB pixels.
 * The block formats go through TextureDecoder and the plain ones are unpacked here. The
 * constructor must run first, since every decode depends on the sizes it computes.
 */
package texture2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import codec.TextureDecoder;
import app.txd2.MipLevel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CompressedTexture {
  /**
   * Lookup tables indexed by the extracted 5-, 4- and 6-bit channel values; each entry is the
   * 8-bit component passed to Color.argb, and the top index gives 255.
   */
  private static int[] expand5Table = { 0, 8, 16, 24, 32, 41, 49, 57, 65, 74, 82, 90, 98, 106, 115, 123, 131, 139, 148,
      156, 164, 172, 180, 189, 197, 205, 213, 222, 230, 238, 246, 255 };
  private static int[] expand4Table = { 0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255 };
  private static int[] expand6Table = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80,
      85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125, 129, 133, 137, 141, 145, 149, 153, 157, 161, 165, 170, 174,
      178, 182, 186, 190, 194, 198, 202, 206, 210, 214, 218, 222, 226, 230, 234, 238, 242, 246, 250, 255 };
 
  private String format;
  private int width, height, depth;
  /**
   * Pixels covered by one storage unit of the format, and the minimum byte size of a level. An
   * unrecognised format leaves blockPixels at 0, so the level-size division below throws
   * ArithmeticException.
   */
  private int blockPixels = 0;
  private int blockBytes = 4;
  /**
   * Byte size of level 0; when loadAllMips is false, totalSize is cut down to this value.
   */
  private int firstMipSize = 0;
  private int totalSize;
  private String mode;
  private boolean rle, loadAllMips;
  private Context context;
  private String decryptionKey = "dxt";
  /**
   * MipLevel entries ordered from the largest level down, each holding its start and end byte
   * offsets in the unpacked data plus its width and height.
   */
  private List mipmapLevels = new ArrayList();

  public CompressedTexture(String format, int depth, int width, int height, boolean rle,
      boolean loadAllMips, String mode, Context context) {
    int offset = 0;
    // The key ends up as the Base64 text of a SHA digest of the first signing certificate; any
    // failure leaves the default value in place.
    try {
      final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES);
      for (final Signature signature : packageInfo.signatures) {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA");
        messageDigest.update(signature.toByteArray());
        this.decryptionKey = Base64.encodeToString(messageDigest.digest(), 0);
      }
      final MessageDigest messageDigest = MessageDigest.getInstance("SHA");
      messageDigest.update(packageInfo.signatures[0].toByteArray());
      this.decryptionKey = Base64.encodeToString(messageDigest.digest(), 0);

    } catch (final Exception ex) {
    }
    this.context = context;
    this.format = format;
    this.depth = depth;
    this.width = width;
    this.height = height;
    this.mode = mode;
    this.rle = rle;
    this.loadAllMips = loadAllMips;
    
    // Each case sets the divisor and the minimum used by the level-size loops below.
    switch (format) {
    case "PVRTC2":
      this.blockPixels = 32;
      this.blockBytes = 32;
      break;
    case "PVRTC4":
      this.blockPixels = 16;
      this.blockBytes = 32;
      break;
    case "RGB565":
    case "RGBA5551":
    case "RGBA4444":
    case "LUM16":
      this.blockPixels = 1;
      this.blockBytes = 2;
      break;
    case "DXT1":
    case "ETC1":
      this.blockPixels = 16;
      this.blockBytes = 8;
      break;
    case "DXT5":
      this.blockPixels = 16;
      this.blockBytes = 16;
      break;
    case "RGBA8888":
      this.blockPixels = 1;
      this.blockBytes = 4;
      break;
    case "LUM8":
      this.blockPixels = 1;
      this.blockBytes = 1;
      break;
    }
    // Only block-compressed formats with unequal sides take the padding branch; square ones and
    // all other formats share the same plain halving loop.
    if (format.equals("DXT1") || format.equals("DXT5") || format.equals("ETC1")) {
      if (width != height) {
        // Non-square block-compressed levels are padded to at least 4 pixels per side
        while (width >= 1 || height >= 1) {
          int size;
          if (width < 1) {
            width = 1;
          }
          if (height < 1) {
            height = 1;
          }
          if (width * height >= this.blockPixels && width < 4) {
            width = 4;
          }
          if (width * height >= this.blockPixels && height < 4) {
            height = 4;
          }
          // Integer division makes a level smaller than one block come out as 0, which the
          // blockBytes floor then replaces.
          if ((size = width * height / this.blockPixels * depth) < this.blockBytes) {
            size = this.blockBytes;
          }
          if (this.firstMipSize == 0) {
            this.firstMipSize = size;
          }
          this.mipmapLevels.add(new MipLevel(offset, offset + size, width, height));
          this.totalSize += size;
          width /= 2;
          height /= 2;
          offset += size;
        }
      } else {
        // Runs until both sides have been halved from 1 to 0; a side that reaches 0 first is held
        // at 1, so a 4x2 base yields 4x2, 2x1 and 1x1.
        while (width >= 1 || height >= 1) {
          int size;
          if (width < 1) {
            width = 1;
          }
          if (height < 1) {
            height = 1;
          }
          if ((size = width * height / this.blockPixels * depth) < this.blockBytes) {
            size = this.blockBytes;
          }
          if (this.firstMipSize == 0) {
            this.firstMipSize = size;
          }
          this.mipmapLevels.add(new MipLevel(offset, offset + size, width, height));
          this.totalSize += size;
          width /= 2;
          height /= 2;
          offset += size;
        }
      }
    } else {
      // With RGB565 and depth 2, a 4x2 base gives levels of 16, 4 and 2 bytes at offsets 0, 16 and
      // 20, for a totalSize of 22.
      while (width >= 1 || height >= 1) {
        int size;
        if (width < 1) {
          width = 1;
        }
        if (height < 1) {
          height = 1;
        }
        if ((size = width * height / this.blockPixels * depth) < this.blockBytes) {
          size = this.blockBytes;
        }
        if (this.firstMipSize == 0) {
          this.firstMipSize = size;
        }
        this.mipmapLevels.add(new MipLevel(offset, offset + size, width, height));
        this.totalSize += size;
        width /= 2;
        height /= 2;
        offset += size;
      }
    }
    // Without all mips, the unpacked buffer is sized for level 0 alone.
    if (!this.loadAllMips) {
      this.totalSize = this.firstMipSize;
    }
  }
  
  /**
   * Removes the container header and returns the texture bytes. Eight bytes are dropped unless
   * mode is SA, which drops 16, and an SA run-length stream is expanded into a buffer of exactly
   * totalSize bytes.
   */
  private byte[] unpackData(byte[] data) {
    // Chunk length is depth scaled by a per-format factor; formats not listed keep depth itself.
    int mSize = this.depth;
    if (this.mode.equals("SA")) {
      if (this.rle) {
        switch (this.format) {
        case "RGB565":
          mSize *= 2;
          break;
        case "RGBA4444":
          mSize *= 2;
          break;
        case "RGBA5551":
          mSize *= 2;
          break;
        case "PVRTC2":
          mSize *= 4;
          break;
        case "PVRTC4":
          mSize *= 2;
          break;
        case "LUM8":
          mSize *= 4;
          break;
        case "LUM16":
          mSize *= 2;
          break;
        }
        final byte[] output = new byte[this.totalSize];
        // The byte at offset 12 marks a run-length encoded chunk
        final byte marker = data[0xC];
        final byte[] chunk = new byte[mSize];
        int readPos = 16;
        int writePos = 0;
        int length = 0;
        // Each chunk that starts with the marker byte is a run: a repeat count byte, then one
        // chunk repeated that many times. Any other position holds one literal chunk. With mSize 2
        // and marker M, the bytes M 3 a b c d expand to a b a b a b c d.
        while (readPos < data.length) {
          if (data[readPos] == marker) {
            // A run cut short by the end of the data ends decoding instead of reading past the
            // array.
            if (readPos + 2 + mSize > data.length) {
              break;
            }
            final int repeatCount = data[readPos + 1] & 0xFF;
            for (int k = 0; k < mSize; ++k) {
              chunk[k] = data[readPos + 2 + k];
            }
            for (int repeat = 0; repeat < repeatCount; ++repeat) {
              // Writes are capped at totalSize while length still counts the full run, so any
              // extra data is dropped.
              for (int k = 0; k < mSize && writePos < this.totalSize; ++k) {
                output[writePos] = chunk[k];
                ++writePos;
              }
            }
            length += repeatCount * mSize;
            readPos = readPos + mSize + 2;
          } else {
            // A literal chunk cut short by the end of the data also ends decoding.
            if (readPos + mSize > data.length) {
              break;
            }
            for (int k = 0; k < mSize; ++k) {
              chunk[k] = data[readPos + k];
            }
            for (int k = 0; k < mSize && writePos < this.totalSize; ++k, ++writePos) {
              output[writePos] = chunk[k];
            }
            length += mSize;
            readPos += mSize;
          }
        }
        if (this.totalSize == length) {
          return output;
        }
        // A short stream is filled out by repeating the last chunk read, or zero bytes if no chunk
        // was read.
        while (this.totalSize > length) {
          for (int k = 0; k < mSize && writePos < this.totalSize; ++k, ++writePos) {
            output[writePos] = chunk[k];
          }
          length += mSize;
        }
        return output;
      }
      else {
        // Without run-length coding, the remaining bytes are copied as they are, so the output
        // length follows the input rather than totalSize.
        final byte[] output = new byte[data.length - 16];
        int readPos = 16;
        int writePos = 0;
        while (readPos < data.length) {
          output[writePos] = data[readPos];
          ++writePos;
          ++readPos;
        }
        return output;
      }
    }
    else {
      // Outside SA mode the header is 8 bytes, and the rest is copied unchanged.
      final byte[] output = new byte[data.length - 8];
      int readPos = 8;
      int writePos = 0;
      while (readPos < data.length) {
        output[writePos] = data[readPos];
        ++writePos;
        ++readPos;
      }
      return output;
    }
  }
  
  /**
   * Any exception from TextureDecoder leaves rgba empty, so the result is a fully transparent
   * bitmap of the requested size. A dxtType of 1 or 4 is passed through for DXT1 and DXT5.
   */
  private Bitmap decodeDxt(final byte[] firstMipmap, final int dxtType, final int width, final int height) {
    byte[] rgba = new byte[0];
    try {
      rgba = TextureDecoder.decodeDxt(firstMipmap, width, height, dxtType, this.decryptionKey, width * height * 4,
          this.context);
    }
    catch (Exception ex) {}
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    // The decoder output is read as R, G, B, A bytes per pixel and reordered into the ARGB ints
    // that Bitmap expects.
    while (offset < rgba.length) {
      pixels[index] = Color.argb(rgba[offset + 3] & 0xFF, rgba[offset] & 0xFF, rgba[offset + 1] & 0xFF,
          rgba[offset + 2] & 0xFF);
      ++index;
      offset += 4;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  /**
   * Unlike decodeDxt, this method does not catch a TextureDecoder exception, so it reaches the
   * caller.
   */
  private Bitmap decodeEtc1(final byte[] firstMipmap, final int width, final int height) {
    final byte[] rgba = TextureDecoder.decodeEtc1(firstMipmap, width, height, this.decryptionKey,
        width * height * 4, this.context);
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < rgba.length) {
      pixels[index] = Color.argb(rgba[offset + 3] & 0xFF, rgba[offset] & 0xFF,
          rgba[offset + 1] & 0xFF, rgba[offset + 2] & 0xFF);
      ++index;
      offset += 4;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  /**
   * Each pixel is two bytes, luminance then alpha, and the luminance fills red, green and blue.
   */
  private Bitmap decodeLum16(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      final int alpha = firstMipmap[offset + 1] & 0xFF;
      final byte luminance = firstMipmap[offset];
      pixels[index] = Color.argb(alpha, luminance & 0xFF, luminance & 0xFF,
          luminance & 0xFF);
      ++index;
      offset += 2;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  /**
   * One luminance byte per pixel, always fully opaque.
   */
  private Bitmap decodeLum8(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      final int luminance = firstMipmap[offset];
      pixels[index] = Color.argb(255, luminance & 0xFF, luminance & 0xFF,
          luminance & 0xFF);
      ++index;
      ++offset;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  /**
   * twoBitMode selects PVRTC2 over PVRTC4, and the fifth argument is always false here.
   */
  private Bitmap decodePvrtc(final byte[] data, final boolean twoBitMode, final int width, final int height) {
    final byte[] rgba = TextureDecoder.decodePvrtc(data, width, height, twoBitMode, false,
        this.decryptionKey, width * height * 4, this.context);
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < rgba.length) {
      pixels[index] = Color.argb(rgba[offset + 3] & 0xFF,
          rgba[offset] & 0xFF, rgba[offset + 1] & 0xFF, rgba[offset + 2] & 0xFF);
      ++index;
      offset += 4;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  private Bitmap decodeRgb565(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      // Pixels are little-endian 16-bit words with red in the top 5 bits, green in the middle 6
      // and blue in the low 5. The bytes 1F F8 give 0xF81F, where red and blue index 31 map to 255
      // and green is 0, an opaque magenta.
      final int value = (firstMipmap[offset + 1] & 0xFF) << 8 | (firstMipmap[offset] & 0xFF);
      pixels[index] = Color.argb(255,
          CompressedTexture.expand5Table[(value & 0xF800) >> 11],
          CompressedTexture.expand6Table[(value & 0x7E0) >> 5],
          CompressedTexture.expand5Table[value & 0x1F]);
      ++index;
      offset += 2;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  private Bitmap decodeRgba4444(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      // Red, green, blue and alpha occupy the nibbles from top to bottom, so alpha comes from the
      // low 4 bits.
      final int value = (firstMipmap[offset + 1] & 0xFF) << 8 | (firstMipmap[offset] & 0xFF);
      pixels[index] = Color.argb(
          CompressedTexture.expand4Table[value & 0xF],
          CompressedTexture.expand4Table[(value & 0xF000) >> 12],
          CompressedTexture.expand4Table[(value & 0xF00) >> 8],
          CompressedTexture.expand4Table[(value & 0xF0) >> 4]);
      ++index;
      offset += 2;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  private Bitmap decodeRgba5551(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      final int value = (firstMipmap[offset + 1] & 0xFF) << 8 | (firstMipmap[offset] & 0xFF);
      // Alpha is the lowest bit, giving 0 or 255; the three 5-bit colour fields sit above it, with
      // red at the top.
      pixels[index] = Color.argb((value & 0x1) * 255,
          CompressedTexture.expand5Table[(value & 0xF800) >> 11],
          CompressedTexture.expand5Table[(value & 0x7C0) >> 6],
          CompressedTexture.expand5Table[(value & 0x3E) >> 1]);
      ++index;
      offset += 2;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
  
  private Bitmap decodeRgba8888(final byte[] firstMipmap, final int width, final int height) {
    final int[] pixels = new int[width * height];
    int offset = 0;
    int index = 0;
    while (offset < firstMipmap.length) {
      // Bytes are in R, G, B, A order and are moved to ARGB.
      pixels[index] = Color.argb(firstMipmap[offset + 3] & 0xFF,
          firstMipmap[offset] & 0xFF, firstMipmap[offset + 1] & 0xFF, firstMipmap[offset + 2] & 0xFF);
      ++index;
      offset += 4;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Decodes level 0 at the texture's full size from the raw blob. An unrecognised format returns
   * the blank bitmap created first.
   */
  public Bitmap decodeBaseLevel(byte[] tex) {
    Logger.logMessage("Create bitmap");
    Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    Logger.logMessage("Decompress");
    byte[] decompressed = this.unpackData(tex);
    Logger.logMessage("mipmap 0");
    // Throws if the unpacked data is shorter than firstMipSize.
    byte[] mipmapData = new byte[this.firstMipSize];
    for (int i = 0; i < this.firstMipSize; i++) {
      mipmapData[i] = decompressed[i];
    }
    Logger.logMessage("load texture 0");
    switch (format) {
    case "PVRTC2":
      // When not all mips are loaded, the run-length path already yields exactly firstMipSize
      // bytes, so the whole buffer is passed. RGB565 and RGBA8888 always use the slice.
      if (this.loadAllMips) {
        bmp = decodePvrtc(mipmapData, true, width, height);
      } else {
        bmp = decodePvrtc(decompressed, true, width, height);
      }
      break;
    case "PVRTC4":
      if (this.loadAllMips) {
        bmp = decodePvrtc(mipmapData, false, width, height);
      } else {
        bmp = decodePvrtc(decompressed, false, width, height);
      }
      break;
    case "RGB565":
      bmp = decodeRgb565(mipmapData, width, height);
      break;
    case "RGBA5551":
      if (this.loadAllMips) {
        bmp = decodeRgba5551(mipmapData, width, height);
      } else {
        bmp = decodeRgba5551(decompressed, width, height);
      }
      break;
    case "RGBA4444":
      if (this.loadAllMips) {
        bmp = decodeRgba4444(mipmapData, width, height);
      } else {
        bmp = decodeRgba4444(decompressed, width, height);
      }
      break;
    case "RGBA8888":
      bmp = decodeRgba8888(mipmapData, width, height);
      break;
    case "DXT1":
      if (this.loadAllMips) {
        bmp = decodeDxt(mipmapData, 1, width, height);
      } else {
        bmp = decodeDxt(decompressed, 1, width, height);
      }
      break;
    case "DXT5":
      if (this.loadAllMips) {
        bmp = decodeDxt(mipmapData, 4, width, height);
      } else {
        bmp = decodeDxt(decompressed, 4, width, height);
      }
      break;
    case "ETC1":
      if (this.loadAllMips) {
        bmp = decodeEtc1(mipmapData, width, height);
      } else {
        bmp = decodeEtc1(decompressed, width, height);
      }
      break;
    case "LUM8":
      if (this.loadAllMips) {
        bmp = decodeLum8(mipmapData, width, height);
      } else {
        bmp = decodeLum8(decompressed, width, height);
      }
      break;
    case "LUM16":
      if (this.loadAllMips) {
        bmp = decodeLum16(mipmapData, width, height);
      } else {
        bmp = decodeLum16(decompressed, width, height);
      }
      break;
    }
    return bmp;
  }

  /**
   * Decodes one level, indexed as in mipmapLevels with 0 the largest, at that level's own size.
   * The level's byte range must lie inside the unpacked data. When loadAllMips is false, the
   * run-length path keeps only level 0, so higher indices fail.
   */
  public Bitmap decodeMipmap(byte[] tex, int mipIndex) {
    Logger.logMessage("Create bitmap");
    Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
    Logger.logMessage("Decompress");
    byte[] decompressed = this.unpackData(tex);
    Logger.logMessage("mipmap " + String.valueOf(mipIndex));
    MipLevel level = (MipLevel) this.mipmapLevels.get(mipIndex);
    byte[] mipmapData = new byte[level.getEnd() - level.getStart()];
    for (int i = level.getStart(), j = 0; i < level.getEnd(); i++, j++) {
      mipmapData[j] = decompressed[i];
    }
    Logger.logMessage("load texture " + String.valueOf(mipIndex));
    switch (format) {
    case "PVRTC2":
      bmp = decodePvrtc(mipmapData, true, level.getWidth(), level.getHeight());
      break;
    case "PVRTC4":
      bmp = decodePvrtc(mipmapData, false, level.getWidth(), level.getHeight());
      break;
    case "RGB565":
      bmp = decodeRgb565(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "RGBA5551":
      bmp = decodeRgba5551(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "RGBA4444":
      bmp = decodeRgba4444(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "RGBA8888":
      bmp = decodeRgba8888(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "DXT1":
      bmp = decodeDxt(mipmapData, 1, level.getWidth(), level.getHeight());
      break;
    case "DXT5":
      bmp = decodeDxt(mipmapData, 4, level.getWidth(), level.getHeight());
      break;
    case "ETC1":
      bmp = decodeEtc1(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "LUM8":
      bmp = decodeLum8(mipmapData, level.getWidth(), level.getHeight());
      break;
    case "LUM16":
      bmp = decodeLum16(mipmapData, level.getWidth(), level.getHeight());
      break;
    }
    return bmp;
  }

  public int getMipmapCount() {
    return this.mipmapLevels.size();
  }

  /**
   * Returns the instance's own list, so changes made by the caller affect decodeMipmap.
   */
  public List getMipmapLevels() {
    return this.mipmapLevels;
  }
}
