// Stand-in for the mini-program runtime (a host program that cannot be had): the binder interface
// of the runtime's service (AIDL-style, hand-written). No proxy: the stand-in service runs in the
// host's process, so asInterface returns the local object (null for any other binder).
package io.dcloud.feature.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDCUniMPServer extends IInterface {
    void initConfig(String defMenuButton) throws RemoteException;

    void registerCallBack(IDCUniMPCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements IDCUniMPServer {
        private static final String DESCRIPTOR = "io.dcloud.feature.sdk.IDCUniMPServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDCUniMPServer asInterface(IBinder obj) {
            return obj == null ? null : (IDCUniMPServer) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
