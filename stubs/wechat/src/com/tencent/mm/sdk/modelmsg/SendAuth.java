// Stand-in for the WeChat SDK (a sign-in service that cannot be had here): only the members the app calls.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {
    /** A sign-in request. */
    public static class Req {
        public String scope;
        public String state;
    }
}
