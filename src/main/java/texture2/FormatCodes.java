package texture2;

/**
 * Three integer format codes, 1 to 3.
 */
public abstract class FormatCodes {

    public static int FORMAT_ONE = 1;
    public static int FORMAT_TWO = 2;
    public static int FORMAT_THREE = 3;

}
