/*
 * Wraps a binder with no local ObjectWrapper; Stub.asInterface creates it using the same
 * descriptor string.
 */
package app.dynamic;

import android.os.IBinder;

public final class ObjectWrapperProxy extends V0.a_2 implements ObjectWrapper {

    ObjectWrapperProxy(IBinder proxy) {
        super(proxy, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
