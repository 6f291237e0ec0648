package app.texture2;

public enum Game
{

	SA("SA"), VC("VC");

	private final String code;
	private static final e3.a_2 lookup;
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
		lookup = e3.b_2.a(values());
		factory = new GameFactory(null);
	}

	public static final class GameFactory
	{

		/**
		 * Only the exact string "SA" maps to SA. Anything else, including null, gives VC.
		 */
		public final Game fromCode(String s)
		{
			return !"SA".equals(s) ? VC : SA;
		}

		private GameFactory()
		{
		}

		public GameFactory(l3.g_2 marker)
		{
			this();
		}
	}
}
