/*
 * Two game constants; Game.fromCode forwards to the one shared GameFactory built in the static
 * block.
 */
package app.texture2;

public enum Game
{

	SA("SA"), VC("VC");

	private final String code;
	private static final kotlin.enums.EnumEntries lookup;
	public static final GameFactory factory;

	private Game(String str)
	{
		code = str;
	}

	public static final Game fromCode(String s)
	{
		return factory.fromCode(s);
	}

	static
	{
		lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
		factory = new GameFactory(null);
	}

	public static final class GameFactory
	{

		public final Game fromCode(String s)
		{
			// Only the exact string "SA" gives SA; "VC", null and any other text all give VC.
			return !"SA".equals(s) ? VC : SA;
		}

		private GameFactory()
		{
		}

		public GameFactory(kotlin.jvm.internal.DefaultConstructorMarker marker)
		{
			this();
		}
	}
}
