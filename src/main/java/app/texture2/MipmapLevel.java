/*
 * Immutable value: all four numbers are fixed in the constructor and never change afterwards.
 */
package app.texture2;

/**
 * One mipmap level of a texture: its data's byte range (offset, size) and its dimensions.
 */
public final class MipmapLevel
{

	private final int offset;
	private final int size;
	private final int width;
	private final int height;

	public MipmapLevel(int offset, int size, int width, int height)
	{
		this.offset = offset;
		this.size = size;
		this.width = width;
		this.height = height;
	}

	public final int getOffset()
	{
		return offset;
	}

	/**
	 * A length in bytes, so the level ends at offset + size; for example offset 128 and size 512
	 * cover bytes 128 to 639.
	 */
	public final int getSize()
	{
		return size;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}
}
