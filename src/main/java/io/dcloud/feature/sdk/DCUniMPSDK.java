package io.dcloud.feature.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import io.dcloud.common.DHInterface.ICallBack;

import org.json.JSONObject;

/**
 * unimp sdk对外发布类
 */
public class DCUniMPSDK {
    protected static String splashViewClassKey = "unimp_splash_view_class";
    /**
     * There is a single shared instance, and the delegate is static. Every public method checks
     * the delegate, because recovery() sets it to null.
     */
    private static DCUniMPSDK instance;
    private static UniMPSDKDelegate delegate;
    private IDCUniMPServer server;
    private IDCUNIMPPreInitCallback preInitCallback;
    /**
     * Reports the result of initialize. The callback fires at most once and is cleared after it
     * reports.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If recovery() ran before the connection arrived, getInitConfig throws on the null
            // delegate. The catch below then reports false.
            try {
                bindServer(service, delegate.getInitConfig().getDefaultMenuButton());
                if (preInitCallback != null) {
                    preInitCallback.onInitFinished(true);
                    preInitCallback = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in bindServer or getInitConfig is reported as false, not thrown.
                if (preInitCallback != null) {
                    preInitCallback.onInitFinished(false);
                    preInitCallback = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the server handle is dropped. The init callback is not told.
            resetServer();
        }
    };
    /**
     * Forwards every event from the remote server to the current delegate.
     */
    private IDCUniMPCallBack serverCallBack = new IDCUniMPCallBack.Stub() {
        @Override
        public void callBack(String name, Bundle args) throws RemoteException {
            delegate.onCallBack(name, args);
        }
    };

    public interface IUniMPOnCloseCallBack {
        void onClose(String appId);
    }

    public interface IOnUniMPEventCallBack {
        void onUniMPEventReceive(String name, Object result, DCUniMPJSCallback callback);
    }

    public interface IMenuButtonClickCallBack {
        void onClick(String id, String pagePath);
    }

    /**
     * 初始化结果回调类
     */
    public interface IDCUNIMPPreInitCallback {
        void onInitFinished(boolean result);
    }

    /**
     * 获取单例类
     */
    public static DCUniMPSDK getInstance() {
        // The delegate is created together with the first instance. recovery() does not clear
        // the instance, so the delegate stays null after it until initialize is called again. Till
        // then, every method returns null or false, or startApp throws.
        if (instance == null) {
            instance = new DCUniMPSDK();
            delegate = new UniMPSDKDelegate();
        }
        return instance;
    }

    void resetServer() {
        this.server = null;
    }

    IDCUniMPServer getServer() {
        return server;
    }

    /**
     * 关闭当前正在运行的应用
     *
     * @return 是否执行了关闭
     */
    public boolean closeCurrentApp() {
        if (delegate != null) {
            return delegate.closeApp(instance);
        }
        return false;
    }

    public String getAppBasePath(Context context) {
        if (delegate != null) {
            return delegate.getAppBasePath(context);
        }
        return null;
    }

    public JSONObject getAppVersionInfo(String appId) {
        if (delegate != null) {
            return delegate.getAppVersionInfo(this, appId);
        }
        return null;
    }

    /**
     * 获取当前应用正在显示的页面的 url
     */
    public String getCurrentPageUrl() {
        if (delegate != null) {
            return delegate.getCurrentPageUrl(this);
        }
        return null;
    }

    /**
     * 获取运行中的 appid
     */
    public String getRuningAppid() {
        if (delegate != null) {
            return delegate.getRunningAppId(instance);
        }
        return null;
    }

    /**
     * SDK 初始化
     *
     * @param context 上下文
     * @param config  初始化配置
     */
    public void initialize(Context context, DCSDKInitConfig config, IDCUNIMPPreInitCallback callback) {
        if (delegate == null) {
            // recovery() released the last one: initializing again starts a new delegate
            delegate = new UniMPSDKDelegate();
        }
        // The callback is stored before the delegate starts the connection, so the connection
        // handler can report to it.
        preInitCallback = callback;
        delegate.initialize(context, config, serviceConnection, callback);
    }

    /**
     * 检查 UniMP 应用是否存在
     */
    public boolean isExistsApp(String appId) {
        if (delegate != null) {
            return delegate.isExistsApp(appId);
        }
        return false;
    }

    /**
     * SDK 是否进行过初始化
     */
    public boolean isInitialize() {
        if (delegate != null) {
            return delegate.isInitialized(this);
        }
        return false;
    }

    /**
     * 释放 SDK 及服务连接
     */
    public void recovery() {
        if (delegate != null) {
            // Releases with the same connection object that initialize passed in.
            delegate.release(serviceConnection);
            delegate = null;
        }
        // The server is cleared even when the delegate was already null.
        resetServer();
    }

    public void releaseWgtToRunPathFromePath(String appId, String path,
                                             final ICallBack callBack) {
        if (delegate != null) {
            delegate.releaseWgtToRunPath(this, appId, path, callBack);
        }
    }

    /**
     * 发送 UniMP 事件
     *
     * @param name   事件名称
     * @param result 事件参数
     */
    public boolean sendUniMPEvent(String name, Object result) throws Exception {
        if (delegate != null) {
            return delegate.sendUniMPEvent(instance, name, result);
        }
        return false;
    }

    /**
     * 设置默认页面胶囊按钮点击回调接口
     */
    public void setDefMenuButtonClickCallBack(IMenuButtonClickCallBack menuButtonClickCallBack) {
        if (delegate != null) {
            delegate.setDefMenuButtonClickCallBack(menuButtonClickCallBack);
        }
    }

    /**
     * 设置事件回调接口
     */
    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack onUniMPEventCallBack) {
        if (delegate != null) {
            delegate.setOnUniMPEventCallBack(onUniMPEventCallBack);
        }
    }

    /**
     * 设置 UniMP 应用关闭监听
     *
     * @param onUniMPCloseCallBack 关闭监听回调
     */
    public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack onUniMPCloseCallBack) {
        if (delegate != null) {
            delegate.setUniMPOnCloseCallBack(onUniMPCloseCallBack);
        }
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     */
    public void startApp(Context context, String appid) throws Exception {
        // Unlike the query methods, which return null or false, every startApp overload throws
        // when the SDK is not initialized.
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid);
    }

    /**
     * Called from onServiceConnected. A RemoteException here propagates there and becomes a false
     * init result.
     */
    void bindServer(IBinder service, String defMenuButton) throws RemoteException {
        server = IDCUniMPServer.Stub.asInterface(service);
        // The default menu button is configured before the callback is registered, so server
        // events can only arrive after configuration.
        server.initConfig(defMenuButton);
        server.registerCallBack(serverCallBack);
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param arguments             应用启动时的启动参数
     */
    public void startApp(Context context, String appid, JSONObject arguments) throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, arguments);
    }

    /**
     * persistent true keeps the JS callback usable after this call, and false consumes it. This
     * method is the path DCUniMPJSCallback uses.
     */
    void invokeJSCallback(String appid, String callbackId, Object arguments, boolean persistent) {
        if (delegate != null) {
            delegate.invokeJSCallback(this, appid, callbackId, arguments, persistent);
        }
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param activity              打开UniMP应用所在的 Activity 页面
     * @param arguments             应用启动时的启动参数
     */
    public void startApp(Context context, String appid, Class activity, JSONObject arguments) throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, activity, arguments);
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param activityName          要打开的页面 activity
     */
    public void startApp(Context context, String appid, Class activityName) throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, activityName);
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param uni                   统跳地址
     */
    public void startApp(Context context, String appid, String uni) throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, uni);
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param uni                   统跳地址
     * @param activityName          要打开的页面 activity
     */
    public void startApp(Context context, String appid, Class activityName, String uni) throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, activityName, uni);
    }

    /**
     * 打开 UniMP 应用
     *
     * @param appid                 应用 appid
     * @param uni                   统跳地址
     * @param activityName          要打开的页面 activity
     * @param arguments             应用启动时的启动参数
     */
    public void startApp(Context context, String appid, Class activityName, String uni, JSONObject arguments)
            throws Exception {
        if (delegate == null) {
            throw new Exception("Not initialized");
        }
        delegate.startApp(context, this, appid, activityName, uni, arguments);
    }


}
