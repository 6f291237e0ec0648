/*
 * Three cache compression kinds, each holding a string code that matches its constant name.
 */
package app.texture2;

public enum CompressionType
{

    DXT("DXT"),
	ETC("ETC"),
	PVR("PVR");
    private final String code;
	private static final kotlin.enums.EnumEntries lookup = kotlin.enums.EnumEntriesKt.enumEntries(CompressionType.values());

	CompressionType(final String code)
	{
		this.code = code;
	}
}
