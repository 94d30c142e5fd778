// Stand-in for the mini-program runtime (a host program that cannot be had): the engine DCUniMPSDK
// drives. It binds the runtime's service (DCUniMPService), opens the mini-program screen
// (DCUniMPActivity, or the activity given) and keeps the running app id and the host's callbacks;
// what the screen reports arrives through the service in onCallBack. Apps are released (unzipped
// from a .wgt) under files/unimp/<appid>; a manifest.json there holds {"version":{"name","code"}}.
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.ICallBack;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UniMPSDKDelegate {
    private Context context;
    private DCSDKInitConfig config;
    private boolean bound;
    private String runningAppId;
    private DCUniMPSDK.IUniMPOnCloseCallBack closeCallBack;
    private DCUniMPSDK.IOnUniMPEventCallBack eventCallBack;
    private DCUniMPSDK.IMenuButtonClickCallBack menuButtonClickCallBack;

    void initialize(Context context, DCSDKInitConfig config, ServiceConnection connection,
                    DCUniMPSDK.IDCUNIMPPreInitCallback callback) {
        this.context = context.getApplicationContext();
        this.config = config;
        bound = this.context.bindService(new Intent(this.context, DCUniMPService.class), connection,
                Context.BIND_AUTO_CREATE);
        // No connection will come, so the result is reported here.
        if (!bound && callback != null) {
            callback.onInitFinished(false);
        }
    }

    DCSDKInitConfig getInitConfig() {
        return config;
    }

    boolean isInitialized(DCUniMPSDK sdk) {
        return sdk.getServer() != null;
    }

    void release(ServiceConnection connection) {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid) {
        open(c, appid, null, null, null);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, JSONObject arguments) {
        open(c, appid, null, null, arguments);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, Class activity, JSONObject arguments) {
        open(c, appid, activity, null, arguments);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, Class activity) {
        open(c, appid, activity, null, null);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, String path) {
        open(c, appid, null, path, null);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, Class activity, String path) {
        open(c, appid, activity, path, null);
    }

    void startApp(Context c, DCUniMPSDK sdk, String appid, Class activity, String path, JSONObject arguments) {
        open(c, appid, activity, path, arguments);
    }

    private void open(Context c, String appid, Class activity, String path, JSONObject arguments) {
        Intent intent = new Intent(c, activity != null ? activity : DCUniMPActivity.class)
                .putExtra("appid", appid).putExtra("path", path);
        if (arguments != null) {
            intent.putExtra("arguments", arguments.toString());
        }
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(intent);
        runningAppId = appid;
    }

    String getRunningAppId(DCUniMPSDK sdk) {
        return runningAppId;
    }

    String getCurrentPageUrl(DCUniMPSDK sdk) {
        return DCUniMPActivity.current == null ? null : DCUniMPActivity.current.path;
    }

    boolean closeApp(DCUniMPSDK sdk) {
        if (DCUniMPActivity.current == null) {
            return false;
        }
        DCUniMPActivity.current.finish();
        return true;
    }

    boolean sendUniMPEvent(DCUniMPSDK sdk, String name, Object data) {
        if (DCUniMPActivity.current == null) {
            return false;
        }
        DCUniMPActivity.current.receive(name, data);
        return true;
    }

    void invokeJSCallback(DCUniMPSDK sdk, String appid, String callbackId, Object data, boolean keepAlive) {
        DCUniMPActivity screen = DCUniMPActivity.current;
        if (screen != null && TextUtils.equals(appid, screen.appId)) {
            screen.answer(callbackId, data, keepAlive);
        }
    }

    void setUniMPOnCloseCallBack(DCUniMPSDK.IUniMPOnCloseCallBack callBack) {
        closeCallBack = callBack;
    }

    void setOnUniMPEventCallBack(DCUniMPSDK.IOnUniMPEventCallBack callBack) {
        eventCallBack = callBack;
    }

    void setDefMenuButtonClickCallBack(DCUniMPSDK.IMenuButtonClickCallBack callBack) {
        menuButtonClickCallBack = callBack;
    }

    /** What the mini-program screen reports, through the service. */
    void onCallBack(String name, Bundle args) {
        String appid = args.getString("appid");
        if ("onClose".equals(name)) {
            if (TextUtils.equals(appid, runningAppId)) {
                runningAppId = null;
            }
            if (closeCallBack != null) {
                closeCallBack.onClose(appid);
            }
        } else if ("onMenuButtonClick".equals(name)) {
            if (menuButtonClickCallBack != null) {
                menuButtonClickCallBack.onClick(args.getString("id"), args.getString("path"));
            }
        } else if (eventCallBack != null) {
            eventCallBack.onUniMPEventReceive(args.getString("event"), args.getString("data"),
                    new DCUniMPJSCallback(appid, args.getString("callbackId")));
        }
    }

    String getAppBasePath(Context c) {
        return new File(c.getFilesDir(), "unimp").getPath();
    }

    boolean isExistsApp(String appId) {
        return context != null && new File(getAppBasePath(context), appId).isDirectory();
    }

    JSONObject getAppVersionInfo(DCUniMPSDK sdk, String appId) {
        if (!isExistsApp(appId)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(new File(getAppBasePath(context), appId + "/manifest.json"))) {
            copy(in, out);
            return new JSONObject(out.toString("UTF-8")).optJSONObject("version");
        } catch (Exception e) {
            return null;
        }
    }

    /** Unzips the .wgt at path into the app's folder. */
    void releaseWgtToRunPath(DCUniMPSDK sdk, String appId, String path, ICallBack callBack) {
        File dir = new File(getAppBasePath(context), appId);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zip, out);
                    }
                }
            }
            callBack.onCallBack(1, null);
        } catch (IOException e) {
            callBack.onCallBack(-1, e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
