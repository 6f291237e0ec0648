package com.ixrorix.txdw.engine;

import android.content.Context;

public final class A_2 {

    public static final A_2 INSTANCE = new A_2();

    /**
     * Private constructor; INSTANCE is the only instance.
     */
    private A_2() { }

    static {
        // Loads the native TXDTool library when A_2 is first initialized; every native method
        // below needs it, and a missing library fails with UnsatisfiedLinkError at that point.
        System.loadLibrary("TXDTool");
    }

    public final native int e(String str, Context context);

    public final native long c(byte[] bArr, String str, Context context);

    public final native byte[] cf(byte[] bArr, int i, int i2, int i3, int i4, int i5, int i6, String str, int i7, Context context);

    public final native byte[] cr(byte[] bArr, int i, int i2, int i3, boolean z, String str, int i4, Context context);

    public final native byte[] cs(byte[] bArr, int i, int i2, int i3, String str, int i4, Context context);

    public final native byte[] dc(byte[] bArr, byte[] bArr2, int i, int i2, int i3, String str, int i4, Context context);

    public final native byte[] df(byte[] bArr, int i, int i2, boolean z, boolean z2, String str, int i3, Context context);

    public final native byte[] dr(byte[] bArr, int i, int i2, String str, int i3, Context context);

    public final native byte[] ds(byte[] bArr, int i, int i2, int i3, String str, int i4, Context context);

    public final native byte[] t(byte[] bArr, String str, Context context);
}
