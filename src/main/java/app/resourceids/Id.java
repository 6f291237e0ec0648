/*
 * Holds a table of integer identifiers as public static fields that other code reads by name. The
 * fields are not final, so a reassignment anywhere is seen by every later reader, and no value is
 * fixed at compile time.
 */
package app.resourceids;

/**
 * Abstract and without instance members, so it is never instantiated and acts only as a namespace.
 */
public abstract class Id {
    public static int id7f0a0263 = 2131362403;
    public static int id7f0a0264 = 2131362404;
    public static int id7f0a0265 = 2131362405;
    public static int id7f0a0266 = 2131362406;
    public static int id7f0a0274 = 2131362420;
    public static int id7f0a027f = 2131362431;
    public static int id7f0a028c = 2131362444;
    public static int id7f0a0290 = 2131362448;
    public static int id7f0a02a5 = 2131362469;
    public static int id7f0a02a6 = 2131362470;
    public static int id7f0a02c9 = 2131362505;
    public static int id7f0a02ca = 2131362506;
    public static int id7f0a0304 = 2131362564;
    public static int id7f0a0305 = 2131362565;
    public static int id7f0a0306 = 2131362566;
    public static int id7f0a030b = 2131362571;
    /**
     * Fields are not kept in value order: every value from here on is smaller than each value
     * above. Lookups must go by field name, never by assuming a sorted sequence.
     */
    public static int id7f0a0049 = 2131361865;
    public static int id7f0a004a = 2131361866;
    public static int id7f0a004b = 2131361867;
    public static int id7f0a004e = 2131361870;
    public static int id7f0a004f = 2131361871;
    public static int id7f0a0051 = 2131361873;
    public static int id7f0a0055 = 2131361877;
    public static int id7f0a0057 = 2131361879;
    public static int id7f0a0058 = 2131361880;
    public static int id7f0a006c = 2131361900;
    public static int id7f0a008c = 2131361932;
    public static int id7f0a00b1 = 2131361969;
    public static int id7f0a00b2 = 2131361970;
    public static int id7f0a00ca = 2131361994;
    public static int id7f0a00cb = 2131361995;
    public static int id7f0a00d2 = 2131362002;
    public static int id7f0a0103 = 2131362051;
    public static int id7f0a0146 = 2131362118;
    public static int id7f0a01c4 = 2131362244;
    public static int id7f0a0223 = 2131362339;
    public static int id7f0a0259 = 2131362393;
    public static int id7f0a025a = 2131362394;
    public static int id7f0a025b = 2131362395;
    public static int id7f0a0260 = 2131362400;
    public static int id7f0a0261 = 2131362401;
    public static int id7f0a0262 = 2131362402;
}
