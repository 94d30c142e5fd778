/*
 * Lets a user request a cash withdrawal. It lists saved payout accounts, takes an amount that is
 * typed or picked from preset buttons, checks that amount locally, shows a fee confirmation and
 * then posts the request. onResume starts two background requests, one for the account list and
 * one for this week's withdrawal count. Every network callback hands its body to mHandler with a
 * message code (0 list, 1 failure text, 2 submit result, 3 weekly count), so all parsing and view
 * updates happen on the main thread. The click handlers, the adapter and the handler branches all
 * share mData, mPostion and mTotal, so the fee shown and the account submitted depend on which
 * responses have already arrived.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankListActivity extends Activity {
    private ListView mList;
    private EditText mEditText;
    private TextView mWeek;
    private Button mButton, mAdd;
    private Button mAlipay1, mAlipay2, mAlipay3, mAlipay4, mAlipay5, mAlipay6;
    private LotteryAdapter mAdapter;
    private Context mContext;
    /**
     * Index into mData of the account row the user picked. It starts at 0, so the first row is
     * preselected, and both the adapter highlight and the submit button read it.
     */
    private int mPostion = 0;
    /**
     * Account rows, each a map with name, type and home strings. Handler case 0 refills it, and
     * the adapter and the submit path read it.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * This week's withdrawal count, set by handler case 3. It stays 0 until that response arrives,
     * so until then the fee logic treats every withdrawal as free.
     */
    private int mTotal = 0;
    /**
     * Progress dialog shown while a withdrawal is being submitted. Whichever handler message comes
     * next dismisses it.
     */
    private ProgressDialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bank_list);
        mContext = BankListActivity.this;
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BankListActivity.this.finish();
            }
        });
        TextView menu = (TextView) findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {               
                Intent intent = new Intent(mContext, TikuanDetailActivity.class);
                startActivity(intent);
            }
        });
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("提款");
        mWeek = (TextView) findViewById(R.id.total);
        mList = (ListView) findViewById(R.id.list);
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.et_1);
        // The hint shows StringTools.User_SCORE2, the same balance that the submit and preset
        // handlers use as the upper limit.
        mEditText.setHint("最多可提现：" + StringTools.User_SCORE2);

        mButton = (Button) findViewById(R.id.sure);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String money = mEditText.getText().toString().trim();
                // A length under 2 rejects any one-character entry, and the parsed value below 10
                // rejects the other small amounts. So "9" and "9.5" both fail here, while "10"
                // passes.
                if (money == null || money.length() < 2 || Double.parseDouble(money) < 10) {
                    AndroidTools.showShortText(mContext, "提款金额应不少于10元");
                    return;
                }
                // An account must exist, because mPostion is used to index mData further down.
                if (mData == null || mData.size() == 0) {
                    AndroidTools.showShortText(mContext, "没有选择提款账号，请先添加！");
                    return;
                }
                if(Double.parseDouble(money) > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额！");
                    return;
                }
                // An account whose type string contains the WeChat marker is refused before any
                // date or fee logic runs.
                if (mData.get(mPostion).get("type").toString().contains("微信")) {
                    AndroidTools.showShortText(mContext,"微信提款暂停合作，请选用支付宝或者银行卡提款");
                    return;
                }
                // Once-a-day rule: today's date as yyMMdd is compared with the value stored under
                // the tikuan/date preference. Handler case 2 writes that value only after a
                // successful submission, so a refused or failed request leaves it unchanged.
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
                Date date = new Date();
                String now = format.format(date);
                String old = AndroidTools.getSharedPreferences(mContext, "tikuan", "date");
                if (now.equals(old)) {
                    AndroidTools.showShortText(mContext, "一天只可以提款一次。明天再来吧");
                    return;
                }
                if (Double.parseDouble(money) <= 0) {
                    AndroidTools.showShortText(mContext, "提款金额应大于0！");
                    return;
                }
                // Only opens the confirmation. Nothing is sent until its sure button is pressed,
                // and the selected row's fields and the typed text are captured at this moment.
                setChooseDialog(mData.get(mPostion).get("name").toString(),mData.get(mPostion).get("type").toString(),mData.get(mPostion).get("home").toString(),money);
            }
        });
        mAdd = (Button) findViewById(R.id.add);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {              
                Intent intent = new Intent(mContext, AddBankActivity.class);
                startActivity(intent);
            }
        });
        // Each preset button follows one pattern. It refuses the amount if it exceeds the balance,
        // otherwise it writes the amount through payMoney and redraws all six buttons so only the
        // pressed one is highlighted. The submit button still re-checks the amount.
        mAlipay1 = (Button) findViewById(R.id.pay1);
        mAlipay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("10") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("10");
                btnSelect(1, mAlipay1);
                btnSelect(0, mAlipay2);
                btnSelect(0, mAlipay3);
                btnSelect(0, mAlipay4);
                btnSelect(0, mAlipay5);
                btnSelect(0,mAlipay6);
            }
        });
        mAlipay2 = (Button) findViewById(R.id.pay2);
        mAlipay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("20") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("20");
                btnSelect(0, mAlipay1);
                btnSelect(1, mAlipay2);
                btnSelect(0, mAlipay3);
                btnSelect(0, mAlipay4);
                btnSelect(0, mAlipay5);
                btnSelect(0,mAlipay6);
            }
        });
        mAlipay3 = (Button) findViewById(R.id.pay3);
        mAlipay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("50") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("50");
                btnSelect(0, mAlipay1);
                btnSelect(0, mAlipay2);
                btnSelect(1, mAlipay3);
                btnSelect(0, mAlipay4);
                btnSelect(0, mAlipay5);
                btnSelect(0,mAlipay6);
            }
        });
        mAlipay4 = (Button) findViewById(R.id.pay4);
        mAlipay4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("200") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("200");
                btnSelect(0, mAlipay1);
                btnSelect(0, mAlipay2);
                btnSelect(0, mAlipay3);
                btnSelect(1, mAlipay4);
                btnSelect(0, mAlipay5);
                btnSelect(0,mAlipay6);
            }
        });

        mAlipay5 = (Button) findViewById(R.id.pay5);
        mAlipay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("500") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("500");
                btnSelect(0, mAlipay1);
                btnSelect(0, mAlipay2);
                btnSelect(0, mAlipay3);
                btnSelect(0, mAlipay4);
                btnSelect(1, mAlipay5);
                btnSelect(0,mAlipay6);
            }
        });
        mAlipay6 = (Button) findViewById(R.id.pay6);
        mAlipay6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(Double.parseDouble("1000") > StringTools.User_SCORE2){
                    AndroidTools.showShortText(mContext, "提款金额不能大于余额"+StringTools.User_SCORE2);
                    return;
                }
                payMoney("1000");
                btnSelect(0, mAlipay1);
                btnSelect(0, mAlipay2);
                btnSelect(0, mAlipay3);
                btnSelect(0, mAlipay4);
                btnSelect(0, mAlipay5);
                btnSelect(1,mAlipay6);
            }
        });
    }

    /**
     * Builds the confirmation sheet: tv1 shows the account name, tv2 the amount, tv3 the fee and
     * tv4 the amount after the fee. Only its sure button starts the upload.
     */
    public void setChooseDialog(final String name,final String type,final String home,final String money) {
        View view = getLayoutInflater().inflate(R.layout.tikuan_sure, null);
        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);
        TextView tv3 = (TextView) view.findViewById(R.id.tv3);
        TextView tv4 = (TextView) view.findViewById(R.id.tv4);
        tv1.setText(""+name);
        // The fee starts at 0 while fewer than three withdrawals were made this week and at a flat
        // 1 afterwards.
        double m = mTotal >= 3 ? 1 : 0; // 本周前3次免费
        if(mTotal > -1){
            try{
                double tatol_money = Double.parseDouble(money);
                // Example with mTotal 3: an amount of 250 gives m = 2.5 and a net of 247.5, while
                // 80 keeps the flat 1 and nets 79. With mTotal 2 every amount is fee-free. Because
                // the values are doubles, tv2 shows "250.0元".
                if(mTotal >=3&&tatol_money>=100){
                    m = tatol_money*0.01;
                }
                tv2.setText(tatol_money+"元");
                tv3.setText(m+"元");
                tv4.setText(tatol_money - m +"元");
            }catch (Exception e){

            }
        }
        // Back or a touch outside closes the sheet without submitting anything.
        final Dialog dialog = new android.app.Dialog(mContext, com.quavebex.dkb.R.style.Dialog_Fullscreen);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        TextView tv5 = (TextView) view.findViewById(R.id.sure);
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is stored in mDialog before the request goes out, because
                // mHandler dismisses it when any message arrives.
                mDialog = ProgressDialog.show(mContext, null, "正在提交，请稍后..");
                mDialog.setCancelable(true);
                // addTikuan only enqueues the call and returns at once, so the sheet closes while
                // the request is still in flight.
                addTikuan(name,type,home,money);
                dialog.dismiss();
            }
        });
        TextView tv6 = (TextView) view.findViewById(R.id.cancel);
        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills the amount field. When this week's count has reached 3, it also replaces the weekly
     * note with the fee for that preset: 2, 5 and 10 for 200, 500 and 1000 (1 percent), and the
     * flat 1 for 10, 20 and 50. With fewer than 3 withdrawals, the note set by handler case 3
     * stays.
     */
    private void payMoney(String money) {
        mEditText.setText(money);
        if (mTotal >= 3) {
            if (money.equals("200")) {
                mWeek.setText("本周提款次数超过3次,需要收取2元的手续费。");
            } else if (money.equals("500")) {
                mWeek.setText("本周提款次数超过3次,需要收取5的手续费。");
            } else if (money.equals("1000")) {
                mWeek.setText("本周提款次数超过3次,需要收取10的手续费。");
            } else {
                mWeek.setText("本周提款次数超过3次,需要收取1元的手续费。");
            }
        }
    }

    /**
     * Flag 1 gives the highlighted colours, and any other value gives the plain ones.
     */
    private void btnSelect(int flag, Button btn) {
        if (flag == 1) {
            btn.setBackgroundColor(Color.parseColor("#D91D37"));
            btn.setTextColor(Color.parseColor("#ffffff"));
        } else {
            btn.setBackgroundColor(Color.parseColor("#ffffff"));
            btn.setTextColor(Color.parseColor("#272727"));
        }
    }

    /**
     * Sends one withdrawal for the chosen account and amount. The reply comes back to mHandler as
     * code 2, or as code 1 on a network failure.
     */
    private void addTikuan(String name,String type,String home,String money) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
            Date date = new Date();
            String time = format.format(date);
            // Request id made of the user id and a second-resolution timestamp, so user 42 gets
            // "42_" followed by twelve digits. Two submissions within the same second would share
            // the same id.
            String did = StringTools.User_ID+"_"+time;
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody;
            JSONObject object = new JSONObject();
            FormBody.Builder builder = new FormBody.Builder();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            object.put("type",type);
            object.put("home",home);
            object.put("username",name);
            object.put("money",money);
            object.put("did",did);
            object.put("name","提款");
            // Unix seconds offset by StringTools.DELAY, the same expression used in weekTotal and
            // getBankList.
            object.put("time", System.currentTimeMillis()/1000-StringTools.DELAY);
            String result = object.toString();
            // Both form fields come from the same plaintext string: the JSON encrypted by
            // CryptAES, and its MD5 from AndroidTools.setMd5.
            builder.add("json", CryptAES.AES_Encrypt(result));
            builder.add("sign", AndroidTools.setMd5(result));
            formBody = builder.build();
            Request request = new Request.Builder().url("https://www.server.example/zq/a4_cash_add.php").post(formBody).build();
            // OkHttp runs these callbacks on a worker thread, so they only wrap the result in a
            // Message for mHandler.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    // The exception text becomes the toast shown by handler case 1.
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message msg = new Message();
                    msg.what = 2;
                    // The whole body is read into a string here, on the worker thread, before the
                    // message crosses to the main thread.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            // If building the JSON or encrypting it throws, nothing is sent and no message is
            // posted. The progress dialog then stays until the user cancels it or another handler
            // message arrives.
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument constructor while the activity is being constructed on the main
     * thread. It is therefore bound to the main looper, and every branch may touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message closes the progress dialog, including a list or weekly-count reply that
            // happens to arrive first.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    // Cleared before parsing, so a parse error leaves a partial or empty list
                    // rather than stale rows.
                    mData.clear();
                    try {
                        String result = (String) msg.obj;
                        JSONArray array = new JSONArray(result);
                        // The loop starts at 1, so element 0 never becomes a row; a three-element
                        // array yields two accounts. A missing name, type or home field makes
                        // getString throw, which stops the loop with the earlier rows kept.
                        for (int i = 1; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("name", obj.getString("name"));
                            data.put("type", obj.getString("type"));
                            data.put("home",obj.getString("home"));
                            mData.add(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even after a parse error, so the list always matches mData.
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Shows the network failure text from any of the three requests.
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 2:
                    try {
                        String result = (String) msg.obj;
                        JSONArray array = new JSONArray(result);
                        // A back value of 0 in element 0 means success. Any other value shows
                        // element 0's msg field.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            AndroidTools.showLongText(mContext, "申请提款信息成功,客服会在1个工作日内处理！");
                            SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
                            Date date = new Date();
                            String now = format.format(date);
                            // Stores today's yyMMdd for the once-a-day check in the submit
                            // handler, then closes the screen.
                            AndroidTools.setSharedPreferences(mContext, "tikuan", "date", now);
                            finish();
                        } else {
                            String str = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;

                case 3:
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("week",result);
                        JSONArray array = new JSONArray(result);
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            // The weekly count is read from element 1, and a missing total field
                            // gives 0.
                            mTotal = array.optJSONObject(1).optInt("total");
                            if (mTotal >= 3) {
                                // This note is overwritten by payMoney when a preset is pressed.
                                mWeek.setText("本周提款次数超过3次,需要收取1%的手续费,不足1元按1元算。");
                            } else {
                                mWeek.setText("本次提款免费。");
                            }
                        } else {
                            String str = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Both requests restart on every resume, so returning from AddBankActivity refreshes the
        // list and the count. Their replies can arrive in either order.
        getBankList();
        weekTotal();
    }

    /**
     * Asks for this week's withdrawal count with the same signed, encrypted envelope as addTikuan.
     * The reply arrives as code 3.
     */
    private void weekTotal() {
        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody;
            JSONObject object = new JSONObject();
            FormBody.Builder builder = new FormBody.Builder();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String result = object.toString();
            builder.add("json", CryptAES.AES_Encrypt(result));
            builder.add("sign", AndroidTools.setMd5(result));
            formBody = builder.build();
            Request request = new Request.Builder().url("https://www.server.example/zq/a4_cash_total.php").post(formBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 提款账号列表
     */
    private void getBankList() {
        // Fetches the user's payout accounts. The reply arrives as code 0 and replaces mData.
        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody;
            JSONObject object = new JSONObject();
            FormBody.Builder builder = new FormBody.Builder();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            // Only the first ten accounts are requested, starting from offset 0, so any further
            // accounts never appear.
            object.put("limit", 10);
            object.put("start", 0);
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String result = object.toString();
            builder.add("json", CryptAES.AES_Encrypt(result));
            builder.add("sign", AndroidTools.setMd5(result));
            formBody = builder.build();
            Request request = new Request.Builder().url("https://www.server.example/zq/a4_bank_detail.php").post(formBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extends ArrayAdapter only for its context and base behaviour. Its own item storage stays
     * empty, and getCount and getView read mData directly.
     */
    private class LotteryAdapter extends ArrayAdapter<Integer> {
        public LotteryAdapter() {
            super(mContext, android.R.layout.simple_list_item_1);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the colour, listener and texts are reset on every
            // call, so a reused row never keeps another row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_bank_list, null);
            }
            LinearLayout bgView = (LinearLayout) convertView.findViewById(R.id.view);
            // Only the row at mPostion gets the highlight colour.
            if (mPostion == position) {
                bgView.setBackgroundColor(Color.parseColor("#FFDAB9"));
            } else {
                bgView.setBackgroundColor(Color.parseColor("#f2f2f2"));
            }
            bgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the tapped row and redraws the list, so the single highlight moves
                    // and the submit button uses that account.
                    mPostion = position;
                    mAdapter.notifyDataSetChanged();
                }
            });
            TextView type = (TextView) convertView.findViewById(R.id.type);
            // Only type and name are displayed. The home field is kept in mData solely for the
            // submission.
            type.setText(mData.get(position).get("type").toString());
            TextView bank = (TextView) convertView.findViewById(R.id.bank);
            bank.setText(mData.get(position).get("name").toString());
            return convertView;
        }
    }
}
