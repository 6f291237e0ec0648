/*
 * Keeps a texture's raw header fields on top of the base TXDTexture data and derives its palette
 * size and TextureFormat from them. Both derivations read the pixel-format value through
 * getRasterFormat. The nested enums turn numeric codes into named constants by a first-match scan
 * with an UNKNOWN fallback, and those names are looked up in TextureFormat. knownFlags is one
 * static array shared by getKnownFlags and the constants holder.
 */
package app.texture2;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The format is taken from compressionType first, then from the pixel-format code in rasterFormat. Size
 * checks can turn some 16-bit formats into DXT.
 */
public final class GxtTexture extends TXDTexture
{
	private byte compressionFlags;
	private byte rasterType;
	private byte levelCount;
	/**
	 * getFormat reinterprets RGB565, ARGB1555 or ABGR4444 as DXT only when this is 16.
	 */
	private byte bitsPerPixel;
	/**
	 * Matched in getFormat against the GxtCompression codes; any other value, such as 0, falls
	 * through to the pixel-format checks.
	 */
	private int compressionType;
	private int rasterFormat;

	// Drops the 0x8000 bit from the raw format value.
	private int getRasterFormat()
	{
		int i = rasterFormat;
		// For example 0x8200 (33280) becomes 512, the RGB565 code; values up to 0x8000 skip the
		// subtraction.
		if (i > 0x8000)
			i -= 0x8000;
		// Exactly 0x8000 reaches here unchanged and is reported as 0, the LUM16 code.
		if (i == 32768)
			return 0;
		else
			return i;
	}

	@Override
	public int getPaletteSize()
	{
		// PAL8 formats report 1024, PAL4 formats 128, and every other format, UNKNOWN included, 0.
		if (getRasterFormat() != GxtTexture.GxtPixelFormat.PAL8_RGBA8888.getCode() && getRasterFormat() != GxtTexture.GxtPixelFormat.PAL8_RGB888.getCode())
		{
			if (getRasterFormat() != GxtTexture.GxtPixelFormat.PAL4_RGBA8888.getCode() && getRasterFormat() != GxtTexture.GxtPixelFormat.PAL4_RGB888.getCode())
			{
				return 0;
			} else
			{
				return 128;
			}
		}
		return 1024;
	}

	@Override
	public TextureFormat getFormat()
	{
		// The case labels repeat the GxtCompression codes rather than calling its fromCode, so a
		// new compression constant also needs a case here.
		switch (compressionType)
		{
			case 827611204:
				return TextureFormat.DXT1;
			case 844388420:
				return TextureFormat.DXT2;
			case 861165636:
				return TextureFormat.DXT3;
			case 877942852:
				return TextureFormat.DXT4;
			case 894720068:
				return TextureFormat.DXT5;
			default:
				break;
		}
		// A 16-bit RGB565 or ARGB1555 texture whose first level is half of getWidth() ×
		// getHeight() bytes is treated as DXT1. For example, 256 × 1 / 2 = 128, using integer
		// division.
		if (getRasterFormat() == GxtTexture.GxtPixelFormat.RGB565.getCode() || getRasterFormat() == GxtTexture.GxtPixelFormat.ARGB1555.getCode())
		{
			// get(0) is reached only when bitsPerPixel is 16 and needs a non-empty mipmap list, as
			// List.get throws IndexOutOfBoundsException on an empty one.
			if (bitsPerPixel == 16 && (getWidth() * getHeight()) / 2 == getMipmaps().get(0).getSize())
			{
				return TextureFormat.DXT1;
			}
		}
		// ABGR4444 at 16 bits per pixel whose first level holds exactly width × height bytes
		// counts as DXT3; 64 × 64 needs 4096 bytes.
		if (getRasterFormat() == GxtTexture.GxtPixelFormat.ABGR4444.getCode() && bitsPerPixel == 16)
		{
			if ((getWidth() * getHeight()) == getMipmaps().get(0).getSize())
			{
				return TextureFormat.DXT3;
			}
		}
		// Other codes, and unmatched ones as UNKNOWN, are converted by constant name, since
		// GxtPixelFormat does not override toString; TextureFormat needs a constant of that name.
		return TextureFormat.valueOf(GxtTexture.GxtPixelFormat.constants.fromCode(getRasterFormat()).toString());
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public static final Integer[] getKnownFlags()
	{
		return knownFlags;
	}

	public GxtTexture(Uri path, long archiveSize, int archiveOffset, int sectionSize, int sectionVersion, int structOffset, String name, String alphaName,
					  int rasterFormat, int compressionType, int width, int height, byte bitsPerPixel, byte levelCount, byte rasterType, byte compressionFlags,
					  int paletteOffset, List mipmaps)
	{
		super(path, archiveSize, archiveOffset, sectionSize, sectionVersion, structOffset, name, alphaName, width, height, paletteOffset, mipmaps);
		this.rasterFormat = rasterFormat;
		this.compressionType = compressionType;
		this.bitsPerPixel = bitsPerPixel;
		this.levelCount = levelCount;
		this.rasterType = rasterType;
		this.compressionFlags = compressionFlags;
	}

	// Bit 17 of the mask replaces the mipmap list with an empty one.
	public GxtTexture(Uri path, long archiveSize, int archiveOffset, int sectionSize, int sectionVersion, int structOffset, String name, String alphaName,
					  int rasterFormat, int compressionType, int width, int height, byte bitsPerPixel, byte levelCount, byte rasterType, byte compressionFlags,
					  int paletteOffset, List mipmaps, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker)
	{
		// All other arguments pass through unchanged; the marker is ignored.
		this(path, archiveSize, archiveOffset, sectionSize, sectionVersion, structOffset, name, alphaName, rasterFormat, compressionType, width, height,
				bitsPerPixel, levelCount, rasterType, compressionFlags, paletteOffset, (defaultsMask & 0x20000) != 0 ? new ArrayList() : mipmaps);
	}

	private static final Integer knownFlags[];

	/**
	 * Codes are compared after getRasterFormat has removed 0x8000.
	 */
	public static enum GxtPixelFormat
	{

		/**
		 * Returned by fromCode when no other code matches, and also for a raw code of -1.
		 */
		UNKNOWN(-1),
		LUM16(0),
		ARGB1555(256),
		RGB565(512),
		ABGR4444(768),
		LUM8(1024),
		BGRA8888(1280),
		BGR888(1536),
		RGB555(2560),
		RGBA8888(3840),
		PAL8_RGBA8888(9472),
		PAL8_RGB888(9728),
		PAL4_RGBA8888(17664),
		PAL4_RGB888(17920);

		private final int code;
		private static final kotlin.enums.EnumEntries lookup;
		public static final GxtTexture.GxtPixelFormat.GxtPixelFormatConstants constants;

		public final int getCode()
		{
			return code;
		}

		private GxtPixelFormat(int i)
		{
			code = i;
		}

		static
		{
			lookup = kotlin.enums.EnumEntriesKt.enumEntries(GxtPixelFormat.values());
			constants = new GxtTexture.GxtPixelFormat.GxtPixelFormatConstants(null);
		}

		public static final class GxtPixelFormatConstants
		{

			public final GxtTexture.GxtPixelFormat fromCode(int i)
			{
				GxtTexture.GxtPixelFormat aformats[];
				int j;
				int k;
				aformats = GxtTexture.GxtPixelFormat.values();
				j = aformats.length;
				k = 0;
				GxtTexture.GxtPixelFormat pixelformat;
				// pixelformat is reset to null before each bounds check, so running past the last
				// constant leaves it null and yields UNKNOWN; fromCode(512) stops at RGB565,
				// fromCode(1) returns UNKNOWN.
				do
				{
					pixelformat = null;
					if (k >= j)
					{
						break;
					}
					pixelformat = aformats[k];
					if (pixelformat.getCode() == i)
					{
						break;
					}
					k++;
				} while (true);
				if (pixelformat == null)
				{
					pixelformat = GxtTexture.GxtPixelFormat.UNKNOWN;
				}
				return pixelformat;
			}

			private GxtPixelFormatConstants()
			{
			}

			public GxtPixelFormatConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
			{
				this();
			}
		}
	}

	public static enum GxtCompression
	{

		UNKNOWN(-1),
		/**
		 * Same codes as the case labels in getFormat.
		 */
		DXT1(827611204),
		DXT2(844388420),
		DXT3(861165636),
		DXT4(877942852),
		DXT5(894720068);

		private final int code;
		private static final kotlin.enums.EnumEntries lookup;
		public static final GxtTexture.GxtCompression.GxtCompressionConstants constants;

		public final int getCode()
		{
			return code;
		}

		private GxtCompression(int i)
		{
			code = i;
		}

		static
		{
			lookup = kotlin.enums.EnumEntriesKt.enumEntries(GxtCompression.values());
			constants = new GxtTexture.GxtCompression.GxtCompressionConstants(null);
		}

		public static final class GxtCompressionConstants
		{

			public final GxtTexture.GxtCompression fromCode(int i)
			{
				GxtTexture.GxtCompression compressions[];
				int j;
				int k;
				compressions = GxtTexture.GxtCompression.values();
				j = compressions.length;
				k = 0;
				GxtTexture.GxtCompression gxtcompression;
				// Same first-match scan as GxtPixelFormatConstants.fromCode, with UNKNOWN for
				// unmatched codes.
				do
				{
					gxtcompression = null;
					if (k >= j)
					{
						break;
					}
					gxtcompression = compressions[k];
					if (gxtcompression.getCode() == i)
					{
						break;
					}
					k++;
				} while (true);
				if (gxtcompression == null)
				{
					gxtcompression = GxtTexture.GxtCompression.UNKNOWN;
				}
				return gxtcompression;
			}

			private GxtCompressionConstants()
			{
			}

			public GxtCompressionConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
			{
				this();
			}
		}
	}

	public static final class GxtTextureConstants
	{

		private GxtTextureConstants()
		{
		}

		public GxtTextureConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
		{
			this();
		}

		/**
		 * Forwards to the static getKnownFlags, so it returns the same array.
		 */
		public final Integer[] getKnownFlags()
		{
			return GxtTexture.getKnownFlags();
		}
	}

	public static final GxtTextureConstants constants;

	static
	{
		knownFlags = new Integer[] {134283263, 402915327, 268697599, 201523199, 800};
		constants = new GxtTextureConstants(null);
	}
}
