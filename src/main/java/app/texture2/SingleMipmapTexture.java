package app.texture2;

import kotlin.collections.CollectionsKt;

import android.net.Uri;

/**
 * The texture always has exactly one mipmap level, built from mipOffset and mipLength.
 */
public final class SingleMipmapTexture extends TXDTexture
{

	private final TextureFormat format2;
	private final int paletteSize;

	/**
	 * The palette size comes from the paletteSize argument, because the base class is given zero.
	 */
	@Override
	public int getPaletteSize()
	{
		return paletteSize;
	}

	@Override
	public TextureFormat getFormat()
	{
		return format2;
	}

	public SingleMipmapTexture(Uri path, long archiveSize, int archiveOffset, String textureName, int pitchOrLinearSize, int extraFlags,
							   TextureFormat format, int bitDepth, int paletteSize, int mipOffset, int mipLength)
	{
		super(path, archiveSize, archiveOffset, 0, 0, archiveOffset, textureName, "", pitchOrLinearSize, extraFlags, bitDepth,
				CollectionsKt.listOf(new MipmapLevel[]{new MipmapLevel(mipOffset, mipLength, pitchOrLinearSize, extraFlags)}));
		this.format2 = format;
		this.paletteSize = paletteSize;
	}
}
