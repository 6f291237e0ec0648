/*
 * Holds integer identifiers as public static fields in ascending value order. They are not final,
 * so each read fetches the field at run time instead of using an inlined constant.
 */
package app.resourceids;

/**
 * Abstract with no instance members, so it only groups the fields.
 */
public abstract class Drawable {
    public static int drawable7f070016 = 2131165206;
    public static int drawable7f070017 = 2131165207;
    public static int drawable7f070029 = 2131165225;
    public static int drawable7f07002a = 2131165226;
    public static int drawable7f070036 = 2131165238;
    public static int drawable7f070037 = 2131165239;
    public static int drawable7f07003b = 2131165243;
    public static int drawable7f07003c = 2131165244;
    public static int drawable7f07003d = 2131165245;
    public static int drawable7f0702ce = 2131165902;
    public static int drawable7f0702cf = 2131165903;
    public static int drawable7f0702d1 = 2131165905;
    public static int drawable7f0702d2 = 2131165906;
}
