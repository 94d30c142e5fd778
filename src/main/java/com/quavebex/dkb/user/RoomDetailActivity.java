/*
 * Shows one check-in room's details and lets the signed-in user join it or clock in for the day.
 * onCreate reads the room fields from the Intent extras, then initView binds the views and init
 * formats the dates and picks which status text or button to show. onResume sends signed,
 * encrypted POSTs (check, check2). joinRoom and clockIn send the same kind of request. Every
 * OkHttp callback posts a Message to mHandler; the handler updates the shared m* fields on the
 * main thread and calls init again. A one-second Timer drives the countdown to the next clock-in
 * window.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomDetailActivity extends Activity {

    Context mContext;

    private TextView mTvTime,mTvDate, mTvDay, mTvHundred, mTvDeposit, mTvMoney, mTvStatus,mTvRid, mTvTotalMoney, mTvPeople, mTvGz;
    private MyImageView mImage2;
    /**
     * Up to eight participant images, filled in order from the semicolon-separated mTouxiang list.
     */
    private MyImageView[] mImage = new MyImageView[8];
    private Button mButton1;
    /**
     * Created at most once by startTime and cancelled in onDestroy, so repeated init calls never
     * stack several one-second tasks.
     */
    private Timer mTimer = null;

    private View mRateView;
    /**
     * mSdate, mEdate and the udate values are yyMMdd strings and mStime/mEtime are HHmm strings.
     * init compares them as integers, so they must stay fixed-width; for example 240105 > 240101
     * and 0930 parses to 930.
     */
    private String mSdate = "", uDate = "", mDate = "", mDate2 = "", mDateTime = "",mEdate = "",mStime = "",mEtime = "";
    private String mTouxiang = "", mNickname = "", mTouxiang2 = "", mNickname2 = "";
    private String mFh = "", mUdate = "", mUdate2 = "", mRid = "";
    /**
     * mStatus3 is a local flag that the button and init read. With mType 0 it becomes 1 once the
     * user has joined. With mType 1 it is 1 while a clock-in is allowed, and it is reset to 0
     * after a successful clock-in.
     */
    private int mStatus = 0, mStatus2 = 0,mStatus3 = 0, mDay = 0, mMoney = 0, mPeople = 0, mFail = 0, mSuccess = 0, mHundred = 0, mDeposit = 0;
    private int mRate = 0, mType = 0;
    private TextView mTvSuccess, mTvRate, mTvFh, mTvFail, mTvRateDate, mTvDivide1, mTvDivide2;
    /**
     * The two-digit-year patterns pair up: format2/format4 parse the compact server values, and
     * format1/format3 re-render them for display. format5 joins a yyMMdd date and an HHmm time so
     * a full start instant can be parsed.
     */
    SimpleDateFormat format1 = new SimpleDateFormat("yy.MM.dd", Locale.CHINA);
    SimpleDateFormat format2 = new SimpleDateFormat("yyMMdd", Locale.CHINA);
    SimpleDateFormat format3 = new SimpleDateFormat("HH:mm", Locale.CHINA);
    SimpleDateFormat format4 = new SimpleDateFormat("HHmm", Locale.CHINA);
    SimpleDateFormat format5 = new SimpleDateFormat("yyMMddHHmm", Locale.CHINA);
    private LinearLayout mInfoView,mViewFh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("当前房间");
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getExtras() is used without a null check, so the caller must supply a Bundle. Missing
        // ints read as 0 and missing strings as null, and a null string later makes init throw
        // into its catch.
        mType = getIntent().getExtras().getInt("type");
        mDeposit = getIntent().getExtras().getInt("deposit");
        mHundred = getIntent().getExtras().getInt("hundred");
        mPeople = getIntent().getExtras().getInt("people");
        mMoney = getIntent().getExtras().getInt("money");
        mDay = getIntent().getExtras().getInt("day");
        mStatus = getIntent().getExtras().getInt("status");
        mTouxiang = getIntent().getExtras().getString("touxiang");
        mTouxiang2 = getIntent().getExtras().getString("touxiang2");
        mNickname = getIntent().getExtras().getString("nickname");
        mNickname2 = getIntent().getExtras().getString("nickname2");
        mRid = getIntent().getExtras().getString("rid");
        mSdate = getIntent().getExtras().getString("sdate");
        mEdate = getIntent().getExtras().getString("edate");
        mStime = getIntent().getExtras().getString("stime");
        mEtime = getIntent().getExtras().getString("etime");
        ((ImageView) findViewById(R.id.menu)).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Shares a plain-text invitation that carries the room ID through the system
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT, "邀请您一起参与房间打卡挑战分现金,房间ID:"+mRid+"!" + "我在"+getString(R.string.app_name)+"等你一起." + "下载地址：" + StringTools.APK_DOWNLOAD);
                startActivity(Intent.createChooser(intent, "分享"));
            }
        });
        // initView must run before init, because init writes into the views that initView looks
        // up.
        initView();
        init();
    }

    private void showHot(View v,int num,int sum){
        // Scales a bar to num/sum of a 300dp track. For example, with num 5, sum 10 and a track of
        // 900px, the bar is 450px wide. sum must be non-zero.
        int w2 = Math.round(num * AndroidTools.dip2px(mContext, 300.0F) / sum);
        ViewGroup.LayoutParams lps = v.getLayoutParams();
        lps.width = w2;
        v.setLayoutParams(lps);
    }

    public void initView() {
        ((TextView) findViewById(R.id.gz)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", "https://www.site.example/zq/about_room.html");
                intent.putExtra("title", "房间玩法说明");
                startActivity(intent);
            }
        });
        ((TextView) findViewById(R.id.day_detail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RoomDayActivity.class);
                intent.putExtra("rid",mRid);
                startActivity(intent);
            }
        });
        mViewFh = findViewById(R.id.fhview);
        mTvFh = findViewById(R.id.fh);
        mTvDivide2 = findViewById(R.id.divide2);
        mTvDivide1 = findViewById(R.id.divide1);
        mInfoView = findViewById(R.id.info);
        mTvSuccess = findViewById(R.id.success);
        mTvFail = findViewById(R.id.fail);
        mTvRateDate = findViewById(R.id.ratedate);
        mRateView= findViewById(R.id.rateview);
        mTvRate = findViewById(R.id.rate);
        mButton1 = (Button) findViewById(R.id.bt1);
        mTvRid = findViewById(R.id.rid);
        mTvStatus = (TextView) findViewById(R.id.countdowntext);
        mImage2 = (MyImageView) findViewById(R.id.img);
        mTvTotalMoney = (TextView) findViewById(R.id.money);
        mTvMoney = (TextView) findViewById(R.id.money2);
        mTvDeposit = (TextView) findViewById(R.id.money3);
        mTvDay = (TextView) findViewById(R.id.day);
        mTvHundred = (TextView) findViewById(R.id.hundred);
        mTvPeople = (TextView) findViewById(R.id.people);
        mTvGz = (TextView) findViewById(R.id.gz);
        mTvTime = findViewById(R.id.time);
        mTvDate = findViewById(R.id.date);

        mImage[0] = (MyImageView) findViewById(R.id.img1);
        mImage[1] = (MyImageView) findViewById(R.id.img2);
        mImage[2] = (MyImageView) findViewById(R.id.img3);
        mImage[3] = (MyImageView) findViewById(R.id.img4);
        mImage[4] = (MyImageView) findViewById(R.id.img5);
        mImage[5] = (MyImageView) findViewById(R.id.img6);
        mImage[6] = (MyImageView) findViewById(R.id.img7);
        mImage[7] = (MyImageView) findViewById(R.id.img8);

        // A user who is not signed in is sent to LoginActivity before either action is checked.
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(StringTools.User_ID <=0){
                    AndroidTools.showShortText(mContext,"当前没有登陆，请登录！");
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // Joining needs a type-0 room that is not yet joined and has status 0. Clocking in
                // needs a type-1 room with status 1, mStatus2 0, and mStatus3 set by init's
                // time-window check. Any other combination does nothing.
                if (mType == 0 && mStatus3 == 0 && mStatus == 0) {
                    setChooseDialog();
                }  else if (mType == 1 && mStatus3 == 1 && mStatus == 1 && mStatus2 == 0) {
                    clockIn();
                }
            }
        });
    }

    /**
     * Guards the one-time read of the type-1 extras in init. The handler later stores fresher
     * server values in these fields, and re-reading the Intent would overwrite them with stale
     * ones.
     */
    boolean isInit = false;
    /**
     * Recomputes every displayed value and the button/status state from the current fields. It is
     * safe to call repeatedly, and the handler calls it after each server update. Any exception (a
     * bad date string, a null field) skips all remaining steps, because there is a single catch.
     */
    public void init() {
        try {
            String[] s = mTouxiang.split(";");
            // The i <= 7 bound keeps extra URLs from indexing past the eight-slot array.
            for (int i = 0; i < s.length && i <= 7; i++) {
                mImage[i].setImageURL(s[i]);
            }
            mImage2.setImageURL(mTouxiang2);
            mTvMoney.setText("" + mMoney);
            // Total pot is entry money times participants, e.g. 10 × 8 = 80.
            mTvTotalMoney.setText("" + mMoney * mPeople);
            mTvPeople.setText("当前房间共有 " + mPeople + " 人参与");

            mTvDay.setText("" + mDay);
            mTvRid.setText("房间ID:"+mRid);
            mTvDeposit.setText("" + mDeposit);
            mTvHundred.setText("" + mHundred);
            // Converts yyMMdd to yy.MM.dd, e.g. 240101 → 24.01.01. The resulting period string is
            // reused by setChooseDialog.
            Date d = format2.parse(mSdate);
            String ds = format1.format(d);
            Date d2 = format2.parse(mEdate);
            mDate =  ds + "-" +format1.format(d2);
            mTvDate.setText("打卡周期:"+ mDate);

            // Converts HHmm to HH:mm, e.g. 0800 → 08:00, giving the daily window shown here and in
            // the join dialog.
            Date t = format4.parse(mStime);
            String ts = format3.format(t);
            Date t2 = format4.parse(mEtime);
            mDateTime = ts+"-"+format3.format(t2);
            mTvTime.setText("打卡时间段:"+mDateTime);

            if(mType == 1){
                // In a type-1 room whose status is still 0, the user is treated as already joined,
                // so the join button is replaced by the waiting text.
                if(mStatus == 0){
                    mStatus3 = 1;
                }

                if(!isInit){
                    mUdate = getIntent().getExtras().getString("udate");
                    mUdate2 = getIntent().getExtras().getString("udate2");
                    mFh = getIntent().getExtras().getString("fh");
                    mStatus2 = getIntent().getExtras().getInt("status2");
                    mFail = getIntent().getExtras().getInt("fail");
                    mRate = getIntent().getExtras().getInt("rate");
                    isInit = true;
                }

                // A udate2 of "0" leaves the progress range open-ended, e.g. "24.01.01-".
                // Otherwise it closes the range with udate2 formatted as yy.MM.dd.
                if(mUdate2.equals("0")){
                    mDate2 = ds+"-";
                }else{
                    Date d3 = format2.parse(mUdate2);
                    mDate2 = ds+"-"+format1.format(d3);
                }

            }
            // The progress panel is shown only to a signed-in user, and only when status is
            // neither 0 nor 3.
            if(StringTools.User_ID <=0||mStatus== 0 || mStatus == 3){
                mInfoView.setVisibility(View.GONE);
            }else{
                mInfoView.setVisibility(View.VISIBLE);
                showHot(mRateView,mRate,mDay);
                mTvRate.setText(""+mRate+"/"+mDay+"天");
                mTvSuccess.setText(""+(mPeople-mFail)+"人");
                mTvFail.setText(""+mFail+"人");
                mTvRateDate.setText(mDate2);

                // The fail pool is mFail × mMoney, and mHundred percent of it goes to the first
                // figure. For example, 2 × 10 × 20 × 0.01 = 4.0 shows "4.0元(20%)", and the second
                // figure is 20 − 4.0 = 16.0.
                double divide1 = mFail * mMoney * mHundred * 0.01;
                mTvDivide1.setText(""+divide1+"元"+"("+mHundred+"%)");
                mTvDivide2.setText(""+((mFail)*mMoney-divide1)+"元");

                mViewFh.setVisibility(View.GONE);
                // mFh must parse as a number. A null or non-numeric value throws here, and the
                // outer catch then skips the status logic below.
                if(Double.parseDouble(mFh)>0){
                    mViewFh.setVisibility(View.VISIBLE);
                    mTvFh.setText(mFh);
                }
                // A clock-in is enabled only when all three checks pass. The current HHmm must be
                // inside [mStime, mEtime), e.g. 0930 against 0800–2200. Today must be on or after
                // the start date. mUdate must be "0" or not later than mUdate2.
                if(mStatus2 == 0) {
                    Date da = new Date();
                    String nowTime = format4.format(da);
                    String today = format2.format(da);
                    if (Integer.parseInt(nowTime) >= Integer.parseInt(mStime) && Integer.parseInt(nowTime) < Integer.parseInt(mEtime)) {
                        if (Integer.parseInt(today) >= Integer.parseInt(mSdate)) {
                            if (mUdate.equals("0") || Integer.parseInt(mUdate)<=Integer.parseInt(mUdate2)) {
                                mStatus3 = 1;
                            }
                        }
                    }
                }
            }

            // Picks between the status text and the action button from mStatus, mStatus2 and
            // mStatus3. Exactly one of the two is visible afterwards.
            if (mStatus == 0) {
                if (mStatus3 == 1) {
                    mTvStatus.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.GONE);
                    mTvStatus.setText("已加入,等待房间开启");
                } else {
                    mTvStatus.setVisibility(View.GONE);
                    mButton1.setVisibility(View.VISIBLE);
                    mButton1.setText("支付" + mMoney + "元加入该房间打卡");
                }
            } else if (mStatus == 1) {

                // An mStatus2 of 2 overrides the clock-in check and always shows the failure text.
                if(mStatus2 ==2){
                    mTvStatus.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.GONE);
                    mTvStatus.setText("打卡失败");
                }else if (mStatus3 == 1) {
                    mTvStatus.setVisibility(View.GONE);
                    mButton1.setVisibility(View.VISIBLE);
                    mButton1.setText("打卡");
                } else {
                    mTvStatus.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.GONE);
                    mTvStatus.setText("已打卡");
                    // The countdown starts only while the last clock-in date is before the end
                    // date, so no countdown appears once the final day is done.
                    if(Integer.parseInt(mUdate) < Integer.parseInt(mEdate)){
                        startTime();
                    }
                }
            } else if (mStatus == 2) {
                mTvStatus.setVisibility(View.VISIBLE);
                mButton1.setVisibility(View.GONE);
                if (mStatus2 == 1) {
                    mTvStatus.setText("打卡成功");
                } else if (mStatus2 == 2) {
                    mTvStatus.setText("打卡失败");
                } else {
                    mTvStatus.setText("已经结束");
                }
            } else if (mStatus == 3) {
                mTvStatus.setVisibility(View.VISIBLE);
                mButton1.setVisibility(View.GONE);
                mTvStatus.setText("该房间开启失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on init having already filled mDate and mDateTime, which it shows alongside the price
     * and day count.
     */
    public void setChooseDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_room_add, null);

        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);
        TextView tv3 = (TextView) view.findViewById(R.id.tv3);
        TextView tv4 = (TextView) view.findViewById(R.id.tv4);
        tv1.setText(mMoney + "元");
        tv2.setText(mDate);
        tv3.setText(mDateTime);
        tv4.setText(mDay + "天");

        Dialog builder = new Dialog(mContext, R.style.Dialog_Fullscreen);
        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(true);
        builder.setCancelable(true);
        builder.show();
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Confirming starts the join request right away. Its result arrives later as message
              // 2 in mHandler.
              joinRoom();
                builder.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The join check is sent only while this type-0 room is not yet marked as joined. check2
        // runs on every resume so returning from another screen refreshes the room data.
        if (StringTools.User_ID > 0 && mStatus3 == 0 &&  mType == 0) {
            check();
        }

        if (StringTools.User_ID > 0) {
            check2();
        }
    }


    /**
     * Requests the room's current data. The reply is delivered as message 0, and a failure as
     * message 1.
     */
    private void check2() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("uid", StringTools.User_ID);
            jobj.put("token", StringTools.TOKEN);
            jobj.put("sid", StringTools.SID);
            jobj.put("rid", mRid);
            // The timestamp is in seconds, shifted by StringTools.DELAY. The plaintext JSON feeds
            // the sign field while its AES_Encrypt result is sent as the json field, so both are
            // derived from the same string.
            jobj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jobj.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            Call mCall = AndroidTools.getUnsafeOkHttpClient().newCall(new Request.Builder().url("https://www.service.example/zq/a4_room_id.php").post(builder.build()).build());
            // OkHttp runs these callbacks on a background thread, so the response body is read
            // here and handed to mHandler. Views must not be touched from this thread.
            mCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the user has already joined this room. The reply is delivered as message 3.
     */
    private void check() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("uid", StringTools.User_ID);
            jobj.put("token", StringTools.TOKEN);
            jobj.put("sid", StringTools.SID);
            jobj.put("rid", mRid);
            jobj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jobj.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            Call mCall = AndroidTools.getUnsafeOkHttpClient().newCall(new Request.Builder().url("https://www.service.example/zq/a4_roomCheck.php").post(builder.build()).build());
            mCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the join request with the user's profile fields, app version, channel, entry money and
     * a value from StringTools.setDid. The reply is delivered as message 2.
     */
    private void joinRoom() {
        try {

            JSONObject jobj = new JSONObject();
            jobj.put("uid", StringTools.User_ID);
            jobj.put("token", StringTools.TOKEN);
            jobj.put("sid", StringTools.SID);
            jobj.put("rid", mRid);
            jobj.put("touxiang", StringTools.User_TOUXIANG);
            jobj.put("nickname", StringTools.User_NICKNAME);
            jobj.put("version", AndroidTools.getVersionName(mContext));
            jobj.put("channel", "android");
            jobj.put("money", mMoney);
            jobj.put("did", StringTools.setDid());
            jobj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jobj.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            Call mCall = AndroidTools.getUnsafeOkHttpClient().newCall(new Request.Builder().url("https://www.service.example/zq/a4_room_add.php").post(builder.build()).build());
            mCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = new Message();
                    message.what = 2;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the daily clock-in for this room. The reply is delivered as message 4.
     */
    private void clockIn() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("uid", StringTools.User_ID);
            jobj.put("token", StringTools.TOKEN);
            jobj.put("sid", StringTools.SID);
            jobj.put("rid", mRid);
            jobj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jobj.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            Call mCall = AndroidTools.getUnsafeOkHttpClient().newCall(new Request.Builder().url("https://www.service.example/zq/v2_roomDk.php").post(builder.build()).build());
            mCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = e.toString();
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = new Message();
                    message.what = 4;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread that created the activity and handles every result. 0 is room data, 1 is
     * a network error message, 2 is the join result, 3 is the joined check, 4 is the clock-in
     * result and 5 is a timer tick.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://房间信息
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("back", result);
                        JSONArray array = new JSONArray(result);

                        // Element 0 of the array is skipped. Every later element overwrites the
                        // same fields, so the last one wins, and a reply with only one element
                        // leaves the screen unchanged.
                        if (array.length() > 1) {
                            for (int i = 1; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                mNickname = object.optString("nickname");
                                mTouxiang = object.optString("touxiang");
                                mNickname2 = object.optString("nickname2");
                                mTouxiang2 = object.optString("touxiang2");
                                mHundred = object.optInt("hundred");
                                mDeposit = object.optInt("deposit");
                                mStime = object.optString("stime");
                                mEtime = object.optString("etime");
                                mSdate = object.optString("sdate");
                                mEdate = object.optString("edate");
                                mRid = object.optString("rid");
                                mDay = object.optInt("day");
                                mPeople = object.optInt("people");
                                mSuccess = object.optInt("success");
                                mFail = object.optInt("fail");
                                mFh = object.optString("fh");
                                mUdate = object.optString("udate");
                                mUdate2 = object.optString("udate2");
                                mStatus = object.optInt("status");
                                mStatus2 = object.optInt("status2");
                                mMoney = object.optInt("money");
                                mRate = object.optInt("rate");
                            }
                            init();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 2://加入房间返回
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("back", result);
                        JSONArray array = new JSONArray(result);
                        // A back value of 0 in the first element means success. Otherwise its msg
                        // text is shown as is.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            AndroidTools.showLongText(mContext, "加入房间成功,请关注打卡时间和日期");
                            // Marking the room as joined before init hides the join button at
                            // once. check2 then reloads the server's view of the room.
                            mStatus3 = 1;
                            init();
                            check2();
                        } else {
                            String msg2 = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg2);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 3://检测是否已经加入房间
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("status3", result);
                        JSONArray array = new JSONArray(result);
                        JSONObject object = array.optJSONObject(0);
                        // Only success changes state. A non-zero back value leaves the join button
                        // available.
                        if (object.optInt("back") == 0) {
                            mStatus3 = 1;
                            init();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 4://打卡
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("back", result);
                        JSONArray array = new JSONArray(result);
                        JSONObject object = array.optJSONObject(0);
                        if (object.optInt("back") == 0) {
                            // Setting mUdate to today makes init take the already-clocked-in
                            // branch. That branch starts the countdown when today is before the
                            // end date.
                            mStatus3 = 0;
                            mUdate = format2.format(new Date()); // 今天已打卡,init()不再显示打卡按钮
                            AndroidTools.showLongText(mContext, "打卡成功");
                            init();
                            check2();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 5://下次打卡倒计时
                    try {
                        Date date = new Date();
                        // Builds today's window start from yyMMdd + HHmm, e.g. 240101 + 0800 →
                        // 2401010800, in epoch seconds.
                        long todayStart = format5.parse(format2.format(date) + mStime).getTime() / 1000;
                        long now = System.currentTimeMillis() / 1000;
                        long nextStart = 0;
                        // If the current HHmm has reached today's start, the next start is the
                        // same time tomorrow; otherwise it is later today. The remaining time is
                        // therefore at most one day.
                        if (Integer.parseInt(format4.format(date)) >= Integer.parseInt(mStime)) {
                            nextStart = todayStart + 60*60*24;
                        } else {
                            nextStart = todayStart;
                        }
                        long remain = (nextStart - now);
                        // Splits the remaining seconds into parts, and only hours, minutes and
                        // seconds are shown. For example, 3725 s gives 01小时02分05秒 with two-digit
                        // padding.
                        long day = remain / 86400;
                        long hour = (remain - day * 60 * 60 * 24) / 3600;
                        long min = (remain - day * 60 * 60 * 24 - hour * 60 * 60) / 60;
                        long sec = (remain - day * 60 * 60 * 24 - hour * 60 * 60 - min * 60);
                        DecimalFormat format=new DecimalFormat("00");
                        mTvStatus.setText("下次打卡还有："+format.format(hour)+"小时"+format.format(min)+"分"+format.format(sec)+"秒");
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts message 5 immediately and then every second. Each tick recomputes the countdown from
     * the wall clock, so a late tick causes no drift.
     */
    public void startTime(){
        if(mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks to mHandler once the activity is gone. Clearing the field
        // lets startTime create a new timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }



}
