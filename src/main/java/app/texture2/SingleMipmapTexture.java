/*
 * A one-level texture whose format and palette size come straight from the caller.
 */
package app.texture2;

import kotlin.collections.CollectionsKt;

import android.net.Uri;

public final class SingleMipmapTexture extends TXDTexture
{

	private final TextureFormat format;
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
		return format;
	}

	public SingleMipmapTexture(Uri path, long archiveSize, int archiveOffset, String textureName, int width, int height,
							   TextureFormat format, int paletteOffset, int paletteSize, int mipOffset, int mipLength)
	{
		// Section size and version are 0, archiveOffset doubles as the struct offset, the alpha
		// name is empty, and the only level is built from mipOffset, mipLength and the full width
		// and height.
		super(path, archiveSize, archiveOffset, 0, 0, archiveOffset, textureName, "", width, height, paletteOffset,
				CollectionsKt.listOf(new MipmapLevel[]{new MipmapLevel(mipOffset, mipLength, width, height)}));
		this.format = format;
		this.paletteSize = paletteSize;
	}
}
