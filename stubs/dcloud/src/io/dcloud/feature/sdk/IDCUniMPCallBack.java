// Stand-in for the mini-program runtime (a host program that cannot be had): the binder interface
// the runtime calls back into the host with (AIDL-style, hand-written, same process only).
package io.dcloud.feature.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDCUniMPCallBack extends IInterface {
    void callBack(String name, Bundle args) throws RemoteException;

    abstract class Stub extends Binder implements IDCUniMPCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
