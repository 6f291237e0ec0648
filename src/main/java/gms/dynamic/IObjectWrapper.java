/*
 * Declares the binder interface for a wrapped object together with its Stub base, which registers
 * the interface descriptor; asInterface turns a raw IBinder into an IObjectWrapper and returns
 * null for null input.
 */
package gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    public static abstract class Stub extends binder.BaseStub implements IObjectWrapper {
        public Stub() {
            // This descriptor must equal the one asInterface queries and the one Proxy2 passes to
            // its base class.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation when the binder lives in this process, otherwise a proxy.
        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterfaceQueryLocalInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) iInterfaceQueryLocalInterface;
            }
            return new Proxy2(iBinder);
        }
    }
}
