/*
 * Holds a table of integer identifiers as public static fields that other code reads by name. No
 * field is final, so none is a compile-time constant inlined into callers. Each read fetches the
 * field's value when it runs, and any code can reassign it.
 */
package app.resourceids;

/**
 * Abstract and without instance members, so it is never instantiated and serves only to group the
 * static fields.
 */
public abstract class Attr {
    public static int attr7f04018c = 2130968972;
    public static int attr7f040225 = 2130969125;
    public static int attr7f040236 = 2130969142;
    public static int attr7f0402ce = 2130969294;
    public static int attr7f0402cf = 2130969295;
    public static int attr7f040376 = 2130969462;
    public static int attr7f04038d = 2130969485;
    public static int attr7f0403aa = 2130969514;
    public static int attr7f0403ac = 2130969516;
    public static int attr7f0403c8 = 2130969544;
    public static int attr7f0403cd = 2130969549;
    public static int attr7f0403fe = 2130969598;
    public static int attr7f040437 = 2130969655;
    public static int attr7f040488 = 2130969736;
    public static int attr7f0404c5 = 2130969797;
    public static int attr7f0404c6 = 2130969798;
    /**
     * Fields are not in value order: every value from here down is smaller than all the values
     * above. Code must not assume the fields are sorted or search them as if they were.
     */
    public static int attr7f040004 = 2130968580;
    public static int attr7f040005 = 2130968581;
    public static int attr7f040007 = 2130968583;
    public static int attr7f04000b = 2130968587;
    public static int attr7f04000c = 2130968588;
    public static int attr7f04001a = 2130968602;
    public static int attr7f04001e = 2130968606;
    public static int attr7f040021 = 2130968609;
    public static int attr7f040022 = 2130968610;
    public static int attr7f04002c = 2130968620;
    public static int attr7f04002d = 2130968621;
    public static int attr7f04002e = 2130968622;
    public static int attr7f040044 = 2130968644;
    public static int attr7f040090 = 2130968720;
    public static int attr7f0400ac = 2130968748;
    public static int attr7f0400b7 = 2130968759;
    public static int attr7f0400ee = 2130968814;
    public static int attr7f0400f0 = 2130968816;
    public static int attr7f0400f2 = 2130968818;
    public static int attr7f0400f3 = 2130968819;
    public static int attr7f0400f4 = 2130968820;
    public static int attr7f040108 = 2130968840;
    public static int attr7f040114 = 2130968852;
    public static int attr7f040168 = 2130968936;
    public static int attr7f040181 = 2130968961;
    public static int attr7f040184 = 2130968964;
}
