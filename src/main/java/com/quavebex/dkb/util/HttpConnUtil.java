/*
 * Runs OkHttp GET and POST requests asynchronously on one shared client and reports each result to
 * the caller's Handler as a Message: the body string under okWhat, or the exception text under
 * failWhat. The callbacks run on an OkHttp thread, and sending the message moves handling to the
 * Handler's thread, so UI work belongs there. Callers pick distinct what values.
 */
package com.quavebex.dkb.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步网络请求,结果通过Handler返回:
 * 成功 what=okWhat, obj=返回内容; 失败 what=failWhat, obj=错误信息
 */
public class HttpConnUtil {

    /**
     * One client serves every request, so connections are pooled across calls.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    public static void okHttpGet(String url, Handler handler, int failWhat, int okWhat) {
        Request request = new Request.Builder().url(url).build();
        mClient.newCall(request).enqueue(new HttpCallback(handler, failWhat, okWhat));
    }

    public static void okHttpPost(String url, FormBody.Builder builder, Handler handler, int failWhat, int okWhat) {
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        mClient.newCall(request).enqueue(new HttpCallback(handler, failWhat, okWhat));
    }

    private static class HttpCallback implements Callback {
        private Handler mHandler;
        private int mFailWhat, mOkWhat;

        HttpCallback(Handler handler, int failWhat, int okWhat) {
            mHandler = handler;
            mFailWhat = failWhat;
            mOkWhat = okWhat;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Message msg = Message.obtain();
            msg.what = mFailWhat;
            // The exception's toString carries its class name and message, which the activities
            // show as a toast.
            msg.obj = e.toString();
            mHandler.sendMessage(msg);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Message msg = Message.obtain();
            msg.what = mOkWhat;
            // Any HTTP status counts as success here, so a 500 error page is delivered under
            // okWhat and handlers must cope with a body that is not JSON; string() reads the whole
            // body and closes it.
            msg.obj = response.body().string();
            mHandler.sendMessage(msg);
        }
    }
}
