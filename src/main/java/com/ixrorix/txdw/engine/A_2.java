/*
 * Holds the single shared instance through which the app calls native functions in the TXDTool
 * library. The static initializer loads the library when the class is first initialized, before
 * any of these methods can run.
 */
package com.ixrorix.txdw.engine;

import android.content.Context;

public final class A_2 {

    public static final A_2 INSTANCE = new A_2();

    /**
     * Private, so INSTANCE is the only way to reach the methods.
     */
    private A_2() { }

    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("TXDTool");
    }

    public final native int e(String str, Context context);

    public final native long c(byte[] rgba, String key, Context context);

    public final native byte[] cf(byte[] rgba, int width, int height, int x0, int x1, int y0, int y1, String key, int outLength, Context context);

    public final native byte[] cr(byte[] rgba, int width, int height, int level, boolean dither, String key, int outLength, Context context);

    public final native byte[] cs(byte[] rgba, int width, int height, int flags, String key, int outLength, Context context);

    public final native byte[] dc(byte[] data, byte[] out, int width, int height, int format, String key, int outLength, Context context);

    public final native byte[] df(byte[] data, int width, int height, boolean twoBit, boolean unused, String key, int outLength, Context context);

    public final native byte[] dr(byte[] data, int width, int height, String key, int outLength, Context context);

    public final native byte[] ds(byte[] data, int width, int height, int type, String key, int outLength, Context context);

    public final native byte[] t(byte[] name, String key, Context context);
}
