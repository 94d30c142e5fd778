/*
 * Lets a logged-in user pick a top-up amount of 10, 50 or 100 and pay through PayClient. After a
 * reported success it refreshes the balances from the server. choose updates the chosen amount in
 * mMoney together with the button highlight. The total label shows StringTools.User_SCORE plus
 * User_SCORE2, and the refresh overwrites these with the server's score, money and chongzhi values
 * before redrawing.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.billing.PayClient;

/** 充值 */
public class PayActivity extends Activity {
    private Context mContext;
    private TextView mTotal;
    private Button mPay1, mPay2, mPay3;
    /**
     * Starts at 10 to match the button that choose highlights in onCreate.
     */
    private String mMoney = "10";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("充值");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTotal = (TextView) findViewById(R.id.total);
        mPay1 = (Button) findViewById(R.id.pay1);
        mPay2 = (Button) findViewById(R.id.pay2);
        mPay3 = (Button) findViewById(R.id.pay3);
        mPay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose("10", mPay1);
            }
        });
        mPay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose("50", mPay2);
            }
        });
        mPay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose("100", mPay3);
            }
        });
        // Selects the first option at start, so the button colors agree with mMoney before any
        // tap.
        choose("10", mPay1);
        Button sure = (Button) findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A User_ID of 0 or below counts as not logged in, and payment is not started.
                if (StringTools.User_ID <= 0) {
                    AndroidTools.showShortText(mContext, "请先登录！");
                    return;
                }
                // The order id is the user id, an underscore, then a 12-digit yyMMddHHmmss
                // timestamp. For user 42 that is "42_" followed by 12 digits.
                String did = StringTools.User_ID + "_" + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                PayClient.pay(PayActivity.this, StringTools.User_ID, mMoney, did, new PayClient.Callback() {
                    @Override
                    public void onResult(boolean paid) {
                        // Only a paid result triggers a balance refresh. Otherwise no local value
                        // changes.
                        if (paid) {
                            getUserInfo();
                        } else {
                            AndroidTools.showLongText(mContext, "支付未完成，余额未变动");
                        }
                    }
                });
            }
        });
        init();
    }

    /**
     * The amount is stored as a string because it is passed to PayClient unchanged. The chosen
     * button gets a red background with white text, and the other two get white with dark text.
     */
    private void choose(String money, Button btn) {
        mMoney = money;
        for (Button b : new Button[]{mPay1, mPay2, mPay3}) {
            b.setBackgroundColor(Color.parseColor(b == btn ? "#D91D37" : "#ffffff"));
            b.setTextColor(Color.parseColor(b == btn ? "#ffffff" : "#272727"));
        }
    }

    private void init() {
        // Formats the sum with two decimals, so 12.5 plus 3 shows as 15.50.
        mTotal.setText("账户总额:" + new DecimalFormat("0.00").format(StringTools.User_SCORE + StringTools.User_SCORE2));
    }

    /**
     * Fetches the user record again from SERVICE_IP + SERVICE_LOGIN2 using the session fields. The
     * reply reaches mHandler as what 0, or what 1 with an error text.
     */
    private void getUserInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String s = jsonObject.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(s));
            builder.add("sign", AndroidTools.setMd5(s));
            HttpConnUtil.okHttpPost(StringTools.SERVICE_IP + StringTools.SERVICE_LOGIN2, builder, mHandler, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        JSONArray array = new JSONArray((String) msg.obj);
                        // Element 0 is the status. When its back is 0, element 1 is the user
                        // record.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            JSONObject user = array.optJSONObject(1);
                            // optDouble yields NaN for a missing key, and that NaN would then be
                            // stored and shown in the total.
                            StringTools.User_SCORE = user.optDouble("score");
                            StringTools.User_SCORE2 = user.optDouble("money");
                            StringTools.User_CHONGZHI = user.optDouble("chongzhi");
                            // init runs before the toast so the message contains the new total
                            // text.
                            init();
                            AndroidTools.showLongText(mContext, "充值成功，" + mTotal.getText());
                        } else {
                            AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
