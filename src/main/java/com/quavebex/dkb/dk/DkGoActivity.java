/*
 * Runs one check-in challenge screen for the time slot and room given by the starting intent.
 * onCreate wires the pull-to-refresh view, three top-rank tiles, a ViewPager with four tab buttons
 * and page dots, then fetches the period list and the top list after half a second. Every request
 * hands mHandler a what-code; the handler parses the JSON reply, fills mData, and calls addView,
 * which rebuilds one page per "day" entry and keeps parallel view arrays indexed like mData. A
 * one-second Timer posts code 5 so countdown can swap the countdown panel for the clock-in button.
 * Each entry's status (0 not joined, 1 reserved, 3 clocked in) picks the button text and what a
 * tap does: a join dialog leading to joinChallenge, or clockIn inside the time window.
 */
package com.quavebex.dkb.dk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavebex.dkb.Home3Activity;
import com.quavebex.dkb.R;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.SignupActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.AndroidWorkaround;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.DepthPageTransformer;
import com.quavebex.dkb.view.MyImageView;
import com.quavebex.dkb.view.MyPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network reply and every timer tick comes back through mHandler, so all view and mData
 * changes in this class happen on the main thread.
 */
public class DkGoActivity extends Activity {

    /**
     * Refreshing is started by a pull gesture and ended by the handler on the first reply that is
     * not a timer tick.
     */
    PullToRefreshScrollView mPullRefreshScrollView;

    Context mContext;

    /**
     * Four page dots; showView1 gives the current page the spots1 image and the other three the
     * spots2 image.
     */
    private ImageView mSpots1;
    private ImageView mSpots2;
    private ImageView mSpots3;
    private ImageView mSpots4;

    /**
     * Three tappable rank tiles. Case 6 fills slot 1 from rows of type "1", slot 2 from type "0"
     * and slot 3 from type "2", and the click handlers pass the same type numbers to
     * Home3Activity.mTopType.
     */
    private LinearLayout mTop1;
    private LinearLayout mTop2;
    private LinearLayout mTop3;
    private TextView mNickname1;
    private TextView mNickname2;
    private TextView mNickname3;
    private TextView mTopInfo1;
    private TextView mTopInfo2;
    private TextView mTopInfo3;

    private MyImageView mTopImg1;
    private MyImageView mTopImg2;
    private MyImageView mTopImg3;

    private ListView mList;

    /**
     * Index in mData of the entry whose button was tapped last; cases 2 and 4 of the handler
     * update that entry and that button.
     */
    int mPos = 0;
    /**
     * Page shown in the pager; addView puts the pager back on this page after it swaps in a new
     * adapter.
     */
    int mCurrentPage = 0;
    /**
     * Selects the page list: 0 shows myViewList, any other value shows myViewList2. countdown also
     * uses it to skip "week" rows when 0 and "day" rows when 1.
     */
    int mType = 0;
    /**
     * Set false when a drag begins and true once the pager settles, so an idle state reached while
     * it is still false means the drag did not change the page.
     */
    boolean misScrolled = true;

    /**
     * myViewList receives one inflated page for each "day" entry in mData, in mData order; addView
     * clears both lists before each rebuild.
     */
    private List<View> myViewList;
    private List<View> myViewList2;
    /**
     * One map per period row from the last list reply, keyed by the reply's field names, plus an
     * Integer "status" kept on the client. Index i here matches index i in every view array below.
     */
    private List<Map<String, Object>> mData;
    private ViewPager viewPager;

    /**
     * Each array is allocated at mData.size() by addView. Only "day" entries fill their slot, so
     * slots for other types stay null, and check and countdown test for null before using a slot.
     */
    private TextView[] mHead;
    private TextView[] mTextFail;
    private TextView[] mTextSuccess;
    private TextView[] mTextLastPeriod;
    private TextView[] mTextLastMoney;
    private TextView[] mTextTag;
    private TextView[] mTextPeople;
    private TextView[] mTextMoney;
    private TextView[] mTextHelp;
    private TextView[] mTextTime;
    private TextView[] mCountdownText;
    /**
     * Up to eight avatar views per entry, [entry][0..7].
     */
    private MyImageView[][] mImage;
    private LinearLayout[] mCountdownView;
    private Button[] mButtonBuy;

    /**
     * Non-null while the per-second tick is scheduled; addView cancels it before a rebuild and
     * onDestroy cancels it when the screen goes away.
     */
    private Timer mTimer = null;

    /**
     * Slot start time as "HHmm" and room id; onCreate replaces both from the intent extras. mStime
     * picks the title and mRid is sent by getPeriod.
     */
    private String mStime = "0600";
    private String mRid = "0";

    public static int mTopType;

    /**
     * mFormat4 parses "HHmm" and mFormat3 prints "HH:mm", so "0600" becomes "06:00" in the time
     * label.
     */
    SimpleDateFormat mFormat3 = new SimpleDateFormat("HH:mm", Locale.CHINA);
    SimpleDateFormat mFormat4 = new SimpleDateFormat("HHmm", Locale.CHINA);

    /**
     * Created with no looper argument while the activity is being built, so it runs on the main
     * thread. It is the only place replies from HttpConnUtil and timer ticks are acted on.
     */
    Handler mHandler = new Handler() {

        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            // a countdown tick (5) is no reply: it does not end a pull's refresh
            if (mPullRefreshScrollView != null && msg.what != 5
                    && mPullRefreshScrollView.isRefreshing()) // 判断是否在刷新
                mPullRefreshScrollView.onRefreshComplete();// 刷新完成

            // Codes 0, 3 and 6 are list, status and top-list replies; 2, 4, 7 and 8 are action
            // results; 1 is a text to toast; 5 is the timer tick.
            switch (msg.what) {
                // Period list reply: a JSON array whose element 0 is a header and whose elements
                // 1..n are period rows.
                case 0:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("period", obj);

                        // Cleared before parsing, so mData reflects only the latest reply and
                        // never keeps old rows next to new ones.
                        mData.clear();
                        JSONArray json = new JSONArray(obj);

                        // A reply holding only the header goes to the else branch, which rebuilds
                        // with an empty mData so old pages disappear.
                        if (json.length() > 1) {
                            for (int i = 1; i < json.length(); i++) {
                                JSONObject data = json.optJSONObject(i);
                                String moneys = data.optString("money");
                                String rid = data.optString("rid");
                                String stime = data.optString("stime");
                                String etime = data.optString("etime");
                                String type = data.optString("type");
                                String touxiang = data.optString("touxiang");
                                String period = data.optString("period");
                                String start = data.optString("starttime");
                                String end = data.optString("endtime");
                                String success = data.optString("success");
                                String fail = data.optString("fail");
                                int status = data.optInt("status");
                                String people = data.optString("people");
                                String lastpeople = data.optString("lastpeople");

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("money", moneys);
                                map.put("rid", rid);
                                map.put("starttime", start);
                                map.put("endtime", end);
                                map.put("stime", stime);
                                map.put("etime", etime);
                                map.put("type", type);
                                map.put("touxiang", touxiang);
                                map.put("period", period);
                                map.put("people", people);
                                map.put("lastpeople", lastpeople);
                                map.put("success", success);
                                map.put("fail", fail);
                                // The server status is not kept; every entry starts at 0, and
                                // check(), run next for a logged-in user, raises the entries the
                                // user has joined.
                                map.put("status", 0);
                                mData.add(map);
                            }

                            if (mData.size() > 0) {
                                addView();
                            }

                            // A positive User_ID means someone is logged in; guests see every
                            // entry as not joined.
                            if (StringTools.User_ID > 0) {
                                check();
                            }
                        } else {
                            addView(); // 没有期数: 清掉旧的页面
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Shows msg.obj as a long toast.
                case 1:
                    AndroidTools.showLongText(mContext,
                            (String) msg.obj);
                    break;
                // On back 0, entry mPos becomes reserved (1) and gets the status-1 label right
                // away, then the list is fetched again. That fetch resets statuses to 0 until the
                // follow-up check reply restores them.
                case 2:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        String msg1 = "";
                        JSONArray json = new JSONArray(obj);
                        int back = json.optJSONObject(0).optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "预约打卡成功");
                            mData.get(mPos).put("status", 1);
                            mButtonBuy[mPos]
                                    .setText(StringTools.DK_STATUS[1]);
                            getPeriod();
                        } else {
                            msg1 = json.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Status reply: element 0 carries back, and rows 1..n carry a rid and a server
                // status. Server status 0 sets the matching entry to 1 and server status 1 sets it
                // to 3. Entries whose rid is missing from the reply keep their current value.
                case 3:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("check", obj);
                        String msg1 = "";
                        JSONArray json = new JSONArray(obj);
                        int back = json.optJSONObject(0).optInt("back");
                        if (back == 0) {
                            for (int i = 1; i < json.length(); i++) {
                                JSONObject data = json.optJSONObject(i);
                                String rid = data.optString("rid");
                                int status = data.optInt("status");
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyMMdd");
                                String now = sdf.format(new Date());

                                // Each server row is matched against every entry by rid string, so
                                // duplicate rids in mData are all updated. Example: row {rid:"12",
                                // status:1} sets every entry with rid "12" to 3.
                                for (int j = 0; j < mData.size(); j++) {
                                    String rid2 = mData.get(j).get("rid")
                                            .toString();

                                    if (rid.equals(rid2)) {
                                        MyLog.showLog("status", rid + "-" + rid2 + "-"
                                                + status);
                                        // only "day" entries have a page and a button
                                        if (status == 0) {
                                            mData.get(j).put("status", 1);
                                            // Buttons exist only for "day" entries, so the label
                                            // is changed only where a slot was filled.
                                            if (mButtonBuy[j] != null) {
                                                mButtonBuy[j]
                                                        .setText(StringTools.DK_STATUS[1]);
                                            }
                                        } else if (status == 1) {
                                            mData.get(j).put("status", 3);
                                            if (mButtonBuy[j] != null) {
                                                mButtonBuy[j]
                                                        .setText(StringTools.DK_STATUS[3]);
                                            }
                                        }
                                    }
                                }
                            }
                            // The rebuild redraws hint texts and labels from the new statuses and
                            // restarts the timer.
                            if (mData.size() > 0) {
                                addView();
                            }
                        } else {
                            msg1 = json.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // On back 0, entry mPos is marked clocked in (3) with the status-3 label, then the
                // list is fetched again.
                case 4:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        String msg1 = "";
                        JSONArray json = new JSONArray(obj);
                        int back = json.optJSONObject(0).optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "打卡成功！！！");
                            mData.get(mPos).put("status", 3);
                            mButtonBuy[mPos]
                                    .setText(StringTools.DK_STATUS[3]);
                            getPeriod();
                        } else {
                            msg1 = json.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Timer tick, sent once per second by startTime's task.
                case 5:
                    countdown();
                    break;
                // Top-list reply: rows 1..n each carry a type that chooses the tile, with money
                // ("元") shown for types 0 and 1 and a count ("次") for type 2.
                case 6:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray json = new JSONArray(obj);

                        if (json.length() > 1) {
                            for (int i = 1; i < json.length(); i++) {
                                JSONObject data = json.optJSONObject(i);
                                String nickname = data.optString("nickname");
                                String touxiang = data.optString("touxiang");
                                String info = data.optString("info");
                                String type = data.optString("type");

                                // optString returns an empty string when type is absent, so such
                                // rows match none of the branches and are ignored.
                                if (type.equals("0")) {
                                    mNickname2.setText(nickname);
                                    mTopInfo2.setText(info + "元");
                                    mTopImg2.setImageURL(touxiang);
                                } else if (type.equals("1")) {
                                    mNickname1.setText(nickname);
                                    mTopInfo1.setText(info + "元");
                                    mTopImg1.setImageURL(touxiang);
                                } else if (type.equals("2")) {
                                    mNickname3.setText(nickname);
                                    mTopInfo3.setText(info + "次");
                                    mTopImg3.setImageURL(touxiang);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Join reply: on back 0 both the list and the status are fetched again; their
                // replies arrive in either order, and each ends by rebuilding the pages.
                case 7:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray json = new JSONArray(obj);
                        int back = json.optJSONObject(0).optInt("back");

                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "预约打卡成功,请关注打卡时间和日期");
                            getPeriod();
                            check();
                        } else {
                            String msg1 = json.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Clock-in reply: only back 0 is acted on, by re-reading the status; any other
                // value shows nothing.
                case 8:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back8", obj);
                        JSONArray json = new JSONArray(obj);
                        int back = json.optJSONObject(0).optInt("back");

                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "打卡成功");
                            check();
                        }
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
     * Sets up views and listeners, then schedules the first data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dk_go);

        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(android.R.id.content),
                    this);
        }

        mContext = this;

        // The starting intent must carry extras holding "stime" and "rid"; mStime is compared with
        // equals below, so it has to be non-null.
        Bundle bundle = getIntent().getExtras();
        mStime = bundle.getString("stime");
        mRid = bundle.getString("rid");

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("下拉刷新");
        mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在载入...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("放开刷新...");
        // Only pulling from the top triggers a refresh. It fetches both lists again, and the
        // handler ends the spinner when the first reply arrives.
        mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getPeriod();
                getTop();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        // The title comes from the slot start time, for example "1200" selects DK_NAME[2]. Any
        // value not listed, including the default "0600", selects DK_NAME[0].
        if (mStime.equals("0700")) {
            title.setText(StringTools.DK_NAME[1]);
        } else if (mStime.equals("2100")) {
            title.setText(StringTools.DK_NAME[5]);
        } else if (mStime.equals("1200")) {
            title.setText(StringTools.DK_NAME[2]);
        } else if (mStime.equals("1300")) {
            title.setText(StringTools.DK_NAME[3]);
        } else if (mStime.equals("1800")) {
            title.setText(StringTools.DK_NAME[4]);
        } else {
            title.setText(StringTools.DK_NAME[0]);
        }

        mNickname1 = (TextView) findViewById(R.id.top_nick1);
        mNickname2 = (TextView) findViewById(R.id.top_nick2);
        mNickname3 = (TextView) findViewById(R.id.top_nick3);

        mSpots1 = (ImageView) findViewById(R.id.spots1);
        mSpots2 = (ImageView) findViewById(R.id.spots2);
        mSpots3 = (ImageView) findViewById(R.id.spots3);
        mSpots4 = (ImageView) findViewById(R.id.spots4);

        mTopInfo1 = (TextView) findViewById(R.id.top_info1);
        mTopInfo2 = (TextView) findViewById(R.id.top_info2);
        mTopInfo3 = (TextView) findViewById(R.id.top_info3);
        mTopImg1 = (MyImageView) findViewById(R.id.top_img1);
        mTopImg2 = (MyImageView) findViewById(R.id.top_img2);
        mTopImg3 = (MyImageView) findViewById(R.id.top_img3);

        mData = new ArrayList<Map<String, Object>>();

        mTop1 = (LinearLayout) findViewById(R.id.top1);
        mTop1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tile stores its rank type in Home3Activity.mTopType, broadcasts the
                // HTTP_ACTION intent carrying MSG_TOP under MSG_UP, and closes this screen.
                Home3Activity.mTopType = 1;
                Intent intent = new Intent();
                intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
                intent.setAction(StringTools.HTTP_ACTION);
                sendBroadcast(intent);

                finish();
            }
        });
        mTop2 = (LinearLayout) findViewById(R.id.top2);
        mTop2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Home3Activity.mTopType = 0;
                Intent intent = new Intent();
                intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
                intent.setAction(StringTools.HTTP_ACTION);
                sendBroadcast(intent);

                finish();
            }
        });
        mTop3 = (LinearLayout) findViewById(R.id.top3);
        mTop3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Home3Activity.mTopType = 2;
                Intent intent = new Intent();
                intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
                intent.setAction(StringTools.HTTP_ACTION);
                sendBroadcast(intent);

                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.in_viewpager);
        myViewList = new ArrayList<View>();

        // This first adapter wraps the still-empty list; addView later replaces the adapter after
        // each rebuild.
        MyPager adapter = new MyPager(myViewList);
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        misScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        misScrolled = true;
                        mCurrentPage = viewPager.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Example: on the last page the user drags further. DRAGGING sets the flag
                        // false, no SETTLING follows, and IDLE finds it false on the last item, so
                        // the "already last" toast appears. A real page change passes through
                        // SETTLING and shows no toast.
                        if (viewPager.getCurrentItem() == viewPager
                                .getAdapter().getCount() - 1
                                && !misScrolled) {
                            AndroidTools.showShortText(mContext,
                                    "已是最后");
                        }
                        if (viewPager.getCurrentItem() == 0 && !misScrolled) {
                            AndroidTools.showShortText(mContext,
                                    "已是第一页");
                        }

                        // The flag is reset and the dots and tab buttons follow whichever page the
                        // pager stopped on.
                        misScrolled = true;
                        mCurrentPage = viewPager.getCurrentItem();
                        showView1(mCurrentPage);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {

            }
        });

        myViewList2 = new ArrayList<View>();

        // Each tab button jumps to a fixed page (0 to 3) and highlights its own dot and button
        // before moving the pager.
        mButton1 = (Button) findViewById(R.id.button_1);
        mButton1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurrentPage = 0;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });

        mButton2 = (Button) findViewById(R.id.button_2);
        mButton2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurrentPage = 1;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });

        mButton3 = (Button) findViewById(R.id.button_3);
        mButton3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurrentPage = 2;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });

        mButton4 = (Button) findViewById(R.id.button_4);
        mButton4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurrentPage = 3;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });

        // Highlights the first dot and button before any page exists.
        showView1(0);

        // The first fetch runs 500 ms later on the main thread, through a new Handler bound to
        // this thread's looper.
        new Handler().postDelayed(new Runnable() { // 延时0.5秒

            public void run() {

                getPeriod();
                getTop();
            }

        }, 500L);

    }

    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;

    /**
     * Switches between the two page lists and returns to page 0. The new adapter makes the pager
     * reload its pages.
     */
    public void type(int pager) {
        mCurrentPage = 0;
        mType = pager;
        if (pager == 0) {
            viewPager.setAdapter(new MyPager(myViewList));
        } else {
            viewPager.setAdapter(new MyPager(myViewList2));
        }
    }

    /**
     * Style 0 gives the highlighted look (drawable background, dark text); any other value removes
     * the background and uses white text.
     */
    public void bt(Button button, int style) {
        if (style == 0) {
            button.setBackgroundResource(R.drawable.home_btn);
            button.setTextColor(Color.parseColor("#272727"));
        } else {
            button.setBackground(null);
            button.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Values outside 0..3 change nothing.
     */
    public void showView1(int showPost) {
        if (showPost == 0) {
            mSpots1.setImageResource(R.drawable.spots1);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);

            bt(mButton1, 0);
            bt(mButton2, 1);
            bt(mButton3, 1);
            bt(mButton4, 1);
        } else if (showPost == 1) {
            mSpots2.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);

            bt(mButton2, 0);
            bt(mButton1, 1);
            bt(mButton3, 1);
            bt(mButton4, 1);
        } else if (showPost == 2) {
            mSpots3.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);

            bt(mButton3, 0);
            bt(mButton1, 1);
            bt(mButton2, 1);
            bt(mButton4, 1);
        } else if (showPost == 3) {
            mSpots4.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);

            bt(mButton4, 0);
            bt(mButton1, 1);
            bt(mButton2, 1);
            bt(mButton3, 1);
        }
    }

    /**
     * Confirmation dialog for joining one entry. "sure" sends joinChallenge before dismissing, and
     * the outcome arrives as handler case 7. Cancel, a touch outside or the back key only dismiss.
     */
    public void setChooseDialog(final String money, final String rid) {
        View view = getLayoutInflater().inflate(R.layout.dialog_touzhu2,
                null);
        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);
        tv1.setText(money + "元");
        tv2.setText("单日打卡");

        final Dialog dialog = new Dialog(mContext,
                R.style.Dialog_Fullscreen);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        TextView sure = (TextView) view.findViewById(R.id.sure);
        sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                joinChallenge(rid, money);
                dialog.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Each time the screen comes back, for example after login or payment screens started from a
     * page button, a logged-in user's statuses are fetched again. The reply rebuilds pages only
     * when mData is non-empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (StringTools.User_ID > 0) {
            check();
        }
    }

    /**
     * A plain GET with no body. The code 6 passed here is the handler case that fills the three
     * top tiles, and code 1 is the case that toasts a text.
     */
    private void getTop() {
        try {
            String url = "https://api.example/zq/a4_dk_topone.php";

            HttpConnUtil.okHttpGet(url, mHandler, 1, 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {rid, time} as form fields: "json" holds the AES_Encrypt output of the JSON text and
     * "sign" holds setMd5 of the same plain text. time is seconds since the epoch minus
     * StringTools.DELAY. The reply is handled by case 0.
     */
    private void getPeriod() {
        try {
            JSONObject data = new JSONObject();
            data.put("rid", mRid);
            long now = System.currentTimeMillis() / 1000 - StringTools.DELAY;
            data.put("time", now);
            String json = data.toString();

            FormBody.Builder form = new FormBody.Builder();
            form.add("json", CryptAES.AES_Encrypt(json));
            form.add("sign", AndroidTools.setMd5(json));
            String url = "https://api.example/zq/a4_dk_rid.php";

            HttpConnUtil.okHttpPost(url, form, mHandler, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same encrypted-and-signed form as getPeriod, carrying the user's uid, token and sid; the
     * reply is handled by case 3.
     */
    private void check() {
        try {
            JSONObject data = new JSONObject();
            data.put("uid", StringTools.User_ID);
            data.put("token", StringTools.TOKEN);
            data.put("sid", StringTools.SID);
            long now = System.currentTimeMillis() / 1000 - StringTools.DELAY;
            data.put("time", now);

            String json = data.toString();
            FormBody.Builder form = new FormBody.Builder();
            form.add("json", CryptAES.AES_Encrypt(json));
            form.add("sign", AndroidTools.setMd5(json));
            String url = "https://api.example/zq/a4_dk_check.php";

            HttpConnUtil.okHttpPost(url, form, mHandler, 1, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ticks immediately and then every 1000 ms on the Timer's own thread, and hands each tick to
     * mHandler so countdown runs on the main thread. The field is overwritten, so any earlier
     * timer must be cancelled first, as addView does.
     */
    public void startTime() {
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

    /**
     * Rebuilds every page from mData: stops the timer, clears the page lists, reallocates all
     * per-entry arrays, inflates a page for each "day" entry, reinstalls the adapter and restarts
     * the timer. Any exception ends the rebuild early and shows a request-error toast.
     */
    public void addView() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            myViewList.clear();
            myViewList2.clear();

            mHead = new TextView[mData.size()];
            mTextFail = new TextView[mData.size()];
            mTextPeople = new TextView[mData.size()];
            mTextSuccess = new TextView[mData.size()];
            mTextLastMoney = new TextView[mData.size()];
            mTextLastPeriod = new TextView[mData.size()];
            mTextTag = new TextView[mData.size()];
            mTextMoney = new TextView[mData.size()];
            mTextHelp = new TextView[mData.size()];
            mTextTime = new TextView[mData.size()];
            mCountdownText = new TextView[mData.size()];
            mCountdownView = new LinearLayout[mData.size()];
            mButtonBuy = new Button[mData.size()];
            // Room for eight avatars per entry, matching img1..img8 in the page layout.
            mImage = new MyImageView[mData.size()][8];

            for (int i = 0; i < mData.size(); i++) {
                String type = mData.get(i).get("type").toString();
                String money = mData.get(i).get("money").toString();
                LayoutInflater factory = getLayoutInflater();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // 查找该文件布局
                View myView = inflater.inflate(R.layout.view_dk_go, null);

                String fail = mData.get(i).get("fail").toString();
                String peopletag = mData.get(i).get("touxiang").toString();
                String success = mData.get(i).get("success").toString();
                String people = mData.get(i).get("people").toString();
                String stime = mData.get(i).get("stime").toString();
                String etime = mData.get(i).get("etime").toString();
                String lastpeople = mData.get(i).get("lastpeople").toString();
                String start = mData.get(i).get("starttime").toString();
                // status was stored as an int and boxed into an Integer, so this cast holds for
                // every entry.
                int status = (Integer) mData.get(i).get("status");

                // touxiang is a ';'-separated list of avatar URLs, for example "u1;u2;u3" gives
                // three entries.
                String[] peoples = peopletag.split(";");

                DecimalFormat df = new DecimalFormat("0.00");

                // starttime must begin with a yyMMdd date. If it does not, parse throws and the
                // outer catch ends the whole rebuild.
                SimpleDateFormat format3 = new SimpleDateFormat("yyMMdd");
                Date date2 = format3.parse(start);
                SimpleDateFormat format2 = new SimpleDateFormat("yy-MM-dd");
                String time1 = format2.format(date2);

                // Only "day" entries get a page, buttons and countdown views; other types leave
                // their array slots null.
                if (type.equals("day")) {
                    View view1 = inflater.inflate(R.layout.view_dk_go, null);
                    mHead[i] = (TextView) view1.findViewById(R.id.t1);
                    mTextFail[i] = (TextView) view1.findViewById(R.id.fail);
                    mTextHelp[i] = (TextView) view1.findViewById(R.id.gz);
                    mTextHelp[i].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle("打卡说明").setMessage("1、每天支付对应金额预约早起打卡挑战，放入打卡挑战金奖池内。\n\n2、预约打卡时间段，您在此时间段参与打卡，视为打卡成功；打卡成功不仅可以领回您所投入的打卡挑战金，还能随机瓜分当天打卡失败者的所有挑战金。\n\n3、未在预约时间段内进行打卡（例如：打卡时间已过），视为打卡失败；打卡失败后您所投入的打卡挑战金将不予退回，也不可参与瓜分当天打卡失败者的挑战金，不支持退款退赛。\n\n4、  打卡成功后获得奖金将在当天23:00前发放到您账户余额， 奖金派发时，精确到小数点后两位，您可随时提现。\n\n5、每日23:50-24:00为系统结算时间，不可进行参与支付操作；预约第二天打卡挑战，需在当日23:50前支付打卡挑战金。\n\n注意事项：\n\n一、66打卡提倡公平竞争、作弊行为或不正常操作行为将取消比赛资格，扣除挑战金。\n\n二、由于个人设备缺乏可靠性导致打卡失败，平台不予处理。\n\n三、由于不可抗力因素导致当期比赛因故无法正常进行、平台有权取消当期比赛、并将在指定时间内将预约打卡金额退还给用户").setNegativeButton("我知道了",null).show();
                        }
                    });
                    mTextFail[i].setText(fail + "人");
                    mCountdownText[i] = (TextView) view1
                            .findViewById(R.id.countdowntext);
                    mCountdownView[i] = (LinearLayout) view1
                            .findViewById(R.id.countdown);
                    mCountdownView[i].setVisibility(View.GONE);
                    mTextSuccess[i] = (TextView) view1.findViewById(R.id.success);
                    mTextLastPeriod[i] = (TextView) view1
                            .findViewById(R.id.last_period);
                    mTextLastPeriod[i].setText("" + lastpeople);
                    mTextLastMoney[i] = (TextView) view1
                            .findViewById(R.id.last_money);
                    // Last period's pool is lastpeople × money, for example 40 people at 2 gives
                    // 80. Both must parse as integers, since a value like "2.5" throws and ends
                    // the rebuild.
                    mTextLastMoney[i].setText(""
                            + (Integer.parseInt(lastpeople) * Integer.parseInt(money)));
                    mTextSuccess[i].setText(success + "人");
                    mTextPeople[i] = (TextView) view1.findViewById(R.id.people);
                    mTextTag[i] = (TextView) view1.findViewById(R.id.tig);
                    mTextTag[i].setText("温馨提示：您还没有预约打卡，现在就预约吧！");
                    // Status 1 switches the hint to the already-reserved wording; any other status
                    // keeps the not-yet-reserved hint.
                    if (status == 1) {
                        mTextTag[i].setText("温馨提示：您已预约明日打卡，记得打卡哦！");
                    }
                    mTextPeople[i].setText("当前 " + people + " 人参与" + money + "元挑战");

                    mImage[i][0] = (MyImageView) view1.findViewById(R.id.img1);
                    mImage[i][1] = (MyImageView) view1.findViewById(R.id.img2);
                    mImage[i][2] = (MyImageView) view1.findViewById(R.id.img3);
                    mImage[i][3] = (MyImageView) view1.findViewById(R.id.img4);
                    mImage[i][4] = (MyImageView) view1.findViewById(R.id.img5);
                    mImage[i][5] = (MyImageView) view1.findViewById(R.id.img6);
                    mImage[i][6] = (MyImageView) view1.findViewById(R.id.img7);
                    mImage[i][7] = (MyImageView) view1.findViewById(R.id.img8);

                    // Stops at whichever comes first, the URL count or eight slots; with fewer
                    // URLs the remaining image views are left untouched.
                    for (int j = 0; j < peoples.length && j <= 7; j++) {
                        mImage[i][j].setImageURL(peoples[j]);
                    }

                    mTextMoney[i] = (TextView) view1.findViewById(R.id.money);
                    // Current pool is people × money, for example 25 × 2 = 50.
                    mTextMoney[i].setText(""
                            + (Integer.parseInt(people) * Integer.parseInt(money)));

                    mTextTime[i] = (TextView) view1.findViewById(R.id.time);
                    // stime and etime are "HHmm" strings, so "0600" and "0630" give the label
                    // 06:00-06:30.
                    Date date = mFormat4.parse(stime);
                    String s1 = mFormat3.format(date);

                    date = mFormat4.parse(etime);
                    String s2 = mFormat3.format(date);

                    mTextTime[i].setText("打卡时间" + s1 + "-" + s2);

                    mButtonBuy[i] = (Button) view1.findViewById(R.id.bt1);
                    // Status 0 shows the pay-to-join label with the amount; any other status uses
                    // DK_STATUS at that index, so the status must be a valid index there.
                    if (status == 0) {
                        mButtonBuy[i].setText("支付" + money + "元参与打卡");
                    } else {
                        mButtonBuy[i].setText(StringTools.DK_STATUS[status]);
                    }
                    // The tag stores this entry's index so the shared click code can find its
                    // mData row and set mPos.
                    mButtonBuy[i].setTag(i);
                    mButtonBuy[i].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Guests are sent to SignupActivity; nothing is stored about the
                            // tapped entry.
                            if (StringTools.User_ID <= 0) {
                                AndroidTools.showShortText(mContext,
                                        "当前没有登陆，需要登录！");
                                Intent intent = new Intent(mContext,
                                        SignupActivity.class);
                                startActivity(intent);
                            } else {
                                mPos = (Integer) v.getTag();
                                int status = (Integer) mData.get(mPos).get("status");
                                MyLog.showLog("status", "" + status);
                                if (status == 0) {
                                    String money = mData.get(mPos).get("money")
                                            .toString();
                                    // The join is allowed only when the sum of User_SCORE and
                                    // User_SCORE2 covers the whole integer amount; otherwise the
                                    // balance is toasted and PayActivity opens.
                                    if (StringTools.User_SCORE
                                            + StringTools.User_SCORE2 < Integer
                                                .parseInt(money)) {
                                        AndroidTools
                                                .showShortText(
                                                        mContext,
                                                        "当前账户总额"
                                                                + (StringTools.User_SCORE + StringTools.User_SCORE2)
                                                                + "元,余额不足，需要充值了");

                                        Intent intent = new Intent(mContext,
                                                PayActivity.class);
                                        startActivity(intent);
                                    } else {
                                        try {
                                            // endtime is read as yyMMddHHmmss in GMT+8, and
                                            // timeLeft = end − now + DELAY·1000 in ms. Example:
                                            // end 10 s away with DELAY 0 gives 10000 > 6000, so
                                            // the dialog opens; at 5 s left the cut-off toast
                                            // shows instead. If endtime fails to parse, the dialog
                                            // opens anyway.
                                            String end = mData.get(mPos).get("endtime").toString();
                                            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
                                            format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                            Date date1 = format.parse(end);
                                            Date date2 = new Date();
                                            long timeLeft = date1.getTime() - date2.getTime() + (StringTools.DELAY * 1000);
                                            if (timeLeft > 6000) {
                                                setChooseDialog(money, mData.get(mPos).get("rid").toString());
                                            } else {
                                                AndroidTools.showShortText(mContext, "预约时间已经截止，下次再来吧");
                                            }
                                        } catch (Exception ex) {
                                            setChooseDialog(money, mData.get(mPos).get("rid").toString());
                                        }
                                    }
                                } else if (status == 1) {
                                    // Reserved entries can clock in only inside the window. Device
                                    // time minus DELAY is printed as HHmm in GMT+8 and compared as
                                    // an integer, with both ends included. Example: 06:15 gives
                                    // 615, which lies in 600..630 for stime "0600" and etime
                                    // "0630".
                                    long now = System.currentTimeMillis() - StringTools.DELAY * 1000;
                                    SimpleDateFormat format = new SimpleDateFormat("HHmm");
                                    format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                    int time2 = Integer.parseInt(format.format(now));

                                    if (time2 >= Integer.parseInt(stime)
                                            && time2 <= Integer
                                                .parseInt(etime)) {
                                        clockIn(mData.get(mPos).get("rid").toString());
                                    } else {
                                        AndroidTools.showLongText(mContext,
                                                "不在打卡时间哦。");
                                    }
                                }
                            }
                        }
                    });

                    myViewList.add(view1);
                }
            }

            // A new adapter is installed on every rebuild because the old one wraps lists that
            // have just been refilled; the saved page is then restored and ticking starts again.
            if (mType == 0) {
                viewPager.setAdapter(new MyPager(myViewList));
            } else {
                viewPager.setAdapter(new MyPager(myViewList2));
            }
            viewPager.setCurrentItem(mCurrentPage);
            startTime();
        } catch (Exception e) {
            e.printStackTrace();
            AndroidTools.showLongText(mContext, "请求异常");
        }
    }

    /**
     * Runs on every tick. For each reserved "day" entry, or "week" entry at status 1 or 3, it
     * shows a countdown to starttime while the start lies ahead; after the start, inside the
     * stime..etime window, it shows the clock-in button.
     */
    public void countdown() {
        Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
        int h = ca.get(Calendar.HOUR_OF_DAY);

        for (int i = 0; i < mData.size(); i++) {
            int status = (Integer) mData.get(i).get("status");
            String type2 = mData.get(i).get("type").toString();

            // Rows of the type the current list does not show are skipped, as are entries whose
            // views were not built.
            if (mType == 0 && type2.equals("week")) {

            } else if (mType == 1 && type2.equals("day")) {

            } else {
                if (mButtonBuy[i] == null || mCountdownView[i] == null
                        || mCountdownText[i] == null) {

                } else if (type2.equals("day") && status == 1
                        || type2.equals("week") && (status == 1 || status == 3)) {

                    try {
                        // starttime is read as yyMMddHHmm in GMT+8, and d is the number of whole
                        // seconds from DELAY-adjusted now to that moment.
                        String start = mData.get(i).get("starttime").toString();
                        String stime = mData.get(i).get("stime").toString();
                        String etime = mData.get(i).get("etime").toString();

                        SimpleDateFormat sf = new SimpleDateFormat(
                                "yyMMddHHmm", Locale.CHINA);
                        sf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                        Date date2 = sf.parse(start);
                        System.out.println(date2);
                        long startDate = date2.getTime() / 1000;
                        long nowDate = System.currentTimeMillis() / 1000 - StringTools.DELAY;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                        String time2 = sdf.format(new Date());

                        long d = startDate - nowDate;
                        long now = System.currentTimeMillis() - StringTools.DELAY * 1000;
                        SimpleDateFormat format = new SimpleDateFormat("HHmm");
                        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                        int time1 = Integer.parseInt(format.format(now));

                        // Example: d = 93784 gives 1 day, 2 h, 3 min, 4 s, shown with two-digit
                        // fields as 1天02小时03分04秒. When the day count is 0, the day part is left
                        // out.
                        if (d > 0) {
                            mButtonBuy[i].setVisibility(View.GONE);
                            mCountdownView[i].setVisibility(View.VISIBLE);
                            long day = d / (60 * 60 * 24);
                            long hour = (d - day * 60 * 60 * 24) / (60 * 60);
                            long minute = (d - day * 60 * 60 * 24 - hour * 60 * 60) / 60;
                            long second = (d - day * 60 * 60 * 24 - hour * 60 * 60 - minute * 60);
                            DecimalFormat df = new DecimalFormat("00");
                            if (day > 0) {
                                mCountdownText[i].setText("打卡倒计时：" + day + "天"
                                        + df.format(hour) + "小时"
                                        + df.format(minute) + "分"
                                        + df.format(second) + "秒");
                            } else {
                                mCountdownText[i].setText("打卡倒计时："
                                        + df.format(hour) + "小时"
                                        + df.format(minute) + "分"
                                        + df.format(second) + "秒");
                            }
                        } else {
                            // Once the start has passed and the current HHmm lies in the inclusive
                            // window, the button text is replaced with the clock-in label. Outside
                            // the window the views keep whatever the last tick set.
                            if (time1 >= Integer.parseInt(stime)
                                    && time1 <= Integer.parseInt(etime)) {
                                mButtonBuy[i].setVisibility(View.VISIBLE);
                                mCountdownView[i].setVisibility(View.GONE);
                                mButtonBuy[i].setText("点击打卡");
                            }
                        }
                    } catch (Exception e) {
                        // A bad date or time field only skips this entry for this tick; the other
                        // entries are still updated.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 重写父类方法
    @Override
    public void onDestroy() {
        // Cancelling stops further ticks, so mHandler gets no more code-5 messages once the screen
        // is gone.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Sends the join request for one entry with user identity, avatar, nickname, app version,
     * channel, amount and a device id, using the same encrypted-and-signed form as the other
     * calls. Handler case 7 receives the reply.
     */
    private void joinChallenge(String rid, String money) {
        try {
            JSONObject data = new JSONObject();
            data.put("uid", StringTools.User_ID);
            data.put("token", StringTools.TOKEN);
            data.put("sid", StringTools.SID);
            data.put("rid", rid);
            data.put("touxiang", StringTools.User_TOUXIANG);
            data.put("nickname", StringTools.User_NICKNAME);
            data.put("version", AndroidTools.getVersionName(mContext));
            data.put("channel", "android");
            data.put("money", money);
            data.put("did", StringTools.setDid());
            long now = System.currentTimeMillis() / 1000 - StringTools.DELAY;
            data.put("time", now);

            String json = data.toString();
            FormBody.Builder form = new FormBody.Builder();
            form.add("json", CryptAES.AES_Encrypt(json));
            form.add("sign", AndroidTools.setMd5(json));
            String url = "https://api.example/zq/a4_dk_add.php";

            HttpConnUtil.okHttpPost(url, form, mHandler, 1, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the clock-in request for one rid, signed like the other calls; handler case 8 receives
     * the reply and re-reads the status on success.
     */
    private void clockIn(String rid) {
        try {
            JSONObject data = new JSONObject();
            data.put("uid", StringTools.User_ID);
            data.put("token", StringTools.TOKEN);
            data.put("sid", StringTools.SID);
            data.put("rid", rid);
            long now = System.currentTimeMillis() / 1000 - StringTools.DELAY;
            data.put("time", now);

            String json = data.toString();
            FormBody.Builder form = new FormBody.Builder();
            form.add("json", CryptAES.AES_Encrypt(json));
            form.add("sign", AndroidTools.setMd5(json));
            String url = "https://api.example/zq/v3_dk_go.php";

            HttpConnUtil.okHttpPost(url, form, mHandler, 1, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
