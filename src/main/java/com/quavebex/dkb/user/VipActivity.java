/*
 * Shows the VIP introduction page in a WebView and lets a logged-in user buy VIP through
 * VIP_ADD_URL. request sends the common signed and encrypted fields and uses the caller's what as
 * the success code. mHandler then handles what 0 as the purchase result, 1 as a network failure
 * and 2 as the refreshed user profile. After a successful purchase the handler sets User_VIP to 1
 * at once and then asks for a profile refresh, whose reply overwrites score, money and vip with
 * the server's values.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** VIP介绍页 + 开通VIP(余额支付) */
public class VipActivity extends Activity {
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vip);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("VIP会员");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webview = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, links open inside this WebView and are not handed to an
        // outside browser.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(StringTools.VIP_URL);
        Button sure = (Button) findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A User_ID of zero or below means no login: the login screen opens above this
                // page and no request is sent.
                if (StringTools.User_ID <= 0) {
                    AndroidTools.showShortText(mContext, "当前没有登陆，请登录！");
                    startActivity(new Intent(mContext, LoginActivity.class));
                    return;
                }
                request(StringTools.VIP_ADD_URL, 0);
            }
        });
    }

    /** what 0: 开通VIP; what 2: 刷新用户信息 */
    private void request(String url, final int what) {
        // failWhat is always 1, so both the purchase and the refresh share the same failure toast.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            // Same timestamp rule as elsewhere: seconds since the epoch minus StringTools.DELAY.
            jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String s = jsonObject.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(s));
            builder.add("sign", AndroidTools.setMd5(s));
            HttpConnUtil.okHttpPost(url, builder, mHandler, 1, what);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // No progress dialog is used here, so every case only shows toasts or updates fields.
            switch (msg.what) {
                case 0:
                    try {
                        JSONArray array = new JSONArray((String) msg.obj);
                        AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            // The flag is set locally before the refresh, so the VIP state holds
                            // even if the refresh fails.
                            StringTools.User_VIP = 1;
                            // The refresh URL is built from SERVICE_IP plus SERVICE_LOGIN2, and
                            // its reply comes back as what 2.
                            request(StringTools.SERVICE_IP + StringTools.SERVICE_LOGIN2, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 2:
                    try {
                        JSONArray array = new JSONArray((String) msg.obj);
                        // The user object is the second array element and is read only when back
                        // is 0.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            JSONObject user = array.optJSONObject(1);
                            // optDouble gives NaN when a key is missing, and that NaN would be
                            // stored as is.
                            StringTools.User_SCORE = user.optDouble("score");
                            StringTools.User_SCORE2 = user.optDouble("money");
                            StringTools.User_VIP = user.optInt("vip");
                        }
                    } catch (Exception e) {
                        // Refresh errors are only printed, with no toast, because the purchase
                        // message has already been shown.
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
