package texture2;

/**
 * Which of a cache's three .dat files (dxt, etc, pvr) to act on.
 */
public abstract class FormatCodes {

    public static int DXT = 1;
    public static int ETC = 2;
    public static int PVR = 3;

}
