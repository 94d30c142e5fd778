/*
 * Shows the signed-in user's account page and keeps it in step with the server. Each onResume
 * first fills the views from cached values in StringTools through init. It then starts background
 * OkHttp requests for linked payout accounts, the review flag, fresh user info and, for VIP users,
 * the VIP end date. Each callback turns its reply into a Message with a code from 0 to 4 for
 * mHandler. The handler parses the reply on the main thread, updates the views, and for user info
 * writes the StringTools fields back and calls init again. The click handlers read the same cached
 * fields to choose between a detail dialog and a setup screen.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends Activity
{
    /**
     * Set in onCreate to this activity; the click listeners and the handler use it for toasts,
     * dialogs and new intents.
     */
    private Context mContext;
    RelativeLayout mVip;
    TextView mPhone;
    TextView mUid;
    TextView mTotal;
    TextView mTotal2;
    ImageView mImgVip;
    Button mPay;

    /**
     * Labels showing the ID-card, bank, Alipay and WeChat link state; init and handler case 0
     * write them.
     */
    TextView idCardStatus, bankStatus, alipayStatus, wechatBoundStatus,
            wechatOpenidStatus;
    TextView rewardText, countText;
    TextView reward, count;
    TextView vipButtonText, vipExpiryText;
    /**
     * Filled by getBankList's callback with the last Alipay or bank entry it sees; they start as
     * empty strings, so until a reply arrives the bank and Alipay rows open the add screen.
     */
    private String mBankAccount = "", mBankType = "", mAlipay = "";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title request is made before setContentView, because window features must be set
        // before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_detail);
        mContext = this;

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("我的账户");

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ImageView menu = (ImageView) findViewById(R.id.menu);
        menu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, TikuanDetailActivity.class);
                startActivity(intent);
            }
        });

        reward = (TextView) findViewById(R.id.reward);
        count = (TextView) findViewById(R.id.count);

        mPay = (Button) findViewById(R.id.pay);
        mPay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, PayActivity.class);
                startActivity(intent);
            }
        });

        mVip = (RelativeLayout) findViewById(R.id.vip);
        mVip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                AndroidTools.setVip(mContext);
            }
        });

        Button cash = (Button) findViewById(R.id.cash);
        cash.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // A stored ID-card number of at least 15 characters counts as verified, and every
                // gated action on this page uses the same test; without it the user gets a toast
                // and is sent to UserDetail2Activity.
                if ( StringTools.User_IDCARD != null && StringTools.User_IDCARD.length() >=15 )
                {
                    Intent intent = new Intent(mContext,BankListActivity.class);
                    startActivity(intent);
                }
                else
                {
                    AndroidTools.showShortText(mContext,"您未实名认证，请先实名认证");
                    Intent intent = new Intent(mContext,UserDetail2Activity.class);
                    startActivity(intent);
                }
            }
        });

        idCardStatus = (TextView) findViewById(R.id.t1);
        bankStatus = (TextView) findViewById(R.id.t2);
        alipayStatus = (TextView) findViewById(R.id.t3);
        wechatBoundStatus = (TextView) findViewById(R.id.t4);
        wechatOpenidStatus = (TextView) findViewById(R.id.t5);
        rewardText = (TextView) findViewById(R.id.t6);
        countText = (TextView) findViewById(R.id.t7);
        vipButtonText = (TextView)findViewById(R.id.tt6);
        vipExpiryText = (TextView)findViewById(R.id.n6);
        mImgVip = (ImageView) findViewById(R.id.img_vip);

        mUid = (TextView) findViewById(R.id.uid);
        mPhone = (TextView) findViewById(R.id.phone);
        mTotal = (TextView) findViewById(R.id.total);
        mTotal2 = (TextView)findViewById(R.id.total2);

        RelativeLayout name = (RelativeLayout) findViewById(R.id.name);
        name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if ( StringTools.User_IDCARD != null && StringTools.User_IDCARD.length() >=15 )
                {
                    AndroidTools.setDialog2(mContext, StringTools.User_NAME+"\n"+StringTools.User_IDCARD);
                }
                else
                {
                    AndroidTools.showShortText(mContext,"您未实名认证，请先实名认证");
                    Intent intent = new Intent(mContext,UserDetail2Activity.class);
                    startActivity(intent);
                }
            }
        });

        RelativeLayout wechat = (RelativeLayout) findViewById(R.id.weixin);
        wechat.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Any non-empty openid counts as linked; then only the stored nickname is shown,
                // and no new WeChat login is started.
                if ( StringTools.User_OPENID != null && StringTools.User_OPENID.length() >=1 )
                {
                    AndroidTools.setDialog2(mContext, "绑定微信：\n"+StringTools.User_NICKNAME);
                }
                else
                {
                    IWXAPI wxapi = WXAPIFactory.createWXAPI(mContext,
                            "YOUR_WECHAT_APP_ID", true);
                    wxapi.registerApp("YOUR_WECHAT_APP_ID");
                    if (!wxapi.isWXAppInstalled())
                    {
                        AndroidTools.showShortText(mContext, "手机未安装微信");
                    }
                    else
                    {
                        // StringTools.WEIXIN_TYPE is set to 0 before the auth request is sent, so
                        // the shared field holds 0 while the request is in flight.
                        StringTools.WEIXIN_TYPE = 0;
                        final SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        wxapi.sendReq(req);
                    }
                }
            }
        });

        RelativeLayout bank = (RelativeLayout) findViewById(R.id.bank);
        bank.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if ( StringTools.User_IDCARD != null && StringTools.User_IDCARD.length() >=15 )
                {
                    // With a bank account already loaded, its type and account name are shown;
                    // otherwise AddBankActivity opens with type 2, while the Alipay row below uses
                    // type 0.
                    if ( mBankAccount != null && mBankAccount.length() >=1 )
                    {
                        AndroidTools.setDialog2(mContext, mBankType+"\n"+mBankAccount);
                    }
                    else
                    {
                        Intent intent = new Intent(mContext, AddBankActivity.class);
                        intent.putExtra("type", 2);
                        startActivity(intent);
                    }
                }
                else
                {
                    AndroidTools.showShortText(mContext,"您未实名认证，请先实名认证");
                    Intent intent = new Intent(mContext,UserDetail2Activity.class);
                    startActivity(intent);
                }
            }
        });

        RelativeLayout alipay = (RelativeLayout) findViewById(R.id.alipay);
        alipay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if ( StringTools.User_IDCARD != null && StringTools.User_IDCARD.length() >=15 )
                {
                    if ( mAlipay != null && mAlipay.length() >= 1 )
                    {
                        AndroidTools.setDialog2(mContext, mAlipay);
                    }
                    else
                    {
                        Intent intent = new Intent(mContext, AddBankActivity.class);
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    }
                }
                else
                {
                    AndroidTools.showShortText(mContext,"您未实名认证，请先实名认证");
                    Intent intent = new Intent(mContext,UserDetail2Activity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs on every return to the page, so the data refreshes after PayActivity, AddBankActivity
     * or the verification screen closes.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Requests are sent only for a user ID above 0. The VIP end date is fetched only when the
        // cached User_VIP is 1 at this moment. init always runs, before any reply arrives, so the
        // page first shows cached values and is redrawn when case 3 of the handler calls init
        // again.
        if ( StringTools.User_ID > 0 )
        {
            getBankList();
            checkReview();
            startLogin2();
            if (StringTools.User_VIP == 1 )
            {
                getVipStatus();
            }
        }
        init();
    }

    /**
     * Posts a signed request for the VIP end time and sends the body to the handler as message 4,
     * or message 1 if the call fails. The request setup is the same as in startLogin2 and
     * getBankList.
     */
    private void getVipStatus()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            // The time field is the current Unix time in seconds minus StringTools.DELAY, computed
            // again for each request.
            jsonObject.put("time", (System.currentTimeMillis() / 1000)
                    - StringTools.DELAY);
            String s = jsonObject.toString();
            OkHttpClient okHttpClient = AndroidTools.getUnsafeOkHttpClient();
            FormBody.Builder builder = new FormBody.Builder();
            // Both form values come from the same plain JSON string s: json holds its AES_Encrypt
            // result and sign holds its setMd5 result. Any change to the JSON must be made before
            // both calls.
            builder.add("json", CryptAES.AES_Encrypt(s));
            builder.add("sign", AndroidTools.setMd5(s));
            Request request = new Request.Builder()
                    .url("https://www.app.example/zq/v2_vip_endtime.php").post(builder.build()).build();

            Call call = okHttpClient.newCall(request);
            // enqueue runs the callbacks on an OkHttp worker thread, so they do not touch views
            // and only pass work to mHandler.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call c, IOException e)
                {
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                    return;
                }

                @Override
                public void onResponse(Call c, Response response)
                        throws IOException
                {
                    Message message = new Message();
                    message.what = 4;
                    // The body is read here on the worker thread because a response body can be
                    // read only once; case 4 then parses the string on the main thread.
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every field from the cached StringTools values only and makes no network calls; it
     * is safe to call again after case 3 refreshes those values.
     */
    public void init()
    {
        if ( StringTools.User_IDCARD != null && StringTools.User_IDCARD.length() >=15 )
        {
            idCardStatus.setText(" 已认证");
        }
        else
        {
            idCardStatus.setText("未认证");
        }

        if ( StringTools.User_OPENID != null && StringTools.User_OPENID.length() >=1 )
        {
            wechatOpenidStatus.setText("已绑定");
        }
        else
        {
            wechatOpenidStatus.setText("未绑定");
        }

        // The string concatenation turns the numeric fields into text; passing an int straight to
        // setText would be read as a resource ID.
        rewardText.setText("" + StringTools.User_REWARD);
        countText.setText("" + StringTools.User_COUNT);

        // Money values use two fixed decimals, for example 12.5 becomes 12.50 and 3 becomes 3.00.
        DecimalFormat df = new DecimalFormat("0.00");
        reward.setText("" + df.format(StringTools.User_SCORE));
        count.setText("" + df.format(StringTools.User_SCORE2));
        mUid.setText("" + StringTools.User_ID);
        String showPhone = StringTools.USER_PHONE;
        // Numbers of 7 or more characters keep the first three and everything from index 7, with
        // the four middle characters masked. For example, 12345678901 becomes 123****8901. Shorter
        // values are shown as they are.
        if (showPhone.length() >= 7)
        {
            showPhone = showPhone.substring(0, 3) + "****" + showPhone.substring(7);
        }
        mPhone.setText(showPhone);
        // The total is the sum of User_SCORE and User_SCORE2, the same two values shown separately
        // in reward and count, formatted with two decimals.
        mTotal.setText(""
                + df.format(StringTools.User_SCORE + StringTools.User_SCORE2));
        mTotal2.setText("" + df.format(StringTools.User_TIKUAN));
        // User_VIP equal to 1 selects the renew label and the vip2 icon; any other value selects
        // the recharge label and vip1.
        if (StringTools.User_VIP == 1)
        {
            vipButtonText.setText("续费");
            mImgVip.setImageResource(R.drawable.vip2);
        }
        else
        {
            vipButtonText.setText("充值");
            mImgVip.setImageResource(R.drawable.vip1);
        }
    }

    /**
     * Fetches the current user info and sends it to the handler as message 3, which overwrites the
     * cached StringTools fields and redraws the page.
     */
    private void startLogin2()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            jsonObject.put("time", System.currentTimeMillis() / 1000
                    - StringTools.DELAY);

            String s = jsonObject.toString();

            OkHttpClient okHttpClient = AndroidTools.getUnsafeOkHttpClient();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(s));
            builder.add("sign", AndroidTools.setMd5(s));
            Request request = new Request.Builder()
                    .url("https://www.app.example/zq/getuserinfo.php").post(builder.build()).build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e)
                {
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                    return;
                }

                @Override
                public void onResponse(Call c, Response response)
                        throws IOException
                {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a static JSON file with a plain GET and no signature; message 2 decides from it
     * whether the pay button is shown.
     */
    public void checkReview()
    {
        try
        {
            OkHttpClient okHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.app.example/zq/json/reviewAndroid.json").build();
            Call call = okHttpClient.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e)
                {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                    return;
                }

                @Override
                public void onResponse(Call c, Response response)
                        throws IOException
                {
                    Message message = new Message();
                    // Code 2 routes this body to the review-flag branch of the handler.
                    message.what = 2;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests the first page of linked accounts, up to 10 entries from offset 0, and counts them
     * by type. This is the only method that fills mBankAccount, mBankType and mAlipay.
     */
    private void getBankList()
    {
        try
        {

            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            jsonObject.put("limit", 10);
            jsonObject.put("start", 0);
            jsonObject.put("time", System.currentTimeMillis() / 1000
                    - StringTools.DELAY);

            String s = jsonObject.toString();

            formEncodingBuilder.add("json", CryptAES.AES_Encrypt(s));
            formEncodingBuilder.add("sign", AndroidTools.setMd5(s));

            OkHttpClient okHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.app.example/zq/a4_bank_detail.php").post(formEncodingBuilder.build())
                    .build();

            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e)
                {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                    return;
                }

                @Override
                public void onResponse(Call c, Response response)
                        throws IOException
                {
                    // The counters are declared outside the try so the finally block can report
                    // them even when parsing stops partway.
                    int bankCount = 0, alipayCount = 0, wechatCount = 0;
                    try
                    {
                        String s = response.body().string();
                        JSONArray jsonArray = new JSONArray(s);
                        // Element 0 is skipped, and entries are read from index 1 onward; if the
                        // array has one element or fewer, all counts stay 0.
                        for (int i = 1; i < jsonArray.length(); i++)
                        {
                            JSONObject result = jsonArray.optJSONObject(i);
                            String type = result.getString("type");
                            // Types are matched by substring in the order Alipay, bank, WeChat; a
                            // type that matches none is not counted. If several entries share a
                            // kind, later ones overwrite the stored name, so the last one wins.
                            if (type.contains("支付宝"))
                            {
                                mAlipay = result.optString("name");
                                alipayCount++;
                            }
                            else if (type.contains("银行"))
                            {
                                // These fields are written on the OkHttp thread; the click
                                // listeners read them later on the main thread.
                                mBankAccount = result.optString("name");
                                mBankType = type;
                                bankCount++;
                            }
                            else if (type.contains("微信"))
                            {
                                wechatCount++;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The finally block always sends message 0, even after a parse error, with
                        // the counts reached so far joined by commas, for example 2,1,0.
                        Message message = new Message();
                        message.what = 0;
                        message.obj = bankCount + "," + alipayCount + ","
                                + wechatCount;
                        mHandler.sendMessage(message);
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity, the
     * main thread. That is why view updates from network replies go through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Handler codes: 0 carries the account counts, 1 an error text for a toast, 2 the
                // review JSON, 3 user info and 4 the VIP end time.
                case 0:
                    String s = (String) msg.obj;
                    // The string always has three comma-separated integers from getBankList, for
                    // example 2,1,0 parses to bankCount 2, alipayCount 1 and wechatCount 0.
                    String[] parts = s.split(",");
                    int bankCount = Integer.parseInt(parts[0]);
                    int alipayCount = Integer.parseInt(parts[1]);
                    int wechatCount = Integer.parseInt(parts[2]);

                    // A label is only ever set to bound here; a count of 0 leaves the label's
                    // existing text unchanged.
                    if ( bankCount > 0 )
                    {
                        bankStatus.setText("已绑定");
                    }
                    if ( alipayCount > 0 )
                    {
                        alipayStatus.setText("已绑定");
                    }
                    if ( wechatCount > 0 )
                    {
                        wechatBoundStatus.setText("已绑定");
                    }
                    break;

                // Errors are shown as a long toast with the message's text; getBankList and
                // checkReview fill it with the exception's toString.
                case 1:
                    String err = (String) msg.obj;
                    AndroidTools.showLongText(mContext, err);
                    break;

                // The pay button is shown for any review value other than 1. A missing review
                // field gives 0 through optInt and so also shows the button. A missing element 0
                // throws, and the exception is caught and printed.
                case 2:
                    try
                    {
                        String result2 = (String) msg.obj;
                        JSONArray jsonArray = new JSONArray(result2);
                        int review = jsonArray.optJSONObject(0).optInt("review");
                        if (review != 1)
                        {
                            // 调用显示充值入口
                            mPay.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    try
                    {
                        String result = (String) msg.obj;
                        JSONArray jsonArray = new JSONArray(result);
                        // Element 0 carries the back status, and only when it is 0 are the fields
                        // of element 1 copied. Any other value leaves the cache and the views
                        // untouched.
                        int back = jsonArray.optJSONObject(0).optInt("back");
                        if (back == 0)
                        {
                            // Missing keys get org.json defaults: "" from optString, 0 from optInt
                            // and NaN from optDouble. These overwrite the old cached values, not
                            // just the keys that are present.
                            StringTools.USER_PHONE = jsonArray.optJSONObject(1)
                                    .optString("username");
                            StringTools.User_SCORE = jsonArray.optJSONObject(1)
                                    .optDouble("score");
                            StringTools.User_SCORE2 = jsonArray.optJSONObject(1)
                                    .optDouble("money");
                            StringTools.User_COUNT = jsonArray.optJSONObject(1)
                                    .optInt("count");
                            StringTools.User_REWARD = jsonArray.optJSONObject(1)
                                    .optDouble("reward");
                            StringTools.User_CHONGZHI = jsonArray.optJSONObject(1)
                                    .optDouble("chongzhi");
                            // 提现
                            StringTools.User_TIKUAN = jsonArray.optJSONObject(1)
                                    .optDouble("tikuan");
                            // The refreshed User_VIP takes effect on the next onResume, which then
                            // decides whether getVipStatus runs; the icon and label update right
                            // away through the init call below.
                            StringTools.User_VIP = jsonArray.optJSONObject(1)
                                    .optInt("vip");
                            StringTools.User_OPENID = jsonArray
                                    .optJSONObject(1).optString("openid");
                            StringTools.User_EXPANDID = jsonArray.optJSONObject(
                                    1).optInt("expand");
                            StringTools.User_NICKNAME = jsonArray
                                    .optJSONObject(1).optString("nickname");
                            StringTools.User_TOUXIANG = jsonArray
                                    .optJSONObject(1).optString("touxiang");
                            // init redraws all fields from the values just stored, replacing the
                            // cached values shown at the start of onResume.
                            init();
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // Expects back equal to 0 in element 0 and etime in element 1 as six digits
                // yyMMdd, reformatted to yy-MM-dd inside the expiry text. A missing or malformed
                // etime makes parse throw, and the old text stays.
                case 4:
                    try
                    {
                        String result = (String) msg.obj;
                        JSONArray jsonArray = new JSONArray(result);
                        int back = jsonArray.optJSONObject(0).optInt("back");
                        if ( back == 0 )
                        {
                            String vipEndTime = jsonArray.optJSONObject(1).optString("etime");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                            Date date = sdf.parse(vipEndTime);
                            sdf = new SimpleDateFormat("yy-MM-dd");
                            String etime = sdf.format(date);
                            vipExpiryText.setText("vip"+etime+"到期");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
            }


            // The base class is called after every code, including codes not listed above.
            super.handleMessage(msg);
        }
    };
}
