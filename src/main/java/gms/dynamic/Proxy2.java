/*
 * Proxy for an IObjectWrapper reached through a binder, bound to the same descriptor string Stub
 * uses.
 */
package gms.dynamic;

import android.os.IBinder;

public final class Proxy2 extends binder.BaseProxy implements IObjectWrapper {
    Proxy2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
