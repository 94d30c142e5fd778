/*
 * An ImageView that downloads a bitmap on an OkHttp thread and posts it to the main thread through
 * a Handler on the main looper. mUrl records the latest request, and a finished download is shown
 * only if its url still equals mUrl. This means a slow earlier download in a recycled list row
 * cannot replace the newer image. The client and the handler are static and shared by all
 * instances.
 */
package com.quavebex.dkb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 可以加载网络图片的ImageView
 */
public class MyImageView extends ImageView {

    private static final OkHttpClient mClient = new OkHttpClient();
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUrl; //最后一次设置的地址,列表复用时只显示它的图片

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 子线程下载图片,主线程显示;地址为空或无效时不变
     */
    public void setImageURL(final String url) {
        // HttpUrl.parse returns null for malformed or non-HTTP URLs; in that case mUrl is left
        // unchanged and the current image stays.
        if (url == null || HttpUrl.parse(url) == null) {
            return;
        }
        mUrl = url;
        Request request = new Request.Builder().url(url).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // decodeStream returns null when the bytes are not an image; close releases the
                // connection before the result is checked.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the main thread, where mUrl is set: if a row is reused
                        // for B while A is loading, A's bitmap arrives, A is not B, and it is
                        // skipped.
                        if (url.equals(mUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
