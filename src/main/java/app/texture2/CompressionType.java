package app.texture2;

/**
 * code holds each constant's string form.
 */
public enum CompressionType
{

    DXT("DXT"),
	ETC("ETC"),
	PVR("PVR");
    private final String code;
	private static final e3.a_2 lookup = e3.b_2.a(CompressionType.values());

	CompressionType(final String code)
	{
		this.code = code;
	}
}
