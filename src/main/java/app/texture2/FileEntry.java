/*
 * Immutable holder for an entry's Uri, game, name, cache compression kind, offset and size; every
 * field is set once by the constructor and only read back through getters.
 */
package app.texture2;

import android.net.Uri;

public final class FileEntry
{

	private final Uri path;
	private final Game game;
	private final String name;
	private final CompressionType cacheType;
	private final int offset;
	private final int size;

	public final CompressionType getCacheType()
	{
		return cacheType;
	}

	public final Game getGame()
	{
		return game;
	}

	public final String getName()
	{
		return name;
	}

	public final int getOffset()
	{
		return offset;
	}

	public final Uri getPath()
	{
		return path;
	}

	public final int getSize()
	{
		return size;
	}

	public FileEntry(Uri uri, Game game, String str, CompressionType compressiontype, int i, int j)
	{
		super();
		path = uri;
		this.game = game;
		name = str;
		cacheType = compressiontype;
		// i becomes offset and j becomes size.
		offset = i;
		size = j;
	}
}
