/*
 * Downloads an APK from a URL with OkHttp into the app cache, then opens the system installer. The
 * network work runs on OkHttp's worker thread, and every view update and the install call are
 * posted to a main-looper Handler. When the given view is a TextView, it also serves as a progress
 * label. It is disabled with a status text during the download, re-enabled on success, and
 * restored to its old text on any failure.
 */
package com.quavebex.dkb.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavebex.dkb.util.AndroidTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载新版本apk并安装
 */
public class checkVer {

    /**
     * 后台下载apk,view是TextView(如更新按钮)时在上面显示进度,下载完成后打开安装界面
     */
    public static void download(final Context context, View view, String url) {
        // Bound to the main looper so code reached from OkHttp's worker thread can change the
        // TextView and start an activity.
        final Handler handler = new Handler(Looper.getMainLooper());
        final TextView progressView = view instanceof TextView ? (TextView) view : null;
        // Kept so fail can put the label back exactly as it was before the download.
        final CharSequence oldText = progressView != null ? progressView.getText() : null;
        if (progressView != null) {
            progressView.setEnabled(false);
            progressView.setText("正在下载...");
        }
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache dir is the fallback.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Fixed file name, so each download overwrites the previous update.apk.
        final File file = new File(dir, "update.apk");

        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-success status is reported as, for example, "HTTP 404", and nothing is
                // written to the file.
                if (!response.isSuccessful()) {
                    response.close();
                    fail("HTTP " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                // contentLength is -1 when the server sends no length. The total > 0 check then
                // skips every percentage update, and the label stays at its starting text.
                long total = body.contentLength();
                long sum = 0;
                int lastProgress = -1;
                try {
                    InputStream in = body.byteStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        // Posts only when the whole percent changes, so there are at most about
                        // 101 posts. For example, sum 4096 of total 8192 gives 50. sum * 100 is
                        // computed as a long, so large files do not overflow before the division.
                        if (total > 0 && (int) (sum * 100 / total) != lastProgress) {
                            lastProgress = (int) (sum * 100 / total);
                            showProgress("正在下载 " + lastProgress + "%");
                        }
                    }
                    out.close();
                    response.close();
                } catch (IOException e) {
                    fail(e.toString());
                    return;
                }
                // The install step runs only after the whole body has been written and the stream
                // closed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            progressView.setText("下载完成");
                            progressView.setEnabled(true);
                        }
                        install(context, file);
                    }
                });
            }

            // Does nothing when no TextView was passed. Otherwise the text is set on the main
            // thread.
            private void showProgress(final String text) {
                if (progressView == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setText(text);
                    }
                });
            }

            // Shared by the network failure, HTTP error and write error paths. It restores the
            // label and shows a long toast with the error text.
            private void fail(final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            progressView.setText(oldText);
                            progressView.setEnabled(true);
                        }
                        AndroidTools.showLongText(context, "下载失败：" + error);
                    }
                });
            }
        });
    }

    /**
     * 打开系统安装界面
     */
    private static void install(Context context, File file) {
        // ACTION_VIEW with the APK MIME type opens the package installer. FLAG_ACTIVITY_NEW_TASK
        // is added because the context passed in need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
