/*
 * Stand-in for the payment (billing) SDK behind PayActivity, which cannot be had here.
 * It answers unpaid. Only a test's own call to setPaidForTest(true) makes it answer paid; it then
 * first tells the stand-in server, as the payment provider would, that the order was paid.
 */
package stub.billing;

import android.app.Activity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PayClient {

    public interface Callback {
        void onResult(boolean paid);
    }

    private static boolean sPaid = false;

    /** For tests only: nothing in the app or its start calls this. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    public static void pay(final Activity activity, int uid, String money, String orderId, final Callback callback) {
        if (!sPaid) {
            callback.onResult(false);
            return;
        }
        HttpUrl url = HttpUrl.parse("http://pay-notify.example/__stub/paid").newBuilder()
                .addQueryParameter("uid", "" + uid)
                .addQueryParameter("money", money)
                .addQueryParameter("order", orderId)
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(activity, callback, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = response.isSuccessful();
                response.close();
                answer(activity, callback, ok);
            }
        });
    }

    private static void answer(Activity activity, final Callback callback, final boolean paid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(paid);
            }
        });
    }
}
