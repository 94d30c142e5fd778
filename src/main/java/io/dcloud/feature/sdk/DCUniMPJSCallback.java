/*
 * Carries an app id and a callback id as a Parcelable, so the pair can pass between Android
 * components and later send a result back through the DCUniMPSDK singleton. Both invoke methods
 * forward the stored ids to invokeJSCallback and differ only in the keep-alive flag. While the SDK
 * has no delegate, that call does nothing.
 */
package io.dcloud.feature.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DCUniMPJSCallback implements Parcelable {
    private String appId;
    private String callbackId;

    public DCUniMPJSCallback(String appId, String callbackId) {
        this.appId = appId;
        this.callbackId = callbackId;
    }

    /**
     * 执行回调方法，执行后无法再回调
     */
    public void invoke(Object arguments) {
        DCUniMPSDK.getInstance().invokeJSCallback(appId, callbackId, arguments, false);
    }

    /**
     * 执行回调方法，执行后可以再次回调
     */
    public void invokeAndKeepAlive(Object arguments) {
        DCUniMPSDK.getInstance().invokeJSCallback(appId, callbackId, arguments, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(callbackId);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Swapping either order would
     * exchange appId and callbackId.
     */
    protected DCUniMPJSCallback(Parcel in) {
        appId = in.readString();
        callbackId = in.readString();
    }

    public static final Parcelable.Creator<DCUniMPJSCallback> CREATOR = new Parcelable.Creator<DCUniMPJSCallback>() {
        @Override
        public DCUniMPJSCallback createFromParcel(Parcel source) {
            return new DCUniMPJSCallback(source);
        }

        @Override
        public DCUniMPJSCallback[] newArray(int size) {
            return new DCUniMPJSCallback[size];
        }
    };
}
