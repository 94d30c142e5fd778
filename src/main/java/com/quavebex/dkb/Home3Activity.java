/*
 * Shows one time slot of a daily punch-in challenge as swipeable pages built from a server list;
 * the slot is chosen by the "stime" extra. onCreate wires the pager, the four tab buttons and
 * pull-to-refresh, then calls getPeriod and getTop after 500 ms. Every network reply is posted as
 * a Message to mHandler, which parses it on the main thread and rebuilds the pages through
 * addView. check() then lays the user's own reservation status over mData, and a one-second Timer
 * drives countdown() to swap each reserved page's button for a countdown or a punch button.
 * Reserving goes through setChooseDialog and reservePunch; punching goes through punchIn.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.VipActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.DepthPageTransformer;
import com.quavebex.dkb.view.MyImageView;
import com.quavebex.dkb.view.MyPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.IOException;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network and timer callbacks in this class reach the fields only by posting to mHandler, so all
 * view and mData changes happen on the main thread.
 */
public class Home3Activity extends Activity {
    private static final String TAG = "Home3Activity";
    Context mContext;
    /**
     * Index into mData of the last tapped buy button, read from that button's tag. Handler cases 2
     * and 4 update this row, so a second tap before a reply arrives changes which row they touch.
     */
    int mPos = 0;
    /**
     * Page shown by viewPager. It survives addView rebuilds, so a refresh returns to the same
     * page; type() resets it to 0.
     */
    int mCurrentPage = 0;
    public static int mTopType = 0;
    /**
     * Chooses which list backs the pager: 0 uses myViewList, any other value myViewList2.
     * countdown and setTheme also branch on it.
     */
    int mType = 0;
    /**
     * Edge-swipe flags for the guide pager and the main pager. A drag clears them and settling
     * sets them again, so reaching idle while one is still false means the drag moved no page.
     */
    boolean misScrolledFirst = true;
    boolean misScrolled = true;

    /**
     * Repeating one-second ticker that posts message 5. addView and onDestroy cancel it and
     * addView starts a new one, so this field holds at most one running timer.
     */
    private Timer mTimer = null;
    /**
     * Slot start in HHmm form. onCreate replaces it with the stime extra, and it is compared with
     * fixed strings to pick the title and the records-screen type.
     */
    private String mStime = "0600";
    /**
     * Theme indices that setTheme reads from shared preferences. Day and week both 0, both 4 or
     * both 5 select dark text.
     */
    private int mDayTheme = 0;
    private int mWeekTheme = 0;
    /**
     * mFormat4 parses an HHmm string and mFormat3 prints it again with a colon, so "0630" becomes
     * "06:30" for the time label.
     */
    SimpleDateFormat mFormat3 = new SimpleDateFormat("HH:mm", Locale.CHINA);
    SimpleDateFormat mFormat4 = new SimpleDateFormat("HHmm", Locale.CHINA);
    private TextView mNickname1, mNickname2, mNickname3, mTopInfo1, mTopInfo2, mTopInfo3;
    private ImageView mSpots1, mSpots2, mSpots3, mSpots4;
    private MyImageView mTopImg1, mTopImg2, mTopImg3;
    PullToRefreshScrollView mPullRefreshScrollView;
    ViewGroup bannerContainer;
    /**
     * Per-page views, indexed in step with mData and reallocated by addView. Slots for rows whose
     * type is not "day" stay null, and countdown and setTheme check for that.
     */
    private LinearLayout[] mCountdownView;
    private TextView[] mCountdownText;
    private TextView[] mTextHelp, mTextTime, mTextMoney, mTextSuccess, mTextLastPeriod, mTextLastMoney,
            mTextPeople, mTextTag, mTextFail, mHead;
    /**
     * Up to eight avatar views per page, filled from the row's semicolon-separated touxiang
     * string.
     */
    private MyImageView[][] mImage;
    /**
     * One map per period row from the list reply, holding the string fields as sent plus an
     * Integer status. Status is 0 for none; the handler sets 1 after a reservation and 3 after a
     * punch.
     */
    private List<Map<String, Object>> mData;
    private ListView mList;
    private Button mButton1, mButton2, mButton3, mButton4;
    private LinearLayout mTop1, mTop2, mTop3;
    /**
     * addView clears both lists and fills myViewList with one page per day row.
     */
    private List<View> myViewList;
    private List<View> myViewList2;
    private ViewPager viewPager;
    private LinearLayout[] mTheme;
    /**
     * Buy button per page. Its tag holds the page index, so the shared listener code can find its
     * mData row.
     */
    private Button[] mButtonBuy;


    /**
     * Expects the launching intent to carry a String extra "stime". With no extras bundle, the
     * getString call throws; with no such key, the equals calls on mStime throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home3);
        mContext = this;
        bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mStime = bundle.getString("stime");
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("下拉刷新");
        mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在载入...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("放开刷新...");
        // Only a pull down from the top triggers a refresh. The refresh reruns the list and top
        // requests, and the spinner stops on whichever of their replies reaches mHandler first.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getPeriod();
                getTop();
            }
        });
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView menu = (TextView) findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A User_ID of zero or less means nobody is logged in, so the login screen opens
                // instead.
                if (StringTools.User_ID <= 0) {
                    AndroidTools.showShortText(mContext, "当前没有登陆，请登录！");
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, DkInfoActivity.class);
                    // The 0700 slot opens the records screen with type 2; every other slot opens
                    // it with type 1.
                    if (mStime.equals("0700")) {
                        intent.putExtra("type", 2);
                    } else {
                        intent.putExtra("type", 1);
                    }
                    startActivity(intent);
                }
            }
        });
        TextView title = (TextView) findViewById(R.id.title);
        // Maps the slot to a title index; for example, "1200" gives DK_NAME[2]. Any value not
        // listed falls back to DK_NAME[0].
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
        // mData exists before any request is sent, so every handler case finds a list to read,
        // even if its reply arrives first.
        mData = new ArrayList<Map<String, Object>>();
        mTop1 = (LinearLayout) findViewById(R.id.top1);
        mTop2 = (LinearLayout) findViewById(R.id.top2);
        mTop3 = (LinearLayout) findViewById(R.id.top3);

        viewPager = (ViewPager) findViewById(R.id.in_viewpager);
        myViewList = new ArrayList<View>();
        // The adapter wraps myViewList, which is still empty here. addView later replaces the
        // adapter once pages exist.
        MyPager myPagerAdapter = new MyPager(myViewList);
        viewPager.setAdapter(myPagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Tells an edge swipe from a real page change: dragging clears misScrolled and
                // settling sets it. If idle is reached with the flag still clear, no page moved
                // and the pager is at its first or last page.
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_DRAGGING://手势滑动，开始滑动时调用，
                        misScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING://滑动结束
                        misScrolled = true;
                        mCurrentPage = viewPager.getCurrentItem();
                        break;
                    // At idle the current item is stored, and the dots and tab buttons are
                    // restyled, so a swipe and a tab tap end in the same look.
                    case ViewPager.SCROLL_STATE_IDLE://滑动停止
                        //显示"已是最后"
                        if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !misScrolled) {
                            AndroidTools.showShortText(mContext, "已是最后");
                        }
                        if (viewPager.getCurrentItem() == 0 && !misScrolled) {
                            AndroidTools.showShortText(mContext, "已是第一页");
                        }
                        misScrolled = true;
                        mCurrentPage = viewPager.getCurrentItem();
                        showView1(mCurrentPage);
                        break;
                }
            }
        });
        myViewList2 = new ArrayList<View>();

        mButton1 = (Button) findViewById(R.id.button_1);
        mButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tab sets mCurrentPage and restyles before moving the pager, so the later
                // idle callback finds the same page and applies the same style again.
                mCurrentPage = 0;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });
        mButton2 = (Button) findViewById(R.id.button_2);
        mButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCurrentPage = 1;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });
        mButton3 = (Button) findViewById(R.id.button_3);
        mButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCurrentPage = 2;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });
        mButton4 = (Button) findViewById(R.id.button_4);
        mButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCurrentPage = 3;
                showView1(mCurrentPage);
                viewPager.setCurrentItem(mCurrentPage);
            }
        });
        // Styles tab 0 as selected before any data has loaded.
        showView1(0);


        // Both requests start together. Their replies reach mHandler as messages 0 and 6 in
        // whichever order they arrive.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPeriod();
                getTop();
            }
        }, 500);
        // A stored value of 0 shows the guide. Only the guide's last-page button stores 1, so
        // closing the guide any other way shows it again next time.
        int type = AndroidTools.getSharedPreferencesInt(mContext, "config", "first");
        if (type == 0) {
            setFirstView();
        }

    }

    /**
     * Builds a full-screen guide dialog of four pages with a sliding hand hint. The pages come
     * from addFirstItem, and each one gets the dialog so its confirm button can close it.
     */
    public void setFirstView() {

        LayoutInflater inflater2 = getLayoutInflater();
        View v3 = inflater2.inflate(R.layout.dialog_first, null);
        ImageView hand = (ImageView) v3.findViewById(R.id.hand);
        ViewPager viewPagerFirst = (ViewPager) v3.findViewById(R.id.in_viewpager);
        List<View> myViewListFirst = new ArrayList<View>();
        // Reset so a flag left from an earlier guide cannot trigger an edge toast.
        misScrolledFirst = true;
        viewPagerFirst.setPageTransformer(true, new DepthPageTransformer());
        viewPagerFirst.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_DRAGGING://手势滑动，开始滑动时调用，
                        misScrolledFirst = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING://滑动结束
                        misScrolledFirst = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE://滑动停止
                        //显示"已是最后"
                        if (viewPagerFirst.getCurrentItem() == viewPagerFirst.getAdapter().getCount() - 1 && !misScrolledFirst) {
                            AndroidTools.showShortText(mContext, "已是最后");
                        }
                        if (viewPagerFirst.getCurrentItem() == 0 && !misScrolledFirst) {
                            AndroidTools.showShortText(mContext, "已是第一页");
                        }
                        misScrolledFirst = true;
                        break;
                }
            }
        });
        // The window padding is zeroed and its size set to match the parent, so the guide covers
        // the whole screen.
        final Dialog builder = new Dialog(mContext, R.style.Dialog_Fullscreen);
        Window window = builder.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);//左、上、右、下四个方向
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        builder.setContentView(v3);
        builder.setCanceledOnTouchOutside(true);
        builder.setCancelable(true);
        builder.show();
        // Moves the hand 200 pixels right over 2100 ms, and REVERSE makes each repeat run the
        // other way. A repeat count of 50 means 51 passes, about 107 seconds in all.
        TranslateAnimation animation = new TranslateAnimation(0f, 200f, 0f, 0f);
        animation.setDuration(2100);
        animation.setRepeatCount(50);
        animation.setRepeatMode(Animation.REVERSE);
        hand.setAnimation(animation);

        View first1 = addFirstItem(0, builder);
        View first2 = addFirstItem(1, builder);
        View first3 = addFirstItem(2, builder);
        View first4 = addFirstItem(3, builder);
        myViewListFirst.add(first1);
        myViewListFirst.add(first2);
        myViewListFirst.add(first3);
        myViewListFirst.add(first4);

        MyPager myPagerAdapterFirst = new MyPager(myViewListFirst);
        viewPagerFirst.setAdapter(myPagerAdapterFirst);

    }

    /**
     * Resets mCurrentPage to 0 and rebinds the pager to myViewList for type 0, or to myViewList2
     * otherwise. mType then steers later addView, countdown and setTheme calls.
     */
    public void type(int type) {
        mCurrentPage = 0;
        mType = type;
        if (type == 0) {
            MyPager myPagerAdapter = new MyPager(myViewList);
            viewPager.setAdapter(myPagerAdapter);
        } else {
            MyPager myPagerAdapter = new MyPager(myViewList2);
            viewPager.setAdapter(myPagerAdapter);
        }
    }

    /**
     * Flag 0 gives the selected look (home_btn background, dark text). Any other flag removes the
     * background and uses white text.
     */
    public void bt(Button button, int flag) {
        if (flag == 0) {
            button.setBackgroundResource(R.drawable.home_btn);
            button.setTextColor(Color.parseColor("#272727"));
        } else {
            button.setBackground(null);
            button.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Marks page pos as current: its dot gets spots1 and its tab the selected look, while the
     * other three dots get spots2 and their tabs the plain look. Values outside 0 to 3 change
     * nothing.
     */
    public void showView1(int pos) {

        if (pos == 0) {

            mSpots1.setImageResource(R.drawable.spots1);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
            bt(mButton1, 0);
            bt(mButton2, 1);
            bt(mButton3, 1);
            bt(mButton4, 1);

        } else if (pos == 1) {

            mSpots2.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
            bt(mButton2, 0);
            bt(mButton1, 1);
            bt(mButton3, 1);
            bt(mButton4, 1);

        } else if (pos == 2) {

            mSpots3.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
            bt(mButton3, 0);
            bt(mButton1, 1);
            bt(mButton2, 1);
            bt(mButton4, 1);

        } else if (pos == 3) {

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
     * Asks the user to confirm a reservation of money for row rid. Confirming calls reservePunch,
     * whose reply arrives as message 7; both buttons close the dialog. The VIP link shows,
     * underlined, only when User_VIP is 0.
     */
    public void setChooseDialog(final String money, final String rid) {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_touzhu2, null);
        TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        TextView vip = (TextView) v.findViewById(R.id.vip);
        if (StringTools.User_VIP == 0) {
            vip.setVisibility(View.VISIBLE);
            TextPaint tp = vip.getPaint();
            tp.setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        } else {
            vip.setVisibility(View.GONE);
        }
        vip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(mContext, VipActivity.class);
                startActivity(intent);
            }
        });

        // The slot name repeats the title lookup from onCreate, so the dialog and the screen show
        // the same name for the same mStime.
        tv1.setText("" + money + "元");
        if (mStime.equals("0700")) {
            tv2.setText(StringTools.DK_NAME[1]);
        } else if (mStime.equals("2100")) {
            tv2.setText(StringTools.DK_NAME[5]);
        } else if (mStime.equals("1200")) {
            tv2.setText(StringTools.DK_NAME[2]);
        } else if (mStime.equals("1300")) {
            tv2.setText(StringTools.DK_NAME[3]);
        } else if (mStime.equals("1800")) {
            tv2.setText(StringTools.DK_NAME[4]);
        } else {
            tv2.setText(StringTools.DK_NAME[0]);
        }
        final Dialog builder = new Dialog(mContext, R.style.Dialog_Fullscreen);
        builder.setContentView(v);
        builder.setCanceledOnTouchOutside(true);
        builder.setCancelable(true);
        builder.show();
        TextView sure = (TextView) v.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reservePunch(rid, money);
                builder.dismiss();
            }
        });
        TextView cancel = (TextView) v.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                builder.dismiss();
            }
        });
    }


    /**
     * Reads the theme preferences again each time the screen returns, so a theme picked elsewhere
     * applies at once. When someone is logged in, it also checks the user's statuses again.
     */
    public void onResume() {
        super.onResume();
        setTheme();
        if (StringTools.User_ID > 0) {
            check();
        }
    }


    /**
     * Created as a field of the activity, so it runs on the main thread. Message codes: 0 list, 1
     * failure text, 2 and 4 mark row mPos as status 1 or 3, 3 user statuses, 5 timer tick, 6 top
     * three, 7 reservation reply, 8 punch reply.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // a countdown tick (5) is no reply: it does not end a pull's refresh
            if (mPullRefreshScrollView!=null && msg.what != 5 && mPullRefreshScrollView.isRefreshing()) {
                //结束下拉刷新
                mPullRefreshScrollView.onRefreshComplete();
            }
            switch (msg.what) {
                // Element 0 of the list reply is never read; rows start at index 1. mData is
                // cleared before parsing, so a parse error part way leaves only the rows read so
                // far and the old pages on screen.
                case 0:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("period", obj);
                        mData.clear();
                        JSONArray array = new JSONArray(obj);
                        if (array.length() > 1) {
                            int i = 1;
                            for (i = 1; i < array.length(); i++) {
                                JSONObject c = array.optJSONObject(i);
                                String money = c.optString("money");
                                String rid = c.optString("rid");
                                String starttime = c.optString("starttime");
                                String endtime = c.optString("endtime");
                                String stime = c.optString("stime");
                                String etime = c.optString("etime");
                                String type = c.optString("type");
                                String touxiang = c.optString("touxiang");
                                String period = c.optString("period");
                                String success = c.optString("success");
                                String fail = c.optString("fail");
                                c.optInt("status");
                                String people = c.optString("people");
                                String lastpeople = c.optString("lastpeople");
                                Map<String, Object> mMap = new HashMap<String, Object>();
                                mMap.put("money", money);
                                mMap.put("rid", rid);
                                mMap.put("starttime", starttime);
                                mMap.put("endtime", endtime);
                                mMap.put("stime", stime);
                                mMap.put("etime", etime);
                                mMap.put("type", type);
                                mMap.put("touxiang", touxiang);
                                mMap.put("period", period);
                                mMap.put("people", people);
                                mMap.put("lastpeople", lastpeople);
                                mMap.put("success", success);
                                mMap.put("fail", fail);
                                // 状态由 check() 的结果再更新
                                mMap.put("status", 0);
                                mData.add(mMap);
                            }
                            if (mData.size() > 0) {
                                addView();
                            }
                            // Every new row starts at status 0, so the status lookup must follow
                            // each list reload for reserved rows to show as reserved.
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
                // Failure callbacks send the exception text, and it is shown as is.
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                // On back 0, row mPos is marked 1 and its button relabelled before the list is
                // reloaded. Any other back shows the server's msg from element 0.
                case 2:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray array = new JSONArray(obj);
                        JSONObject c = array.optJSONObject(0);
                        int back = c.optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "预约打卡成功");
                            mData.get(mPos).put("status", 1);
                            mButtonBuy[mPos].setText(StringTools.DK_STATUS[1]);
                            getPeriod();
                        } else {
                            String msgAlert = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msgAlert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Element 0 holds back and msg, and each later element pairs a rid with the user's
                // status. Server status 0 becomes local 1 and server 1 becomes local 3; for
                // example, {rid:"42",status:1} turns a matching day row to 3 and its button to
                // DK_STATUS[3].
                case 3:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("check", obj);
                        JSONArray array = new JSONArray(obj);
                        JSONObject c = array.optJSONObject(0);
                        int back = c.optInt("back");
                        if (back == 0) {
                            for (int i = 1; i < array.length(); i++) {
                                JSONObject c1 = array.optJSONObject(i);
                                String rid = c1.optString("rid");
                                int status = c1.optInt("status");
                                SimpleDateFormat mFormat = new SimpleDateFormat("yyMMdd");
                                final String datetime = mFormat.format(new Date());
                                // Matches by rid across all rows, so every row that shares the rid
                                // is updated.
                                for (int j = 0; j < mData.size(); j++) {
                                    String rid2 = mData.get(j).get("rid").toString();
                                    if (rid.equals(rid2) && mButtonBuy[j] != null) { // 只有 day 期有页面和按钮
                                        MyLog.showLog("status", rid + "-" + rid2 + "-" + status);
                                        if (status == 0) {
                                            mData.get(j).put("status", 1);
                                            mButtonBuy[j].setText(StringTools.DK_STATUS[1]);
                                        } else if (status == 1) {
                                            mData.get(j).put("status", 3);
                                            mButtonBuy[j].setText(StringTools.DK_STATUS[3]);
                                        }
                                    }

                                }
                            }
                            // addView rebuilds every page from mData, so the new statuses drive
                            // the labels, tips and countdowns. It also restarts the timer.
                            if (mData.size() > 0) {
                                addView();
                            }
                        } else {
                            String msgAlert = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msgAlert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Same shape as case 2, but success marks row mPos as 3.
                case 4:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray array = new JSONArray(obj);
                        JSONObject c = array.optJSONObject(0);
                        int back = c.optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "打卡成功！！！");
                            mData.get(mPos).put("status", 3);
                            mButtonBuy[mPos].setText(StringTools.DK_STATUS[3]);
                            getPeriod();
                        } else {
                            String msgAlert = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msgAlert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // The timer tick is handled here, so countdown touches views only on the main
                // thread.
                case 5:
                    countdown();
                    break;
                // Each element after the first carries a type: "1" fills the first slot, "0" the
                // second and "2" the third. The first two slots show info with the 元 suffix and
                // the third with 次. Unknown types, and slots absent from the reply, keep their
                // previous text.
                case 6:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray array = new JSONArray(obj);
                        if (array.length() > 1) {
                            int i = 1;
                            for (i = 1; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                String nickname = json.optString("nickname");
                                String touxiang = json.optString("touxiang");
                                String info = json.optString("info");
                                String type = json.optString("type");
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
                // Reservation reply from reservePunch. Success reloads the list and the statuses
                // together; their replies may arrive in either order. The list reply asks for a
                // fresh check of its own, so statuses settle after the last check reply.
                case 7:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back", obj);
                        JSONArray array = new JSONArray(obj);
                        JSONObject c = array.optJSONObject(0);
                        int back = c.optInt("back");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "预约打卡成功,请关注打卡时间。");
                            getPeriod();
                            check();
                        } else {
                            String msgAlert = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msgAlert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // Punch reply from punchIn. Only back 0 is acted on, and it checks statuses again
                // so the row moves to status 3; any other value shows nothing.
                case 8:
                    try {
                        String obj = (String) msg.obj;
                        MyLog.showLog("back8", obj);
                        JSONArray array = new JSONArray(obj);
                        JSONObject c = array.optJSONObject(0);
                        int back = c.optInt("back");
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
     * Plain GET with no parameters. Success posts the body as message 6 and failure posts the
     * exception text as message 1. The callbacks run on an OkHttp worker thread, so they only
     * build Messages and never touch views.
     */
    private void getTop() {
        try {
            OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.punch.example/zq/a4_dk_topone.php")
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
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
                    message.what = 6;
                    // The body is read here on the worker thread. A reply with an error status
                    // still posts its body as message 6, where a body that is not a JSON array
                    // ends in the generic error toast.
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the period rows for mStime; the reply is message 0. The "json" field holds mJson
     * encrypted by CryptAES.AES_Encrypt, and the "sign" field holds AndroidTools.setMd5 of that
     * same mJson string.
     */
    private void getPeriod() {
        try {
            JSONObject c = new JSONObject();
            c.put("stime", mStime);
            // Time is in epoch seconds, moved back by StringTools.DELAY. Every request in this
            // class applies the same offset.
            c.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String mJson = c.toString();
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("json", CryptAES.AES_Encrypt(mJson));
            mBuilder.add("sign", AndroidTools.setMd5(mJson));
            OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.punch.example/zq/a4_dk_list.php")
                    .post(mBuilder.build())
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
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
     * Asks for the logged-in user's statuses, identified by User_ID, TOKEN and SID. The reply
     * arrives as message 3 and is matched to mData rows by rid.
     */
    private void check() {
        try {
            JSONObject c = new JSONObject();
            c.put("uid", StringTools.User_ID);
            c.put("token", StringTools.TOKEN);
            c.put("sid", StringTools.SID);
            c.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String mJson = c.toString();
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("json", CryptAES.AES_Encrypt(mJson));
            mBuilder.add("sign", AndroidTools.setMd5(mJson));
            OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.punch.example/zq/a4_dk_check.php")
                    .post(mBuilder.build())
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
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
     * Fires at once and then every 1000 ms on the Timer's own thread; each run only posts message
     * 5. Each call makes a new Timer and overwrites mTimer, so callers cancel the old one first,
     * as addView does.
     */
    public void startTime() {
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 5;
                mHandler.sendMessage(message);
            }
        };
        mTimer.schedule(task, 0, 1000);
    }

    /**
     * Rebuilds all pager pages from mData: stops the timer, resizes every per-page array to
     * mData.size(), inflates one page per day row, sets a new adapter, then applies the theme and
     * page again and restarts the timer. An exception, such as a money or people field that is not
     * a number, stops the rebuild after the lists were cleared, and the timer stays off.
     */
    @SuppressWarnings("deprecation")
    public void addView() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            myViewList.clear();
            myViewList2.clear();
            // Array slot i always belongs to mData row i, even for rows that get no page.
            mTheme = new LinearLayout[mData.size()];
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
            mImage = new MyImageView[mData.size()][8];
            for (int i = 0; i < mData.size(); i++) {
                String type = mData.get(i).get("type").toString();

                String money = mData.get(i).get("money").toString();


                // This first inflated view is replaced for day rows and dropped for all others;
                // only day rows add a page.
                LayoutInflater inflater = getLayoutInflater();
                inflater = LayoutInflater.from(mContext);
                View v = inflater.inflate(R.layout.view_home_day, null);
                String sf = mData.get(i).get("fail").toString();
                // Avatar URLs arrive as one semicolon-separated string; any beyond eight are
                // ignored below.
                String[] stx = mData.get(i).get("touxiang").toString().split(";");
                String sLn = mData.get(i).get("success").toString();
                String sNum = mData.get(i).get("people").toString();
                String sst = mData.get(i).get("stime").toString();
                String set = mData.get(i).get("etime").toString();
                String sp = mData.get(i).get("lastpeople").toString();
                String st = mData.get(i).get("starttime").toString();
                int status = (int) mData.get(i).get("status");
                DecimalFormat format = new DecimalFormat("0.00");
                SimpleDateFormat mFormat = new SimpleDateFormat("yyMMdd");
                // Only the leading yyMMdd part of starttime is read here. A value that cannot be
                // parsed throws and stops the whole rebuild.
                Date date = mFormat.parse(st);
                SimpleDateFormat mFormatDate = new SimpleDateFormat("yy-MM-dd");
                String datetime = mFormatDate.format(date);
                // Only rows typed "day" get a page; other types keep null slots in every per-page
                // array.
                if (type.equals("day")) {
                    v = inflater.inflate(R.layout.view_home_day, null);
                    mTheme[i] = (LinearLayout) v.findViewById(R.id.theme);
                    mHead[i] = (TextView) v.findViewById(R.id.t1);
                    mTextFail[i] = (TextView) v.findViewById(R.id.fail);
                    mTextHelp[i] = (TextView) v.findViewById(R.id.gz);
                    mTextHelp[i].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("打卡说明")
                                    .setMessage("1、每天支付对应金额预约早起打卡挑战，放入打卡挑战金奖池内。\n" +
                                            "\n" +
                                            "2、预约打卡时间段，您在此时间段参与打卡，视为打卡成功；打卡成功不仅可以领回您所投入的打卡挑战金，还能随机瓜分当天打卡失败者的所有挑战金。\n" +
                                            "\n" +
                                            "3、未在预约时间段内进行打卡（例如：打卡时间已过），视为打卡失败；打卡失败后您所投入的打卡挑战金将不予退回，也不可参与瓜分当天打卡失败者的挑战金，不支持退款退赛。\n" +
                                            "\n" +
                                            "4、普通用户每天可以预约4次打卡，vip用户可以无限制参与打卡\n" +
                                            "\n" +
                                            "5、  打卡成功后获得奖金将在当天23:00前发放到您账户余额， 奖金派发时，精确到小数点后两位，您可随时提现。\n" +
                                            "\n" +
                                            "6、每日23:50-24:00为系统结算时间，不可进行参与支付操作；预约第二天打卡挑战，需在当日23:50前支付打卡挑战金。\n" +
                                            "\n" +
                                            "注意事项：\n" +
                                            "\n" +
                                            "一、蜜蜂打卡提倡公平竞争、作弊行为或不正常操作行为将取消比赛资格，扣除挑战金。\n" +
                                            "\n" +
                                            "二、由于个人设备缺乏可靠性导致打卡失败，平台不予处理。\n" +
                                            "\n" +
                                            "三、由于不可抗力因素导致当期比赛因故无法正常进行、平台有权取消当期比赛、并将在指定时间内将预约打卡金额退还给用户")
                                    .setNegativeButton("我知道了", null)
                                    .show();
                        }
                    });
                    mTextFail[i].setText(sf + "人");
                    mCountdownText[i] = (TextView) v.findViewById(R.id.countdowntext);
                    mCountdownView[i] = (LinearLayout) v.findViewById(R.id.countdown);
                    mCountdownView[i].setVisibility(View.GONE);
                    mTextSuccess[i] = (TextView) v.findViewById(R.id.success);
                    mTextLastPeriod[i] = (TextView) v.findViewById(R.id.last_period);
                    mTextLastPeriod[i].setText("" + sp);
                    mTextLastMoney[i] = (TextView) v.findViewById(R.id.last_money);
                    // The previous prize is lastpeople times money: 12 people at 5 gives 60. Both
                    // fields must be integer strings.
                    mTextLastMoney[i].setText("" + Integer.parseInt(sp) * Integer.parseInt(money));
                    mTextSuccess[i].setText(sLn + "人");
                    mTextPeople[i] = (TextView) v.findViewById(R.id.people);
                    mTextTag[i] = (TextView) v.findViewById(R.id.tig);
                    mTextTag[i].setText("温馨提示：点击右上的'打卡记录'进入打卡页面！");
                    // Status 1 replaces the tip with one saying tomorrow's punch is booked.
                    if (status == 1) {
                        mTextTag[i].setText("温馨提示：您已预约明日打卡，点击右上的'打卡记录'进入打卡哦！");
                    }
                    mTextPeople[i].setText("当前 " + sNum + " 人参与" + money + "元挑战");
                    mImage[i][0] = (MyImageView) v.findViewById(R.id.img1);
                    mImage[i][1] = (MyImageView) v.findViewById(R.id.img2);
                    mImage[i][2] = (MyImageView) v.findViewById(R.id.img3);
                    mImage[i][3] = (MyImageView) v.findViewById(R.id.img4);
                    mImage[i][4] = (MyImageView) v.findViewById(R.id.img5);
                    mImage[i][5] = (MyImageView) v.findViewById(R.id.img6);
                    mImage[i][6] = (MyImageView) v.findViewById(R.id.img7);
                    mImage[i][7] = (MyImageView) v.findViewById(R.id.img8);
                    // Stops after index 7, so at most eight avatars show. With fewer URLs, the
                    // remaining image views are left untouched.
                    for (int j = 0; j < stx.length; j++) {
                        if (j > 7) {
                            break;
                        }
                        mImage[i][j].setImageURL(stx[j]);
                    }

                    mTextMoney[i] = (TextView) v.findViewById(R.id.money);
                    // The current pool is people times money, for example 30 × 2 = 60.
                    mTextMoney[i].setText("" + Integer.parseInt(sNum) * Integer.parseInt(money));
                    mTextTime[i] = (TextView) v.findViewById(R.id.time);
                    // Start and end are HHmm strings: stime "0600" and etime "0630" give
                    // 打卡时间06:00-06:30.
                    Date dst = mFormat4.parse(sst);
                    String start_time = mFormat3.format(dst);
                    Date det = mFormat4.parse(set);
                    String end_time = mFormat3.format(det);
                    mTextTime[i].setText("打卡时间" + start_time + "-" + end_time);
                    mButtonBuy[i] = (Button) v.findViewById(R.id.bt1);
                    // Status 0 offers payment. Any other status is used as an index into DK_STATUS
                    // for the label.
                    if (status == 0) {
                        mButtonBuy[i].setText("支付" + money + "元参与打卡");
                    } else {
                        mButtonBuy[i].setText(StringTools.DK_STATUS[status]);
                    }
                    // The tag carries i, so the listener can find its row at tap time without
                    // capturing the loop variable.
                    mButtonBuy[i].setTag(i);
                    mButtonBuy[i].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (StringTools.User_ID <= 0) {
                                AndroidTools.showShortText(mContext, "当前没有登陆，需要登录！");
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                // Status is read from mData at tap time, not fixed at build time,
                                // so a reply that has changed the row since is respected.
                                mPos = (int) view.getTag();
                                int status = (int) mData.get(mPos).get("status");
                                MyLog.showLog("status", status + "");
                                if (status == 0) {
                                    String money = mData.get(mPos).get("money").toString();
                                    // The two score fields are added together as the balance. If
                                    // the sum is below money, the payment screen opens instead.
                                    double cost = StringTools.User_SCORE + StringTools.User_SCORE2;
                                    if (cost < Integer.parseInt(money)) {
                                        AndroidTools.showShortText(mContext, "当前账户总额" + (StringTools.User_SCORE + StringTools.User_SCORE2) + "元,余额不足，需要充值了");
                                        Intent intent = new Intent(mContext, PayActivity.class);
                                        startActivity(intent);
                                    } else {
                                        try {
                                            // endtime is a full yyMMddHHmmss stamp in GMT+8.
                                            // Booking needs more than 6000 ms left after adding
                                            // DELAY seconds back: with endtime 10 s away and DELAY
                                            // 0, l is 10000 and the dialog opens.
                                            String stime = mData.get(mPos).get("endtime").toString();
                                            SimpleDateFormat start = new SimpleDateFormat("yyMMddHHmmss");
                                            start.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                            Date startDate = start.parse(stime);
                                            Date date = new Date();
                                            long l = startDate.getTime() - date.getTime();
                                            l += StringTools.DELAY * 1000;
                                            if (l <= 6000) {
                                                AndroidTools.showShortText(mContext, "预约时间已经截止，下次再来吧");
                                            } else {
                                                setChooseDialog(money, mData.get(mPos).get("rid").toString());
                                            }
                                        } catch (Exception e) {
                                            // If endtime does not parse, the dialog opens without
                                            // the deadline check.
                                            setChooseDialog(money, mData.get(mPos).get("rid").toString());
                                        }
                                    }
                                } else if (status == 1) {
                                    // Status 1 allows a punch only inside the row's stime to etime
                                    // window, compared as HHmm integers in GMT+8 on a clock moved
                                    // back by DELAY. At 06:15, 615 lies within 600 to 630 and
                                    // punchIn is sent.
                                    long now = System.currentTimeMillis() - 1000 * StringTools.DELAY;
                                    SimpleDateFormat sse = new SimpleDateFormat("HHmm");
                                    sse.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                    int nowtime = Integer.parseInt(sse.format(now));
                                    int stime = Integer.parseInt(sst);
                                    int etime = Integer.parseInt(set);
                                    if (nowtime >= stime && nowtime <= etime) {
                                        punchIn(mData.get(mPos).get("rid").toString());
                                    } else {
                                        AndroidTools.showLongText(mContext, "不在打卡时间。");
                                    }
                                }
                            }
                        }
                    });
                    myViewList.add(v);
                }

            }
            // A new MyPager is set each time, over the list that mType chooses.
            if (mType == 0) {
                MyPager myPagerAdapter = new MyPager(myViewList);
                viewPager.setAdapter(myPagerAdapter);
            } else {
                MyPager myPagerAdapter = new MyPager(myViewList2);
                viewPager.setAdapter(myPagerAdapter);
            }
            // The theme is applied once the arrays are filled, since setTheme returns early while
            // they are null; setCurrentItem then restores the page shown before the rebuild.
            setTheme();
            viewPager.setCurrentItem(mCurrentPage);
            // The timer restarts last, once mButtonBuy and the countdown arrays match mData.
            startTime();
        } catch (Exception e) {
            e.printStackTrace();
            AndroidTools.showLongText(mContext, "请求异常");
        }

    }

    /**
     * Builds guide page posc (0 to 3) with its own image and dot row. The confirm button shows
     * only on page 3; tapping it stores first = 1 so the guide stays hidden afterwards, then
     * closes the dialog.
     */
    public View addFirstItem(int posc, final Dialog builder) {
        LayoutInflater inflater = getLayoutInflater();
        inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.view_frist, null);
        ImageView img1 = (ImageView) v.findViewById(R.id.img1);
        ImageView spots1 = (ImageView) v.findViewById(R.id.spots1);
        ImageView spots2 = (ImageView) v.findViewById(R.id.spots2);
        ImageView spots3 = (ImageView) v.findViewById(R.id.spots3);
        ImageView spots4 = (ImageView) v.findViewById(R.id.spots4);
        TextView sure = (TextView) v.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidTools.setSharedPreferencesInt(mContext, "config", "first", 1);
                builder.dismiss();
            }
        });
        sure.setVisibility(View.GONE);
        if (posc == 0) {
            img1.setImageResource(R.drawable.first1);
            spots1.setImageResource(R.drawable.spots1);
            spots2.setImageResource(R.drawable.spots2);
            spots3.setImageResource(R.drawable.spots2);
            spots4.setImageResource(R.drawable.spots2);

        } else if (posc == 1) {
            img1.setImageResource(R.drawable.first2);
            spots2.setImageResource(R.drawable.spots1);
            spots1.setImageResource(R.drawable.spots2);
            spots3.setImageResource(R.drawable.spots2);
            spots4.setImageResource(R.drawable.spots2);

        } else if (posc == 2) {
            img1.setImageResource(R.drawable.first3);
            spots3.setImageResource(R.drawable.spots1);
            spots1.setImageResource(R.drawable.spots2);
            spots2.setImageResource(R.drawable.spots2);
            spots4.setImageResource(R.drawable.spots2);

        } else if (posc == 3) {
            img1.setImageResource(R.drawable.first4);
            spots4.setImageResource(R.drawable.spots1);
            spots1.setImageResource(R.drawable.spots2);
            spots2.setImageResource(R.drawable.spots2);
            spots3.setImageResource(R.drawable.spots2);
            sure.setVisibility(View.VISIBLE);

        }
        return v;
    }

    /**
     * Cancels the ticker so no new ticks are posted once the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    /**
     * Runs once per second on the main thread. For each reserved row of the active type it
     * compares starttime with the shifted clock. Before the start it hides the button and shows
     * the time left. After the start, inside the HHmm window, it shows the button as 点击打卡; outside
     * the window it leaves the row as it is.
     */
    public void countdown() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < mData.size(); i++) {
            int status = (int) mData.get(i).get("status");

            String type = mData.get(i).get("type").toString();

            // Rows of the other mode are skipped: week rows when mType is 0, day rows when it is
            // 1.
            if (mType == 0 && type.equals("week")) {
                continue;
            }
            if (mType == 1 && type.equals("day")) {
                continue;
            }
            // Null slots mean addView made no page for this row.
            if (mButtonBuy[i] == null || mCountdownView[i] == null || mCountdownText[i] == null) {
                continue;
            }
            if (!type.equals("day") && !type.equals("week")) {
                continue;
            }
            // Day rows count down only while reserved (status 1); week rows also while status is
            // 3.
            if (type.equals("day")) {


                if (status != 1) {
                    continue;
                }
            }

            if (type.equals("week")) {


                if (status != 1 && status != 3) {
                    continue;
                }
            }
            try {
                String st = mData.get(i).get("starttime").toString();
                String stime = mData.get(i).get("stime").toString();
                String etime = mData.get(i).get("etime").toString();
                // Here starttime is read down to the minute, as yyMMddHHmm in GMT+8.
                SimpleDateFormat startTime = new SimpleDateFormat("yyMMddHHmm", Locale.CHINA);
                startTime.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                java.util.Date da = startTime.parse(st);

                System.out.println(da);
                long l3 = da.getTime() / 1000;

                // Now in epoch seconds minus DELAY; after the subtraction below, l3 is the number
                // of seconds until the start.
                long l = System.currentTimeMillis() / 1000 - StringTools.DELAY;
                SimpleDateFormat mFormat = new SimpleDateFormat("yyMMdd");
                String datetime = mFormat.format(new Date());
                l3 = l3 - l;
                long now_country = System.currentTimeMillis() - StringTools.DELAY * 1000;
                SimpleDateFormat sse = new SimpleDateFormat("HHmm");
                sse.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                int nowtime = Integer.parseInt(sse.format(now_country));


                // A positive gap shows the countdown; zero or less falls through to the window
                // check.
                if (l3 > 0) {
                    mButtonBuy[i].setVisibility(View.GONE);
                    mCountdownView[i].setVisibility(View.VISIBLE);

                    // Splits the gap into days, hours, minutes and seconds: 90061 s gives 1 day, 1
                    // hour, 1 minute and 1 second, printed as 打卡倒计时：1天01小时01分01秒. The day part is
                    // left out when it is 0.
                    long day = l3 / (24 * 60 * 60);
                    l3 = l3 - day * 60 * 60 * 24;

                    long hour1 = l3 / (60 * 60);
                    l3 = l3 - hour1 * 60 * 60;

                    long minute = l3 / 60;

                    l3 = l3 - minute * 60;

                    long second = l3;
                    DecimalFormat format = new DecimalFormat("00");
                    if (day > 0) {
                        mCountdownText[i].setText("打卡倒计时：" + day + "天" + format.format(hour1) + "小时" + format.format(minute) + "分" + format.format(second) + "秒");
                    } else {
                        mCountdownText[i].setText("打卡倒计时：" + format.format(hour1) + "小时" + format.format(minute) + "分" + format.format(second) + "秒");
                    }
                } else {

                    // Inside the window the button comes back as 点击打卡. A tap on it still passes
                    // through the status check in the button listener.
                    if (nowtime >= Integer.parseInt(stime) && nowtime <= Integer.parseInt(etime)) {
                        mButtonBuy[i].setVisibility(View.VISIBLE);
                        mCountdownView[i].setVisibility(View.GONE);
                        mButtonBuy[i].setText("点击打卡");
                    } else {
                        continue;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Applies the stored day and week theme choices to every built page. It returns early before
     * the first addView, while the arrays are still null, and skips rows that have no page.
     */
    public void setTheme() {


        mDayTheme = AndroidTools.getSharedPreferencesInt(mContext, "theme", "day");
        mWeekTheme = AndroidTools.getSharedPreferencesInt(mContext, "theme", "week");
        if (mTheme == null || mHead == null) {
            return;
        }
        for (int i = 0; i < mTheme.length; i++) {

            if (mTheme[i] == null) {
                continue;
            }
            String type = mData.get(i).get("type").toString();
            // && binds tighter than ||, so this reads as three paired equality tests. Any mixed
            // pair, such as day 4 with week 0, gives white text.
            if (mDayTheme == 0 && mWeekTheme == 0 || mDayTheme == 4 && mWeekTheme == 4 || mDayTheme == 5 && mWeekTheme == 5) {
                mHead[i].setTextColor(Color.parseColor("#272727"));
                mTextMoney[i].setTextColor(Color.parseColor("#272727"));

                mTextPeople[i].setTextColor(Color.parseColor("#272727"));
                mTextHelp[i].setTextColor(Color.parseColor("#272727"));
            } else {
                mHead[i].setTextColor(Color.parseColor("#ffffff"));
                mTextMoney[i].setTextColor(Color.parseColor("#ffffff"));

                mTextPeople[i].setTextColor(Color.parseColor("#ffffff"));
                mTextHelp[i].setTextColor(Color.parseColor("#ffffff"));
            }
            // Day rows in mode 0 use the home_bg set chosen by mDayTheme; every other row uses the
            // home2_bg set chosen by mWeekTheme. Values outside 1 to 5 give the bg1 background of
            // each set.
            if (mType == 0 && type.equals("day")) {
                if (mDayTheme == 1) {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg2);
                } else if (mDayTheme == 2) {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg4);
                } else if (mDayTheme == 3) {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg5);
                } else if (mDayTheme == 4) {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg6);
                } else if (mDayTheme == 5) {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg7);
                } else {
                    mTheme[i].setBackgroundResource(R.drawable.home_bg1);
                }

            } else {
                if (mWeekTheme == 1) {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg2);
                } else if (mWeekTheme == 2) {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg4);
                } else if (mWeekTheme == 3) {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg5);
                } else if (mWeekTheme == 4) {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg6);
                } else if (mWeekTheme == 5) {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg7);
                } else {
                    mTheme[i].setBackgroundResource(R.drawable.home2_bg1);
                }

            }
        }
    }


    /**
     * Books row rid for money for the logged-in user. It sends profile details, app version,
     * channel and the did from StringTools.setDid in the same encrypted-and-signed form as the
     * other posts; the reply arrives as message 7.
     */
    private void reservePunch(String rid, String money) {
        try {
            JSONObject c = new JSONObject();
            c.put("uid", StringTools.User_ID);
            c.put("token", StringTools.TOKEN);
            c.put("sid", StringTools.SID);
            c.put("rid", rid);
            c.put("touxiang", StringTools.User_TOUXIANG);
            c.put("nickname", StringTools.User_NICKNAME);
            c.put("version", AndroidTools.getVersionName(mContext));
            c.put("channel", "android");
            c.put("money", money);
            c.put("did", StringTools.setDid());
            c.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String mJson = c.toString();
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("json", CryptAES.AES_Encrypt(mJson));
            mBuilder.add("sign", AndroidTools.setMd5(mJson));
            OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.punch.example/zq/a4_dk_add.php")
                    .post(mBuilder.build())
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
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
                    message.what = 7;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Submits a punch for row rid; the reply is message 8. On success that handler runs check()
     * again, which moves the row to status 3.
     */
    private void punchIn(String rid) {
        try {
            JSONObject c = new JSONObject();
            c.put("uid", StringTools.User_ID);
            c.put("token", StringTools.TOKEN);
            c.put("sid", StringTools.SID);
            c.put("rid", rid);
            c.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String mJson = c.toString();
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("json", CryptAES.AES_Encrypt(mJson));
            mBuilder.add("sign", AndroidTools.setMd5(mJson));
            OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.punch.example/zq/v3_dk_go.php")
                    .post(mBuilder.build())
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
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
                    message.what = 8;
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
