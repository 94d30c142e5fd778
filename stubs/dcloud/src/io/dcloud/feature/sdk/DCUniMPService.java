// Stand-in for the mini-program runtime (a host program that cannot be had): the runtime's service.
// initialize binds it; it keeps the default menu button and the host's callback, through which the
// mini-program screen (DCUniMPActivity, same process) reports to the host.
package io.dcloud.feature.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class DCUniMPService extends Service {
    static String menuButton;
    private static IDCUniMPCallBack host;

    private final IDCUniMPServer.Stub server = new IDCUniMPServer.Stub() {
        @Override
        public void initConfig(String defMenuButton) {
            menuButton = defMenuButton;
        }

        @Override
        public void registerCallBack(IDCUniMPCallBack callBack) {
            host = callBack;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return server;
    }

    @Override
    public void onDestroy() {
        menuButton = null;
        host = null;
        super.onDestroy();
    }

    /** Reports to the bound host, if any. */
    static void toHost(String name, Bundle args) {
        if (host == null) {
            return;
        }
        try {
            host.callBack(name, args);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
