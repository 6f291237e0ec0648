/*
 * Holds an archive's name, declared texture count, mobile flag and texture list, and exposes the
 * list both directly and as an array of resolved names.
 */
package app.texture2;

import kotlin.collections.CollectionsKt;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class TextureArchive
{

	public final boolean isMobile()
	{
		return mobile;
	}

	public final String getName()
	{
		return name;
	}

	public final String[] getTextureNames()
	{
		// Builds a new array on each call, one name per texture in list order, from resolveName;
		// the list size sets the initial capacity, with 10 used only when the list is not a
		// Collection.
		List<TXDTexture> list = textures;
		Collection result = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			TXDTexture txdtexture = (TXDTexture)iterator.next();
			result.add(txdtexture.resolveName());
		}
		Object[] array = result.toArray(new String[0]);
		return (String[])array;
	}

	public final List<TXDTexture> getTextures()
	{
		return textures;
	}

	public final int getTextureCount()
	{
		return textureCount;
	}

	private Uri path;
	private String name;
	/**
	 * Set from the constructor argument, not computed from textures, so it can differ from
	 * getTextures().size().
	 */
	private int textureCount;
	private boolean mobile;
	private List textures;

	public TextureArchive(Uri path, String name, int textureCount, boolean mobile, List textures)
	{
		super();
		this.path = path;
		this.name = name;
		this.textureCount = textureCount;
		this.mobile = mobile;
		this.textures = textures;
	}

	public static final class TextureArchiveConstants
	{

		private TextureArchiveConstants()
		{
		}

		public TextureArchiveConstants(kotlin.jvm.internal.DefaultConstructorMarker marker)
		{
			this();
		}

	}

	public static final TextureArchiveConstants constants = new TextureArchiveConstants(null);
}
