/*
 * Keeps a texture's raw header values on top of TXDTexture and derives its TextureFormat from the
 * compression code, or from the pixel-format code when compression is UNCOMPRESSED. The nested
 * enums map those codes to named constants by a first-match scan with an UNKNOWN fallback, and the
 * matched name is looked up in TextureFormat. knownFlags holds one fixed value reachable through
 * getKnownFlags and the constants holder.
 */
package app.texture2;

import android.net.Uri;

import java.util.List;

public final class PvrTexture extends TXDTexture
{

	/**
	 * No constructor assigns paletteSize, so it stays 0 and getPaletteSize returns 0.
	 */
	private int paletteSize;
	private short mipmapCount;
	private short pixelFormat;
	/**
	 * Zero, the UNCOMPRESSED code, switches getFormat to pixelFormat.
	 */
	private int compressionType;
	private int filterFlags;
	private List sizes;
	private static final Integer knownFlags[];

	@Override
    public int getPaletteSize()
	{
		return paletteSize;
	}

	@Override
    public TextureFormat getFormat()
	{
		// Any nonzero code decides the format: 33779 finds DXT5 and asks TextureFormat for DXT5,
		// while an unmatched nonzero code is looked up as UNKNOWN.
		if (compressionType != PvrTexture.PvrCompression.UNCOMPRESSED.getCode())
		{
			return TextureFormat.valueOf(PvrTexture.PvrCompression.constants.
					fromCode(compressionType).toString());
		} else
		{
			// pixelFormat is a signed short compared against the enum's negative short codes, so
			// -13312 gives RGB565.
			return TextureFormat.valueOf(PvrTexture.PvrPixelFormat.constants.
					fromCode(pixelFormat).toString());
		}
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public static final Integer[] getKnownFlags()
	{
		return knownFlags;
	}

	public PvrTexture(Uri path, long archiveSize, int archiveOffset, int sectionSize, int sectionVersion, int structOffset, String name, String alphaName,
					  short mipmapCount, short pixelFormat, int width, int height, int compressionType, int filterFlags, List sizes, List mipmaps)
	{
		// Passes 0 as the palette offset; the other header values stay in this object's fields.
		super(path, archiveSize, archiveOffset, sectionSize, sectionVersion, structOffset, name, alphaName, width, height, 0, mipmaps);
		
		this.mipmapCount = mipmapCount;
		this.pixelFormat = pixelFormat;
		this.compressionType = compressionType;
		this.filterFlags = filterFlags;
		this.sizes = sizes;
	}

	static
	{
		knownFlags = new Integer[] {268828671};
	}

	public static enum PvrPixelFormat
	{

		UNKNOWN((short)-1), ABGR4444((short)-13311), RGB565((short)-13312);

		private final short code;
		private static final kotlin.enums.EnumEntries lookup;
		public static final PvrTexture.PvrPixelFormat.PvrPixelFormatConstants constants;

		public final short getCode()
		{
			return code;
		}

		private PvrPixelFormat(short code)
		{
			this.code = code;
		}

		static
		{
			lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
			constants = new PvrTexture.PvrPixelFormat.PvrPixelFormatConstants(null);
		}

		public static final class PvrPixelFormatConstants
		{

			public final PvrTexture.PvrPixelFormat fromCode(short code)
			{
				PvrTexture.PvrPixelFormat formats[];
				int i;
				int j;
				formats = PvrTexture.PvrPixelFormat.values();
				i = formats.length;
				j = 0;
				PvrTexture.PvrPixelFormat pvrpixelformat;
				// The first constant whose code equals the argument ends the loop; running past
				// the end leaves the variable null, which becomes UNKNOWN.
				do
				{
					pvrpixelformat = null;
					if (j >= i)
					{
						break;
					}
					pvrpixelformat = formats[j];
					if (pvrpixelformat.getCode() == code)
					{
						break;
					}
					j++;
				} while (true);
				if (pvrpixelformat == null)
				{
					pvrpixelformat = PvrTexture.PvrPixelFormat.UNKNOWN;
				}
				return pvrpixelformat;
			}

			private PvrPixelFormatConstants()
			{
			}

			public PvrPixelFormatConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
			{
				this();
			}
		}
	}

	public static enum PvrCompression
	{

		/**
		 * getFormat never looks up code 0 here, because UNCOMPRESSED sends it to the pixel-format
		 * lookup.
		 */
		UNKNOWN(-1),
		UNCOMPRESSED(0),
		ATC_RGB(35986),
		ATC_RGBA_EXPLICIT(35987),
		ATC_RGBA_INTERPOLATED(34798),
		DXT1(33776),
		DXT5(33779),
		ETC1(36196),
		PVRTC2(35841),
		PVRTC4(35842);

		private final int code;
		private static final kotlin.enums.EnumEntries lookup;
		public static final PvrTexture.PvrCompression.PvrCompressionConstants constants;

		public final int getCode()
		{
			return code;
		}

		private PvrCompression(int i)
		{
			code = i;
		}

		static
		{
			lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
			constants = new PvrTexture.PvrCompression.PvrCompressionConstants(null);
		}

		public static final class PvrCompressionConstants
		{

			public final PvrTexture.PvrCompression fromCode(int i)
			{
				PvrTexture.PvrCompression compressions[];
				int j;
				int k;
				compressions = PvrTexture.PvrCompression.values();
				j = compressions.length;
				k = 0;
				PvrTexture.PvrCompression pvrcompression;
				// Same first-match scan as PvrPixelFormatConstants.fromCode.
				do
				{
					pvrcompression = null;
					if (k >= j)
					{
						break;
					}
					pvrcompression = compressions[k];
					if (pvrcompression.getCode() == i)
					{
						break;
					}
					k++;
				} while (true);
				if (pvrcompression == null)
				{
					pvrcompression = PvrTexture.PvrCompression.UNKNOWN;
				}
				return pvrcompression;
			}

			private PvrCompressionConstants()
			{
			}

			public PvrCompressionConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
			{
				this();
			}
		}
	}

	public static final class PvrTextureConstants
	{

		/**
		 * Forwards to the static getKnownFlags, so it returns the same array.
		 */
		public final Integer[] getKnownFlags()
		{
			return PvrTexture.getKnownFlags();
		}

		private PvrTextureConstants()
		{
		}

		public PvrTextureConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
		{
			this();
		}
	}

	public static final PvrTextureConstants constants;

	static
	{
		constants = new PvrTextureConstants(null);
	}
}
