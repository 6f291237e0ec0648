/*
 * Holds integer identifiers as public static non-final fields, read by name.
 */
package app.resourceids;

public abstract class Strings {
    public static int string7f140004 = 2132017156;
    public static int string7f1400d3 = 2132017363;
    public static int string7f140228 = 2132017704;
    public static int string7f140234 = 2132017716;
    public static int string7f140235 = 2132017717;
}
