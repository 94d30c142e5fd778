/*
 * Writes a message at info level to the Android log under the given tag.
 */
package com.quavebex.dkb.util;

import android.util.Log;

/**
 * 日志
 */
public class MyLog {

    public static void showLog(String tag, String msg) {
        Log.i(tag, msg);
    }
}
