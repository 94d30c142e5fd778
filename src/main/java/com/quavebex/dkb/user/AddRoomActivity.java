/*
 * Builds a room-creation screen where a logged-in user picks a start day, a check-in duration and
 * time slot, a period in days, an amount and an owner commission, then confirms a summary and
 * submits it to a server. Spinner and button listeners store each choice in fields: the positions
 * mDate, mTime and mLongPos, and the one-hot arrays mDayStatus and mMoneyStatus. The duration
 * spinner rebuilds the time-slot list through setDkTime. The confirm button validates the input,
 * computes the fee, shows a summary dialog, and its positive button calls addRoom, which posts an
 * encrypted, signed JSON body with OkHttp. The network callback hands its result to mHandler,
 * which shows the outcome and closes the screen on success.
 */
package com.quavebex.dkb.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRoomActivity extends Activity {
    /**
     * Six period buttons, index-aligned with mDayStatus and mDayString.
     */
    private Button[] mDay = new Button[6];
    private EditText mEditText2;
    private Spinner mSpinner1, mSpinner2, mSpinnerLong;        //打卡日期、时间
    private List<String> mDataList1, mDataList2, mDataListLong;       //数据
    private ArrayAdapter<String> mAdapter1, mAdapter2, mAdapterLong;      //适配器
    private Button[] mMoney = new Button[8];
    private Context mContext;
    private Dialog mDialog;
    /**
     * Position in the duration spinner; minutes are 60 - mLongPos*10, so position 2 means 40
     * minutes.
     */
    private int mLongPos =0;
    /**
     * One-hot selection state for mDay: exactly one entry is 1. Index 2 starts selected, so the
     * default period is mDayString[2] = 10 days.
     */
    private int[] mDayStatus = {0, 0, 1, 0, 0, 0};      //按钮状态，开始0/1
    /**
     * Base time passed to AndroidTools.hourChange for slot starts. setDkTime overwrites it
     * whenever the duration changes.
     */
    private String mDayStart = "19-01-01 06:00";
    /**
     * mDate and mTime are spinner positions, not values. They index mDataList1 and mDataList2 when
     * the summary is built.
     */
    private int mDate = 0;
    private int mTime = 0;
    /**
     * One-hot selection for mMoney, index-aligned with mMoneyString; the default is index 2, an
     * amount of 10.
     */
    private int[] mMoneyStatus = {0, 0, 1, 0, 0, 0, 0, 0};
    private int[] mMoneyString = {1, 5, 10, 20, 50, 80, 100, 200};  //金额
    private int[] mDayString = {3, 5, 10, 15, 20, 30};  //天数

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_room_add);
        mContext = this;

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("创建房间");

        ImageView backBtn = (ImageView) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddRoomActivity.this.finish();
            }
        });

        TextView tvGz = (TextView) findViewById(R.id.gz);
        // VIP users do not see the upgrade link; for other users a click goes to
        // AndroidTools.setVip.
        if (StringTools.User_VIP == 1) {
            tvGz.setVisibility(View.GONE);
        }
        tvGz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidTools.setVip(mContext);
            }
        });

        mSpinner1 = (Spinner) findViewById(R.id.date);
        mDataList1 = new ArrayList<String>();
        // Position 0 is one day ahead and position 1 is two days ahead, which is why later date
        // offsets add 1 to mDate.
        String s1 = AndroidTools.dayChange(1, "MM-dd");
        String s2 = AndroidTools.dayChange(2, "MM-dd");
        mDataList1.add("明天" + "(" + s1 + ")");
        mDataList1.add("后天" + "(" + s2 + ")");
        mAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDataList1);
        mSpinner1.setAdapter(mAdapter1);
        mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  //日期
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {   //arg2是位置
                mDate = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mSpinnerLong = (Spinner) findViewById(R.id.slong);
        mDataListLong = new ArrayList<String>();
        mDataListLong.add("60分钟");
        mDataListLong.add("50分钟");
        mDataListLong.add("40分钟");
        // The labels differ only in text; the VIP check on the short durations happens in the
        // listener below.
        if(StringTools.User_VIP == 1){
            mDataListLong.add("30分钟");
            mDataListLong.add("20分钟");
            mDataListLong.add("10分钟");
        }else {
            mDataListLong.add("30分钟(需vip)");
            mDataListLong.add("20分钟(需vip)");
            mDataListLong.add("10分钟(需vip)");
        }
        mAdapterLong = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDataListLong);
        mSpinnerLong.setAdapter(mAdapterLong);
        mSpinnerLong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  //时长
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {//arg2位置，arg3Id
                mLongPos = arg2;
                // A non-VIP user who picks 30, 20 or 10 minutes gets a message. mLongPos still
                // changes, but the slot list keeps its previous contents.
                if(mLongPos >= 3 && StringTools.User_VIP == 0){
                    AndroidTools.showLongText(mContext,"打卡时长10,20,30分钟需要vip才能开启");
                }else{
                    setDkTime(60-mLongPos*10);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mSpinner2 = (Spinner) findViewById(R.id.time);
        mDataList2 = new ArrayList<>();
        // The adapter is created before the direct setDkTime(60) call because setDkTime fills
        // mDataList2 and notifies this adapter.
        mAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mDataList2);
        mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  //时间
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                mTime = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mSpinner2.setAdapter(mAdapter2);
        // Fills the slot list for the default 60-minute duration. This must run after mDataList2,
        // mAdapter2 and mSpinner2 exist.
        setDkTime(60);


        mDay[0] = (Button) findViewById(R.id.day1);
        mDay[1] = (Button) findViewById(R.id.day2);
        mDay[2] = (Button) findViewById(R.id.day3);
        mDay[3] = (Button) findViewById(R.id.day4);
        mDay[4] = (Button) findViewById(R.id.day5);
        mDay[5] = (Button) findViewById(R.id.day6);
        // The tag holds the button's index, which mClickListener reads to know which entry to set
        // to 1.
        for (int i = 0; i < 6; i++) {
            mDay[i].setTag(i);
            btnSelect(mDay[i], mDayStatus[i]);
            mDay[i].setOnClickListener(mClickListener);
        }

        mMoney[0] = (Button) findViewById(R.id.money1);
        mMoney[1] = (Button) findViewById(R.id.money2);
        mMoney[2] = (Button) findViewById(R.id.money3);
        mMoney[3] = (Button) findViewById(R.id.money4);
        mMoney[4] = (Button) findViewById(R.id.money5);
        mMoney[5] = (Button) findViewById(R.id.money6);
        mMoney[6] = (Button) findViewById(R.id.money7);
        mMoney[7] = (Button) findViewById(R.id.money8);
        // Same tagging scheme as the period buttons; mClickListener2 handles these clicks.
        for (int i = 0; i < 8; i++) {
            mMoney[i].setTag(i);
            btnSelect(mMoney[i], mMoneyStatus[i]);                  //按钮生成
            mMoney[i].setOnClickListener(mClickListener2);
        }

        mEditText2 = (EditText) findViewById(R.id.et2);
        mEditText2.setSelection(2);


        Button btnSure = (Button) findViewById(R.id.sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-positive User_ID counts as not logged in, and the user is sent to
                // LoginActivity instead of submitting.
                if (StringTools.User_ID <= 0) {
                    AndroidTools.showShortText(mContext, "当前没有登陆，请登录！");
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Empty or non-numeric commission text becomes -1, so it fails the range check
                    // below instead of throwing.
                    int parsed;
                    try {
                        parsed = Integer.parseInt(mEditText2.getText().toString());
                    } catch (NumberFormatException e) {
                        parsed = -1;    //无效输入按超出范围处理
                    }
                    final int hundred = parsed;
                    // VIP users may set 0–20 percent and others 0–10; both bounds are inclusive,
                    // so 20 passes for VIP and 11 fails otherwise.
                    if (StringTools.User_VIP == 1) {
                        if (hundred < 0 || hundred > 20) {
                            AndroidTools.showShortText(mContext, "房主提成是0%-20%");
                            return;
                        }
                    } else {
                        if (hundred < 0 || hundred > 10) {
                            AndroidTools.showShortText(mContext, "房主提成是0%-10%");
                            return;
                        }
                    }

                    // Finds the selected index in the one-hot arrays. If nothing were set, index 0
                    // would be used.
                    int moneyPos = 0;
                    for (int i = 0; i < 8; i++) {
                        if (mMoneyStatus[i] == 1) {
                            moneyPos = i;
                            break;
                        }
                    }
                    int dayPos = 0;
                    for (int i = 0; i < 6; i++) {
                        if (mDayStatus[i] == 1) {
                            dayPos = i;
                            break;
                        }
                    }

                    final int amount = mMoneyString[moneyPos];
                    double total;
                    // The fee is 20% of the amount with a floor of 1. For an amount of 1, the fee
                    // 0.2 is raised to 1 and the total is 2.0. For 10 the fee is 2.0 and the total
                    // 12.0. For 5 the fee is exactly 1.0, so it is kept.
                    double charge = amount * 0.2;
                    if (charge < 1) {
                        charge = 1;
                        total = amount + charge;
                    } else {
                        total = amount + charge;
                    }
                    final double fee = charge;

                    final int day = mDayString[dayPos];

                    // The summary reads the spinner labels by stored position, so mDataList1 and
                    // mDataList2 must still hold the entries those positions pointed to.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("房间信息")
                            .setMessage("\n打卡日期:" + mDataList1.get(mDate).toString()
                                    + "\n\n打卡时间段:" + mDataList2.get(mTime).toString()
                                    + "\n\n打卡周期:" + day + "天" + "\n\n打卡金额:" + amount
                                    + "元\n\n手续费:20%(" + charge + "元)" + "\n\n房主提成:" + hundred + "%"
                                    + "\n\n累计支付:打卡金额+手续费=" + total + "元")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The start offset is mDate + 1 and the end offset is mDate +
                                    // day, an inclusive span of day days. Picking the first date
                                    // with 10 days gives offsets 1 and 10; picking the second
                                    // gives 2 and 11.
                                    String sDate = AndroidTools.dayChange(mDate + 1, "yyMMdd");
                                    String eDate = AndroidTools.dayChange(mDate + day, "yyMMdd");
                                    // Both times are computed the same way as the slot labels in
                                    // setDkTime, with mTime as the index, so the submitted times
                                    // match the label the user chose.
                                    String sTime = AndroidTools.hourChange(mDayStart, mTime, "HHmm");
                                    String eTime = AndroidTools.hourChange(mTime + 1, "HHmm");
                                    String money = amount + "";
                                    String deposit = fee + "";
                                    addRoom(sDate, eDate, sTime, eTime, money, deposit, hundred + "", day);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
    }

    /**
     * Runs on the thread that created the activity, so UI work from the OkHttp callbacks is done
     * here. what 0 carries a response body and what 1 carries a failure description.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            switch (msg.what) {
                case 0:
                    try {
                        String strUnicode = (String) msg.obj;
                        MyLog.showLog("addroom", strUnicode);
                        // The response is expected to be a JSON array whose first object has
                        // "back". Only 0 means success; any other value shows the object's "msg".
                        // A parse error or a missing first object ends in the catch and shows a
                        // generic error.
                        JSONArray jsonArr = new JSONArray(strUnicode);
                        int back = jsonArr.optJSONObject(0).optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "创建房间成功！");
                            AddRoomActivity.this.finish();
                        } else {
                            String strMsg = jsonArr.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, strMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    String strMsg = (String) msg.obj;
                    AndroidTools.showLongText(mContext, "网络连接失败：" + strMsg);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Rebuilds the 17 time-slot labels for a duration in minutes. It moves the base time so that
     * each slot starts (60 - minute) minutes past the hour; for example, 40 minutes gives an
     * offset of 20. Any value other than 10–50 uses the 60-minute base.
     */
    public void setDkTime(int minute){
        mDataList2.clear();
        if(minute == 10){
            mDayStart = "19-01-01 06:50";
        }else if(minute == 20){
            mDayStart = "19-01-01 06:40";
        }else if(minute == 30){
            mDayStart = "19-01-01 06:30";
        }else if(minute == 40){
            mDayStart = "19-01-01 06:20";
        }else if(minute == 50){
            mDayStart = "19-01-01 06:10";
        }else{
            mDayStart = "19-01-01 06:00";
        }
        // Each label joins a start computed from mDayStart with an end computed from the index
        // alone, so only the start shifts with the duration. addRoom's caller repeats this pair of
        // calls.
        for (int i = 0; i < 17; i++) {
            String s3 = AndroidTools.hourChange(mDayStart, i, "HH:mm");
            String s4 = AndroidTools.hourChange(i + 1, "HH:mm");
            mDataList2.add(s3 + "-" + s4);
        }
        mAdapter2.notifyDataSetChanged();
        // Resets the slot choice to index 7 after every rebuild. Passing false skips the selection
        // animation.
        mSpinner2.setSelection(7,false);
    }

    private OnClickListener mClickListener = new OnClickListener() {      //key点击事件
        @Override
        public void onClick(View v) {
            int id = (int) v.getTag();                              //第几个置1
            // Clicking the already selected button does nothing. Otherwise only the clicked index
            // becomes 1 and every button is restyled, which keeps the array one-hot.
            if (mDayStatus[id] == 0) {
                for (int i = 0; i < 6; i++) {
                    if (id == i)
                        mDayStatus[i] = 1;
                    else
                        mDayStatus[i] = 0;
                    btnSelect(mDay[i], mDayStatus[i]);
                }
            }
        }
    };

    private OnClickListener mClickListener2 = new OnClickListener() {      //key点击事件
        @Override
        public void onClick(View v) {
            int id = (int) v.getTag();                              //第几个置1
            // Non-VIP users can select only indexes 0–3, amounts 1 to 20. A blocked click leaves
            // the current selection unchanged.
            if (StringTools.User_VIP != 1) {     //非vip只能选前4个金额
                if (id >= 4) {
                    AndroidTools.showLongText(mContext, "该金额需要开通vip");
                    return;
                }
            }
            if (mMoneyStatus[id] == 0) {
                for (int i = 0; i < 8; i++) {
                    if (id == i)
                        mMoneyStatus[i] = 1;
                    else
                        mMoneyStatus[i] = 0;
                    btnSelect(mMoney[i], mMoneyStatus[i]);
                }
            }
        }
    };


    /**
     * A flag of 0 gives the unselected style, and any other value gives the selected style.
     */
    public void btnSelect(Button btn,int flag){
        if(flag==0){
            btn.setBackgroundResource(R.drawable.roomaddbtnbg1);
            btn.setTextColor(Color.parseColor("#272727"));
        }else {
            btn.setBackgroundResource(R.drawable.roomaddbtnbg2);
            btn.setTextColor(Color.parseColor("#ffffff"));
        }
    }


    /**
     * Sends the room settings as one JSON object. The object is AES-encrypted into the "json"
     * field, and an MD5 of the plaintext goes into "sign", so both are computed from the same
     * string. Exceptions while building the request are only printed, and the user sees no
     * message.
     */
    private void addRoom(String day1, String day2, String time1, String time2, String money, String deposit, String hundred, int day) {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "https://www.dkb-api.example/zq/a4_room_set.php";
            FormBody.Builder formBody = new FormBody.Builder();

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);

            jsonObject.put("day", day);
            jsonObject.put("sdate", day1);
            jsonObject.put("edate", day2);
            jsonObject.put("stime", time1);
            jsonObject.put("etime", time2);
            jsonObject.put("money", money);       //金额
            jsonObject.put("deposit", deposit);     //手续费
            jsonObject.put("hundred", hundred);         //提成

            jsonObject.put("did", StringTools.setDid());
            jsonObject.put("nickname", StringTools.User_NICKNAME);
            jsonObject.put("touxiang", StringTools.User_TOUXIANG);
            long time = System.currentTimeMillis();
            // The timestamp is in seconds, adjusted by StringTools.DELAY before sending.
            time = time / 1000 - StringTools.DELAY;
            jsonObject.put("time", time);      //时间

            String json = jsonObject.toString();
            String mi = CryptAES.AES_Encrypt(json);
            String qm = AndroidTools.setMd5(json);

            formBody.add("json", mi);
            formBody.add("sign", qm);
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();

            // enqueue runs asynchronously and calls back on an OkHttp worker thread. Both paths
            // therefore post a Message to mHandler rather than touching views.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message msgback = new Message();
                    msgback.what = 1;
                    msgback.obj = arg1.toString();
                    mHandler.sendMessage(msgback);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    // Any HTTP response, including an error status, is sent as what 0. The handler
                    // then decides from the body's "back" field.
                    Message msgback = new Message();
                    msgback.what = 0;
                    msgback.obj = arg1.body().string();
                    mHandler.sendMessage(msgback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
