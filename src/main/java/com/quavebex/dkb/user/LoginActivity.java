/*
 * Runs a sign-in screen that uses a phone number and an SMS code. The send-code button calls
 * sendSMS and the login button calls startLogin. Each one posts an encrypted, signed JSON form
 * with OkHttp. The OkHttp callbacks run off the main thread and forward the body or error text to
 * mHandler as message 0 (login reply), 1 (network failure) or 2 (SMS reply). On a successful
 * login, mHandler copies the user record into static StringTools fields and the "user"
 * preferences, then closes the screen; mCheck and mPhoneString are the state shared between
 * clicks, callbacks and mHandler.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.util.TimeCountUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Set to this activity in onCreate, so it refers to the most recently created login screen.
     */
    public static LoginActivity instance;
    private Context mContext;
    private EditText mPhone, mCode;
    private Button mSendCode, mLogin;
    private ImageView mBack;
    private TextView mQQ, mXieyi;
    private CheckBox mCheckBox;
    /**
     * True while an SMS request is in flight; the send-code click ignores taps while it is set,
     * and both sendSMS callbacks clear it.
     */
    private boolean mCheck = false;
    /**
     * Phone number of the last login attempt, recorded by startLogin so that mHandler can store it
     * once the reply succeeds.
     */
    private String mPhoneString;
    private ProgressDialog mDialog;

    /**
     * Created during construction on the main thread, so the no-argument constructor ties it to
     * the main looper and handleMessage may touch views; any showing progress dialog is closed
     * first, whatever the message type.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    try {
                        // The reply is a JSON array: element 0 carries back and msg, element 1 the
                        // user record. A back of 0 means success; a non-array body or a missing
                        // element 1 throws and falls through to the generic error toast.
                        String data = (String) msg.obj;
                        JSONArray array = new JSONArray(data);
                        int back = array.optJSONObject(0).optInt("back");
                        if (0 == back) {
                            StringTools.TOKEN = array.optJSONObject(1).optString("token");
                            StringTools.SID = array.optJSONObject(1).optString("sid");
                            StringTools.User_ID = array.optJSONObject(1).optInt("id");
                            StringTools.USER_PHONE = mPhoneString;
                            StringTools.User_SCORE = array.optJSONObject(1).optDouble("score");
                            StringTools.User_OPENID = array.optJSONObject(1).optString("openid");
                            StringTools.User_EXPANDID = array.optJSONObject(1).optInt("expand");
                            StringTools.User_VIP = array.optJSONObject(1).optInt("vip");
                            StringTools.User_STAR = array.optJSONObject(1).optInt("star");
                            StringTools.User_SCORE2 = array.optJSONObject(1).optDouble("money");
                            StringTools.User_COUNT = array.optJSONObject(1).optInt("count");
                            StringTools.User_REWARD = array.optJSONObject(1).optDouble("reward");
                            StringTools.User_CHONGZHI = array.optJSONObject(1).optDouble("chongzhi");
                            StringTools.User_TIKUAN = array.optJSONObject(1).optDouble("tikuan");
                            StringTools.User_NICKNAME = array.optJSONObject(1).optString("nickname");
                            StringTools.User_TOUXIANG = array.optJSONObject(1).optString("touxiang");
                            StringTools.User_NAME = array.optJSONObject(1).optString("name");
                            StringTools.User_IDCARD = array.optJSONObject(1).optString("idcard");
                            // Only phone, uid, sid and token are written to the "user"
                            // preferences; the other fields live only in the StringTools statics
                            // for this process.
                            AndroidTools.setSharedPreferences(mContext, "user",
                                    "phone", mPhoneString);
                            AndroidTools.setSharedPreferencesInt(mContext,
                                    "user", "uid", StringTools.User_ID);
                            AndroidTools.setSharedPreferences(mContext, "user",
                                    "sid", StringTools.SID);
                            AndroidTools.setSharedPreferences(mContext, "user",
                                    "token", StringTools.TOKEN);
                            AndroidTools.showLongText(mContext, "登陆成功！");
                            LoginActivity.this.finish();
                        } else {
                            String msgg = array.optJSONObject(0).optString(
                                    "msg", "");
                            AndroidTools.showLongText(mContext, msgg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    AndroidTools.showLongText(mContext, "网络连接失败："
                            + (String) msg.obj);
                    break;
                case 2:
                    try {
                        String data = (String) msg.obj;
                        // Any body containing OK counts as success and starts a 60000 ms countdown
                        // on mSendCode that ticks every 1000 ms; the return skips
                        // super.handleMessage, whose default body is empty.
                        if (data.contains("OK")) {
                            new TimeCountUtil(LoginActivity.this, 60000L, 1000L,
                                    mSendCode).start();
                            AndroidTools.showLongText(mContext, "验证码发送成功，请查收");
                            return;
                        } else {
                            JSONArray array = new JSONArray(data);
                            int back = array.optJSONObject(0).optInt("back");
                            // A back of 0 without OK in the body shows nothing; only nonzero codes
                            // surface the server's msg.
                            if (0 != back) {
                                String ms = array.optJSONObject(0).optString(
                                        "msg", "");
                                AndroidTools.showLongText(mContext, ms);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "验证码发送失败,请稍后重试");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("登陆");
        instance = this;
        initViews();
    }

    private void initViews() {
        mPhone = (EditText) findViewById(R.id.phone);
        mCode = (EditText) findViewById(R.id.code);

        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
        mXieyi = (TextView) findViewById(R.id.tv_xieyi);
        mXieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, WebActivity.class);
                i.putExtra("url", "https://www.app-server.example/zq/ys.html");
                i.putExtra("title", "用户协议");
                startActivity(i);
            }
        });
        mCheckBox = (CheckBox) findViewById(R.id.cb_xieyi);
        mQQ = (TextView) findViewById(R.id.tv_code);
        mQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckBox.isChecked()) {
                    AndroidTools.showLongText(mContext, "请先勾选同意用户协议,不同意用户协议无法使用客服功能");
                } else {
                    if (AndroidTools.isQQClientAvailable(mContext)) {
                        final String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin="
                                + getString(R.string.qq)
                                + "&version=1&src_type=web&web_src=oicqzone.com";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(qqUrl));
                        startActivity(intent);
                    } else {
                        AndroidTools.showLongText(mContext, "请先安装QQ客户端");
                    }
                }
            }
        });
        mSendCode = (Button) findViewById(R.id.send_code);
        mSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the first SMS request is still pending only shows a short
                // toast.
                if (mCheck) {
                    AndroidTools.showShortText(mContext, "喝口茶，休息下再点击");
                    return;
                }
                String phone = mPhone.getText().toString().trim();
                // Only the trimmed length is checked, so any 11 characters pass; mCheck is set
                // before the request so that repeated taps are dropped.
                if (11 == phone.length()) {
                    mCheck = true;
                    sendSMS(phone);
                } else {
                    AndroidTools.showLongText(mContext, "请输入11位手机号码！");
                }
            }
        });
        mLogin = (Button) findViewById(R.id.signup);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckBox.isChecked()) {
                    AndroidTools.showLongText(mContext, "请先勾选同意用户协议,不同意用户协议无法注册");
                } else {
                    String phone = mPhone.getText().toString().trim();
                    if (11 == phone.length()) {
                        String code = mCode.getText().toString().trim();
                        // Login needs the box checked, an 11-character phone and a 4-character
                        // code; mHandler closes the cancelable dialog when any reply or failure
                        // arrives.
                        if (4 == code.length()) {
                            mDialog = ProgressDialog.show(mContext, null, "正在登陆，请稍后..");
                            mDialog.setCancelable(true);
                            startLogin(phone, code, AndroidTools.getVersionCode(mContext));
                        } else {
                            AndroidTools.showLongText(mContext, "请输入4位验证码！");
                        }
                    } else {
                        AndroidTools.showLongText(mContext, "请输入11位手机号码！");
                    }
                }
            }
        });
    }

    /**
     * Builds {phone, type 0, time in Unix seconds} and sends its CryptAES encryption as json and
     * AndroidTools.setMd5 of the same plaintext as sign; results reach mHandler as what 2 or 1,
     * and an exception while building is only logged.
     */
    public void sendSMS(String phone) {
        try {
            FormBody.Builder builder = new FormBody.Builder();
            JSONObject okhttpjson = new JSONObject();
            okhttpjson.put("phone", phone);
            okhttpjson.put("type", 0);
            okhttpjson.put("time", System.currentTimeMillis() / 1000);
            String jsonString = okhttpjson.toString();
            builder.add("json", CryptAES.AES_Encrypt(jsonString));
            builder.add("sign", AndroidTools.setMd5(jsonString));
            String url = "https://www.app-server.example/zq/a4_sendsms.php";
            // http请求
            OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp worker thread; clearing mCheck here allows another send,
                    // and all UI work is handed to mHandler.
                    mCheck = false;
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    mCheck = false;
                    // string() reads the whole body; the HTTP status is not inspected, so any
                    // response body goes to case 2.
                    String data = response.body().string();
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same form scheme as sendSMS, but the time is offset by StringTools.DELAY and the
     * JSON also carries the code and the app version code; replies arrive as what 0 or 1.
     */
    private void startLogin(String account, String code, int version) {
        try {
            JSONObject json = new JSONObject();
            json.put("phone", account);
            json.put("code", code);
            json.put("version", version);
            json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String jsonString = json.toString();
            // 添加请求参数
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(jsonString));
            builder.add("sign", AndroidTools.setMd5(jsonString));
            String url = "https://www.app-server.example/zq/a4_login.php";
            // http请求
            OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            Call call = client.newCall(request);
            // Recorded before enqueue so the value is in place before any callback can post to
            // mHandler.
            mPhoneString = account;
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String data = response.body().string();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // init has an empty body, so resuming adds nothing beyond the superclass.
        init();
    }

    private void init() {
    }
}
