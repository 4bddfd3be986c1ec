/*
 * Binder interface identified by the IObjectWrapper descriptor string. asInterface returns null
 * for a null binder. If the binder's local interface implements ObjectWrapper, it returns that
 * object; otherwise it wraps the binder in ObjectWrapperProxy.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    abstract class Stub extends V0.b_2 implements ObjectWrapper {

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder binder) {
            if(binder == null)
                return null;
            else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");

                if(localInterface instanceof ObjectWrapper)
                    return (ObjectWrapper) localInterface;
                else
                    return new ObjectWrapperProxy(binder);
            }
        }
    }
}
