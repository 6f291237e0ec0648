/*
 * Describes a texture's location, size, game, cache kind and format together with its list of
 * mipmap levels, which getTotalSize sums and findMipmap searches by dimensions. All fields are
 * fixed at construction.
 */
package app.texture2;

import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class TextureDescriptor
{

	private final Uri path;
	private final int width;
	private final int height;
	private final int depth;
	private final Game game;
	private final CompressionType cacheType;
	private final TextureFormat format;
	private final int offset;
	private final int length;
	private final boolean compressed;
	private final int pitch;

	public final TextureFormat getFormat()
	{
		return format;
	}

	public final int getTotalSize()
	{
		// Adds getSize of every level; an empty mipmap list gives 0, and levels of 100 and 25
		// bytes give 125.
		int i = 0;

		for (Iterator iterator = mipmaps.iterator(); iterator.hasNext();)
		{
			MipmapLevel mipmaplevel = (MipmapLevel)iterator.next();
			i += mipmaplevel.getSize();
		}

		return i;
	}

	public final Game getGame()
	{
		return game;
	}

	public final int getLength()
	{
		return length;
	}

	/**
	 * Expected to hold MipmapLevel objects; both getTotalSize and findMipmap cast each element to
	 * that type.
	 */
	private final List mipmaps;

	public TextureDescriptor(Uri path, int width, int height, int depth, Game game, CompressionType cacheType, TextureFormat format, int offset,
							 int length, boolean compressed, int pitch, List mipmaps)
	{
		this.path = path;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.game = game;
		this.cacheType = cacheType;
		this.format = format;
		this.offset = offset;
		this.length = length;
		this.compressed = compressed;
		this.pitch = pitch;
		this.mipmaps = mipmaps;
	}

	public final MipmapLevel findMipmap(final int width, final int height)
	{
		// Scans levels in list order and returns the first with equal width and height; asking for
		// 64 × 32 when only 64 × 64 and 32 × 32 exist throws NoSuchElementException.
		for (MipmapLevel mipmap : (List<MipmapLevel>) mipmaps)
		{
			if (mipmap.getWidth() == width && mipmap.getHeight() == height)
			{
				return mipmap;
			}
		}
		throw new NoSuchElementException("Collection contains no element matching the predicate.");
	}

	public final Uri getPath()
	{
		return path;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final boolean isCompressed()
	{
		return compressed;
	}

	public final int getOffset()
	{
		return offset;
	}
}
