// Stand-in for the WeChat SDK (a sign-in service that cannot be had here): only the members the app calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Whether the WeChat app is installed on this device. */
    boolean isWXAppInstalled();

    /** Hands a sign-in request to the WeChat app; false when it cannot. */
    boolean sendReq(SendAuth.Req req);
}
