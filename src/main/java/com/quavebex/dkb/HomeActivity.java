/*
 * Runs a home screen for paid morning check-in challenges. It loads the open day and week periods
 * and a three-slot ranking from the server, builds one pager page per open period, and sends
 * reserve, check-in and booking-status requests. Every network call is enqueued on OkHttp, and its
 * reply is posted to mHandler with a numeric code, so all parsing and view changes happen on the
 * main thread. mData and the per-row view arrays share one index space that addView rebuilds; mPos
 * records which row a pending reserve or check-in reply belongs to. A one-second Timer drives
 * countdown, and a tutorial dialog appears until its last page is confirmed.
 */
package com.quavebex.dkb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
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

import com.quavebex.dkb.user.DkDetailActivity;
import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.user.PayActivity;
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

public class HomeActivity extends Activity{

    Context mContext;

    PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Page-indicator dots for the main pager. showView1 lights its first argument and dims the
     * other three, keyed to the pager's current item.
     */
    private ImageView mSpots1,mSpots2,mSpots3,mSpots4;

    private ListView mList;
    /**
     * Holds only the rows whose server status is "0". Their "status" value is stored as an Integer
     * (0, later 1 or 3), and addView, countdown and the button listeners all read it with an (int)
     * cast, so a String must never be stored here.
     */
    private List<Map<String, Object>> mData;	//列表数据
    /**
     * Every period row from the list reply, with status kept as the server's string. Case 3 of
     * mHandler searches it by money, type and period to copy a booked period's figures into an
     * mData row.
     */
    private List<Map<String, Object>> mData2;	//开放数据

    /**
     * mPos is the mData index of the row whose button was tapped last; the case 2 and case 4
     * replies update mData and mButtonBuy at this index. mCurrentPage is the pager item seen when
     * scrolling last settled; type resets it to 0 and addView restores it after a rebuild.
     */
    int mPos=0,mCurrentPage=0;
    /**
     * Also picks which page list the adapter is built on and which rows countdown refreshes;
     * countdown skips rows of the other type.
     */
    int mType=0;    //0日挑战，1周挑战
    boolean misScrolledFirst=true;
    /**
     * Set false when a drag starts and true when the pager settles. If the pager goes idle while
     * it is still false, the drag ended without a settling phase, which the idle handler reads as
     * pushing past the first or last page.
     */
    boolean misScrolled = true;	//判断ViewPager是否滚动状态

    /**
     * At most one Timer exists: addView cancels the old one before startTime makes a new one, and
     * onDestroy cancels it too.
     */
    private Timer mTimer = null;
    //布局
    private ViewPager viewPager;
    /**
     * myViewList holds the day-challenge pages and myViewList2 the week-challenge pages. addView
     * clears and refills both, then sets a new adapter instead of notifying the old one.
     */
    private List<View> myViewList,myViewList2;
    private Button mButton1,mButton2;
    /**
     * Ranking slots. Panel 1 shows ranking type "1" as a clock time, panel 2 type "0" with a
     * currency suffix, and panel 3 type "2" with a count suffix. Each panel opens TopActivity with
     * the same type number as type2.
     */
    private TextView   mNickname1,mNickname2,mNickname3;
    private TextView   mTopInfo1,mTopInfo2,mTopInfo3;
    private MyImageView mTopImg1,mTopImg2,mTopImg3;
    private LinearLayout mTop1,mTop2,mTop3;
    //布局-日
    private TextView   mHead[],mTextFail[],mTextPeople[],mTextSuccess[],mTextLastPeriod[],mTextLastMoney[];
    /**
     * Per-row view arrays, all indexed like mData and reallocated by addView with mData.size()
     * slots. A row fills its slots only if its type is "day" or "week"; other rows leave them
     * null, which setTheme and countdown check for.
     */
    private TextView   mTextTag[],mTextMoney[],mTextHelp[],mTextTime[],mCountdownText[];
    private Button     mButtonBuy[];
    private LinearLayout  mCountdownView[],mTheme[];
    /**
     * Eight avatar slots per row, bound to img1 to img8 of the row's layout.
     */
    private MyImageView mImage[][];

    private int mDayTheme=0,mWeekTheme=0;//0为默认，1~5皮肤

    /**
     * Wires the views and listeners, then loads data 500 ms later. onResume runs before that load
     * and may call check while mData is still empty; that reply changes nothing, because case 3
     * rebuilds only when mData has rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = this;

        //下拉刷新
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("下拉刷新");// 下拉
        mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在载入...");// 刷新时
        mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
        // Pulling only from the top reloads the periods and the ranking. The spinner is stopped at
        // the start of handleMessage, so any reply (including a failure or a timer tick) ends it.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getPeriod();
                getTop();
            }
        });

        //返回
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //记录
        TextView danbi = (TextView)findViewById(R.id.menu);
        danbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A User_ID of zero or less is treated as not logged in. Otherwise the record
                // screen opens with type extra 0.
                if(StringTools.User_ID <= 0) {
                    AndroidTools.showShortText(mContext, "当前没有登陆，请登录！");
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(mContext, DkDetailActivity.class);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                }
            }
        });

        //top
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
        mData = new ArrayList<>();
        mData2 = new ArrayList<>();

        mTop1 = (LinearLayout)findViewById(R.id.top1);
        mTop1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, TopActivity.class);
                intent.putExtra("type1", 0);
                intent.putExtra("type2", 1);
                startActivity(intent);
            }
        });
        mTop2 = (LinearLayout)findViewById(R.id.top2);
        mTop2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, TopActivity.class);
                intent.putExtra("type1", 0);
                intent.putExtra("type2", 0);
                startActivity(intent);
            }
        });
        mTop3 = (LinearLayout)findViewById(R.id.top3);
        mTop3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, TopActivity.class);
                intent.putExtra("type1", 0);
                intent.putExtra("type2", 2);
                startActivity(intent);
            }
        });

        //viewapager
        viewPager = (ViewPager) findViewById(R.id.in_viewpager);
        myViewList = new ArrayList<>();
        // The adapter wraps myViewList, which stays empty until the first list reply reaches
        // addView.
        viewPager.setAdapter(new MyPager(myViewList));
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag that turns a page runs DRAGGING, SETTLING, IDLE, so misScrolled is true
                // again by IDLE and no toast shows. A drag at either end that goes straight to
                // IDLE leaves it false and triggers the matching edge toast.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE://什么都没做
                        if (viewPager.getCurrentItem()==viewPager.getAdapter().getCount()-1 && !misScrolled) {
                            AndroidTools.showShortText(mContext, "已是最后");
                        }
                        if (viewPager.getCurrentItem()==0 && !misScrolled) {
                            AndroidTools.showShortText(mContext, "已是第一页");
                        }
                        misScrolled = true;
                        // Items 1, 2 and 3 light dots 2, 3 and 4. Item 0, and any index above 3,
                        // lights dot 1, so only four dots are ever shown.
                        mCurrentPage  = viewPager.getCurrentItem();
                        if (mCurrentPage==1){
                            showView1(mSpots2,mSpots1,mSpots3,mSpots4);
                        }else if (mCurrentPage==2){
                            showView1(mSpots3,mSpots1,mSpots2,mSpots4);
                        }else if (mCurrentPage==3){
                            showView1(mSpots4,mSpots1,mSpots2,mSpots3);
                        }else{
                            showView1(mSpots1,mSpots4,mSpots2,mSpots3);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING://开始滚动
                        misScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:  //滚动结束
                        misScrolled = true;
                        mCurrentPage  = viewPager.getCurrentItem();
                        break;
                }
            }
        });

        myViewList2 = new ArrayList<>();

        mButton1 = (Button) findViewById(R.id.button_1);
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs swaps the adapter to that tab's page list. bt style 0 marks a
                // button selected and 1 unselected.
                type(0);
                bt(mButton1, 0);
                bt(mButton2, 1);
            }
        });

        mButton2 = (Button) findViewById(R.id.button_2);
        mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                HomeActivity.this.type(1);
                bt(mButton1, 1);
                bt(mButton2, 0);
            }
        });

        // Start state: the day tab is selected and the first dot is lit, matching mType 0 and
        // mCurrentPage 0.
        bt(mButton1, 0);
        bt(mButton2, 1);
        showView1(mSpots1,mSpots4,mSpots2,mSpots3);

        //初始化
        Handler handler=new Handler();
        // First load of the period list and the ranking. Each posts its own reply code, and the
        // two replies may arrive in either order.
        Runnable runnable=new Runnable(){
            @Override
            public void run() {
                getPeriod();
                getTop();
            }
        };
        handler.postDelayed(runnable, 500);

        //首次教程
        int isFist = AndroidTools.getSharedPreferencesInt(mContext,"config","first");
        // The value stays 0 until the tutorial's last-page button stores 1, so the tutorial shows
        // on every launch until then.
        if (isFist==0) {
            setFirstView();
        }

    }

    /**
     * 第一次的教学
     */
    public void setFirstView() {
        // Builds the first-run tutorial: four pages in a full-screen dialog, with an animated hand
        // hint and its own pager.
        View outerView = getLayoutInflater().inflate(R.layout.dialog_first, null);
        ImageView mHand= (ImageView)outerView.findViewById(R.id.hand);
        final ViewPager viewPager = (ViewPager)outerView.findViewById(R.id.in_viewpager);
        final List<View> mList = new ArrayList<>();
        // The tutorial pager reuses the edge-toast logic of the main pager, but with its own flag,
        // so the two pagers never disturb each other's state.
        misScrolledFirst = true;
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE://什么都没做
                        if (viewPager.getCurrentItem()==viewPager.getAdapter().getCount()-1 && !misScrolledFirst) {
                            AndroidTools.showShortText(mContext, "已是最后");
                        }
                        if (viewPager.getCurrentItem()==0 && !misScrolledFirst) {
                            AndroidTools.showShortText(mContext, "已是第一页");
                        }
                        misScrolledFirst = true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING://开始滚动
                        misScrolledFirst = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:  //滚动结束
                        misScrolledFirst = true;
                        break;
                }
            }
        });

        // Full-screen dialog with the decor padding removed and the window stretched to match
        // parent. Back or an outside touch closes it without storing the flag; only the OK button
        // on the last page does.
        final Dialog MyDialog = new Dialog(mContext,R.style.Dialog_Fullscreen);
        Window localWindow = MyDialog.getWindow();
        localWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localLayoutParams.width =  WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        localWindow.setAttributes(localLayoutParams);
        MyDialog.setContentView(outerView);
        MyDialog.setCanceledOnTouchOutside(true);
        MyDialog.setCancelable(true);
        MyDialog.show();

        // The hand slides 200 px to the right over 2100 ms and back, repeating 50 times in reverse
        // mode, then stops.
        TranslateAnimation ta = new TranslateAnimation(0, 200, 0, 0);
        ta.setDuration(2100);
        ta.setRepeatCount(50);
        ta.setRepeatMode(Animation.REVERSE);
        mHand.setAnimation(ta);

        // Each page carries its own image and dot state. The adapter is attached only after all
        // four pages are built.
        mList.add(addFirstItem(0,MyDialog));
        mList.add(addFirstItem(1,MyDialog));
        mList.add(addFirstItem(2,MyDialog));
        mList.add(addFirstItem(3,MyDialog));

        viewPager.setAdapter(new MyPager(mList));
    }

    /**
     * 切换日/周挑战页面
     */
    public void type(int type) {
        // Resets the page to 0 so that a later addView does not restore an index from the other
        // tab. A new adapter also puts the pager back on item 0.
        mCurrentPage=0;
        mType=type;
        if (type==0){
            viewPager.setAdapter(new MyPager(myViewList));
        }else{
            viewPager.setAdapter(new MyPager(myViewList2));
        }
    }

    public void bt(Button tabButton, int style) {
        // Style 0 draws the selected background with dark text; any other value clears the
        // background and uses white text.
        if (style == 0) { // 选中按钮
            tabButton.setBackgroundResource(R.drawable.home_btn);
            tabButton.setTextColor(Color.parseColor("#272727"));
        } else { // 未选中按钮
            tabButton.setBackground(null);
            tabButton.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * The first image gets the active dot drawable and the other three the inactive one.
     */
    public void showView1(ImageView img,ImageView img1,ImageView img2,ImageView img3){
        img.setImageResource(R.drawable.spots1);
        img1.setImageResource(R.drawable.spots2);
        img2.setImageResource(R.drawable.spots2);
        img3.setImageResource(R.drawable.spots2);
    }

    /**
     * Asks the user to confirm paying num to reserve. Note the argument order: the confirm button
     * calls dk1 with period first and num third.
     */
    public void setChooseDialog(final String num,final String type,final String period,final String stime) {
        View outerView = getLayoutInflater().inflate(R.layout.dialog_touzhu, null);
        TextView text1 = (TextView)outerView.findViewById(R.id.tv1);
        text1.setText("是否支付"+num+"元预约打卡挑战？");
        final Dialog MyDialog = new Dialog(mContext,R.style.Dialog_Fullscreen);;
        MyDialog.setContentView(outerView);
        MyDialog.setCanceledOnTouchOutside(true);
        MyDialog.setCancelable(true);
        MyDialog.show();

        TextView center = (TextView)outerView.findViewById(R.id.sure);
        center.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The reservation is sent before the dialog closes. Its reply arrives later as
                // code 2 and acts on mPos, which was set when the row's button was tapped.
                dk1(period,type,num,stime);
                MyDialog.dismiss();
            }
        });

        TextView cancle = (TextView)outerView.findViewById(R.id.cancel);
        cancle.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                MyDialog.dismiss();
            }
        });
    }


    @Override
    public void onResume() {
        // setTheme reapplies the theme preferences on every resume, since they may change while
        // the activity is in the background. Booking status is refreshed only for a logged-in
        // user.
        super.onResume();
        setTheme();
        if (StringTools.User_ID>0){
            check();
        }
    }

    //获取排行
    private void getTop() {
        // Plain GET for the ranking. The body is posted as code 6, and a network failure as code 1
        // with the exception text.
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.example/zq/top2.php";
            Request request = new Request.Builder().url(url).build();
            // OkHttp calls these callbacks off the main thread, so they only read the body and
            // hand it to mHandler; all views are touched in handleMessage.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = arg1+"";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = arg1.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取期次
    private void getPeriod() {
        // Plain GET for the period list. The body is posted as code 0 and a failure as code 1, and
        // case 0 then rebuilds the pages.
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.example/zq/list.php";
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = arg1+"";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = arg1.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //判断是否有打卡期次
    private void check() {
        // Asks the server which periods this user has booked. The reply is code 3, which marks
        // matching mData rows as reserved or done and rebuilds the pages.
        try {
            JSONObject json = new JSONObject();
            json.put("uid", StringTools.User_ID);
            json.put("token", StringTools.TOKEN);
            json.put("sid", StringTools.SID);
            // The time field is device seconds minus StringTools.DELAY, the same adjustment the
            // countdown and check-in window use.
            json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String data = json.toString();
            FormBody.Builder builder = new FormBody.Builder();
            // The same JSON text is sent twice: through CryptAES.AES_Encrypt as the json field,
            // and through AndroidTools.setMd5 as the sign field.
            builder.add("json", CryptAES.AES_Encrypt(data));
            builder.add("sign", AndroidTools.setMd5(data));
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.example/zq/check.php";
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = arg1+"";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = arg1.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //预约打卡
    private void dk1(final String period, String type, String num, String stime) {
        // Sends a reservation for one period with the user's avatar and nickname. The reply is
        // code 2; on success, case 2 sets the mPos row to status 1 and reloads the list.
        try {
            JSONObject json = new JSONObject();
            json.put("uid", StringTools.User_ID);
            json.put("token", StringTools.TOKEN);
            json.put("sid", StringTools.SID);
            json.put("period", period);
            json.put("touxiang", StringTools.User_TOUXIANG);
            json.put("nickname", StringTools.User_NICKNAME);
            json.put("stime", stime);
            json.put("type", type);
            json.put("money", num);
            // Built with the same concatenation as the did in case 0. For example, uid 12, period
            // "180601", money "5" and type "day" give "121806015day".
            json.put("did", StringTools.User_ID+period+num+type);
            json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String data = json.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(data));
            builder.add("sign", AndroidTools.setMd5(data));
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.example/zq/sign1.php";
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = arg1+"";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    Message message = new Message();
                    message.what = 2;
                    message.obj = arg1.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //打卡
    private void dk2(String num, String type, final String period, String did) {
        // Sends a check-in carrying only the identity fields, type, did and the adjusted time. The
        // reply is code 4; on success, case 4 sets the mPos row to status 3.
        try {
            JSONObject json = new JSONObject();
            json.put("uid", StringTools.User_ID);
            json.put("token", StringTools.TOKEN);
            json.put("sid", StringTools.SID);
            json.put("type", type);
            json.put("did", did);
            json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String data = json.toString();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(data));
            builder.add("sign", AndroidTools.setMd5(data));
            OkHttpClient client = new OkHttpClient();
            String url = "https://api.example/zq/sign2.php";
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = arg1+"";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    Message message = new Message();
                    message.what = 4;
                    message.obj = arg1.body().string();
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * This Handler is created as the activity is built on the main thread, so handleMessage runs
     * there. Codes: 0 period list, 1 network failure text, 2 reserve reply, 3 booking status, 4
     * check-in reply, 5 timer tick, 6 ranking.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message, including the once-a-second timer tick, ends a pull-to-refresh in
            // progress.
            if (mPullRefreshScrollView != null) {
                if (mPullRefreshScrollView.isRefreshing()) {
                    mPullRefreshScrollView.onRefreshComplete();
                }
            }
            switch (msg.what) {
                case 0:
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        mData.clear();
                        mData2.clear();
                        // Element 0 of the reply is a header and the rows start at index 1. A
                        // reply with one element or none takes the else branch, which rebuilds
                        // with both lists empty and so clears the pages.
                        JSONArray jsonArray = new JSONArray(back);
                        if (jsonArray.length() > 1) {
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.optJSONObject(i);
                                String money = json.optString("money");
                                String type = json.optString("type");
                                String touxiang = json.optString("touxiang");
                                String period = json.optString("period");
                                String starttime = json.optString("starttime");
                                String endtime = json.optString("endtime");
                                String success = json.optString("success");
                                String fail = json.optString("fail");
                                String status = json.optString("status");
                                String people = json.optString("people");
                                String lastpeople = json.optString("lastpeople");
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("money", money);
                                map.put("starttime", starttime);
                                map.put("endtime", endtime);
                                map.put("type", type);
                                map.put("touxiang", touxiang);
                                map.put("period", period);
                                map.put("people", people);
                                map.put("lastpeople", lastpeople);
                                map.put("success", success);
                                map.put("fail", fail);
                                map.put("status", status);
                                // Key used to match this row with the booking sent by dk1, built
                                // the same way.
                                map.put("did", StringTools.User_ID+period+money+type);
                                mData2.add(map);
                            }
                            // Second pass: copies every row whose status string is "0" into mData
                            // and stores the status as the Integer 0, as the (int) casts elsewhere
                            // require.
                            for (int i=0;i<mData2.size();i++){
                                String status = mData2.get(i).get("status").toString();
                                if (status.equals("0")){//打卡进行中
                                    String money = mData2.get(i).get("money").toString();
                                    String type = mData2.get(i).get("type").toString();
                                    String touxiang = mData2.get(i).get("touxiang").toString();
                                    String period = mData2.get(i).get("period").toString();
                                    String starttime = mData2.get(i).get("starttime").toString();
                                    String success = mData2.get(i).get("success").toString();
                                    String fail = mData2.get(i).get("fail").toString();
                                    String endtime = mData2.get(i).get("endtime").toString();
                                    String people = mData2.get(i).get("people").toString();
                                    String lastpeople = mData2.get(i).get("lastpeople").toString();
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("money", money);
                                    map.put("starttime", starttime);
                                    map.put("endtime", endtime);
                                    map.put("type", type);
                                    map.put("touxiang", touxiang);
                                    map.put("period", period);
                                    map.put("people", people);
                                    map.put("lastpeople", lastpeople);
                                    map.put("success", success);
                                    map.put("fail", fail);
                                    map.put("status", 0);
                                    map.put("did", StringTools.User_ID+period+money+type);
                                    mData.add(map);
                                }
                            }
                            // When there were no open rows and no pages were ever built (mTheme
                            // still null), the rebuild is skipped.
                            if (mData.size()>0 || mTheme!=null){ // 没有开放的挑战时也重建, 清掉旧的页面
                                addView();
                            }
                            // Chains the status check after each list load. Its reply rebuilds the
                            // pages a second time with the user's bookings applied.
                            if (StringTools.User_ID>0){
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
                case 1:
                    // Shows the failure text posted by whichever request failed; the pages stay as
                    // they were.
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 2://预约打卡
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        JSONArray jsonArray = new JSONArray(back);
                        // A back value of 0 in the header means success; any other value shows the
                        // header's msg.
                        int back1 = jsonArray.optJSONObject(0).optInt("back");
                        if (back1 == 0) {
                            AndroidTools.showLongText(mContext, "预约打卡成功");
                            // The row is marked reserved at once. The getPeriod that follows
                            // rebuilds mData from the server, and the chained check then sets the
                            // status again.
                            mData.get(mPos).put("status", 1);
                            mButtonBuy[mPos].setText(StringTools.DK_STATUS[1]);
                            //重置
                            getPeriod();
                        } else {
                            String msg1 = jsonArray.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 3://检测期次
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        JSONArray jsonArray = new JSONArray(back);
                        int back1 = jsonArray.optJSONObject(0).optInt("back");
                        if (back1 == 0) {
                            // Each booking row from index 1 is compared with every open row.
                            // uptime is treated as a yyMMdd… stamp, and only its first six
                            // characters are kept.
                            for(int i=1;i<jsonArray.length();i++){
                                JSONObject json = jsonArray.optJSONObject(i);
                                String did = json.optString("did");
                                String cmoney = json.optString("money");
                                String ctype = json.optString("type");
                                String cperiod = json.optString("period");
                                String cuptime = json.optString("uptime");
                                if(cuptime.length()>=6){
                                    cuptime=cuptime.substring(0, 6);
                                }
                                // Today's yyMMdd uses the device's default time zone, unlike the
                                // GMT+8 formatters used elsewhere.
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMdd");
                                Date date=new Date();
                                String day = sdf2.format(date);
                                for(int j=0;j<mData.size();j++){
                                    String money = mData.get(j).get("money").toString();
                                    String type = mData.get(j).get("type").toString();
                                    String period = mData.get(j).get("period").toString();
                                    // Same money, type and period, not updated today: the row
                                    // becomes reserved (status 1) and takes the booking's did.
                                    if (!day.equals(cuptime) && money.equals(cmoney) && type.equals(ctype) && period.equals(cperiod)){
                                        mData.get(j).put("status", 1);
                                        mData.get(j).put("did", did);
                                        mButtonBuy[j].setText(StringTools.DK_STATUS[1]);
                                    } else if(money.equals(cmoney) && type.equals(ctype)){
                                        for(int l=0;l<mData2.size();l++){
                                            String money2 = mData2.get(l).get("money").toString();
                                            String type2= mData2.get(l).get("type").toString();
                                            String period2 = mData2.get(l).get("period").toString();
                                            if(money2.equals(cmoney) && type2.equals(ctype) && period2.equals(cperiod)){
                                                String starttime = mData2.get(l).get("starttime").toString();
                                                String success = mData2.get(l).get("success").toString();
                                                String fail = mData2.get(l).get("fail").toString();
                                                String people = mData2.get(l).get("people").toString();
                                                String lastpeople = mData2.get(l).get("lastpeople").toString();
                                                String touxiang = mData2.get(l).get("touxiang").toString();
                                                String endtime = mData2.get(l).get("endtime").toString();
                                                mData.get(j).put("money", money2);
                                                mData.get(j).put("starttime", starttime);
                                                mData.get(j).put("endtime", endtime);
                                                mData.get(j).put("type", type2);
                                                mData.get(j).put("touxiang", touxiang);
                                                mData.get(j).put("period", period2);
                                                mData.get(j).put("people", people);
                                                mData.get(j).put("lastpeople", lastpeople);
                                                mData.get(j).put("success", success);
                                                mData.get(j).put("fail", fail);
                                                mData.get(j).put("status", 1);
                                                mData.get(j).put("did", did);
                                                if (ctype.equals("week") && (day.equals(cuptime) && money2.equals(cmoney) && type2.equals(ctype) && period2.equals(cperiod))){
                                                    mData.get(j).put("status", 3);
                                                    mButtonBuy[j].setText(StringTools.DK_STATUS[3]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The rebuild replaces the button texts set above with labels taken
                            // from the updated statuses.
                            if ( mData.size()>0){
                                addView();
                            }
                        } else {
                            String msg1 = jsonArray.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 4://打卡
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        JSONArray jsonArray = new JSONArray(back);
                        // On success the row is marked done (status 3), and the reload then brings
                        // the list and the bookings back in line with the server.
                        int back1 = jsonArray.optJSONObject(0).optInt("back");
                        if (back1 == 0) {
                            AndroidTools.showLongText(mContext, "打卡成功！！！");
                            mData.get(mPos).put("status", 3);
                            mButtonBuy[mPos].setText(StringTools.DK_STATUS[3]);
                            //重置
                            getPeriod();
                        } else {
                            String msg1 = jsonArray.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msg1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 5://Timer更新
                    // Runs once per second from the Timer started in addView.
                    countdown();
                    break;
                case 6://获取排行
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        JSONArray jsonArray = new JSONArray(back);
                        // As with the list, element 0 is skipped. The row type selects the panel,
                        // and unknown types are ignored.
                        if (jsonArray.length()> 1) {
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.optJSONObject(i);
                                String cnickname = json.optString("nickname");
                                String ctouxiang = json.optString("touxiang");
                                String cinfo = json.optString("info");
                                String ctype = json.optString("type");
                                if (ctype.equals("0")){
                                    mNickname2.setText(cnickname);
                                    mTopInfo2.setText(cinfo+"元");
                                    mTopImg2.setImageURL(ctouxiang);
                                }
                                if (ctype.equals("1")){
                                    mNickname1.setText(cnickname);
                                    try{
                                        // info is read as yyMMddHHmmss and shown as a clock time,
                                        // for example "180601063015" becomes "06:30:15". A parse
                                        // failure leaves the old text and still sets the avatar.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                                        Date date = sdf.parse(cinfo);
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                                        String mytime = sdf2.format(date);
                                        mTopInfo1.setText(mytime);
                                    }catch ( Exception e){
                                        e.printStackTrace();
                                    }
                                    mTopImg1.setImageURL(ctouxiang);
                                }
                                if (ctype.equals("2")){
                                    mNickname3.setText(cnickname);
                                    mTopInfo3.setText(cinfo+"次");
                                    mTopImg3.setImageURL(ctouxiang);
                                }
                            }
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
     * Ticks start at once and repeat every 1000 ms on the Timer's own thread, so each tick only
     * posts code 5 to mHandler.
     */
    public void startTime(){
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what=5;
                mHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    //按期次生成日/周挑战页面
    @SuppressLint("InflateParams")
    public void addView(){
        try {
            // Stops the old countdown first, so only one Timer posts ticks after the rebuild.
            if(mTimer!=null){
                mTimer.cancel();
                mTimer=null;
            }
            myViewList.clear();
            myViewList2.clear();
            // Every array gets exactly mData.size() slots, so index i in any array and in mData
            // always refers to the same row.
            mTheme = new LinearLayout[mData.size()];
            mHead =  new TextView[mData.size()];
            mTextFail =  new TextView[mData.size()];
            mTextPeople =  new TextView[mData.size()];
            mTextSuccess =  new TextView[mData.size()];
            mTextLastMoney =  new TextView[mData.size()];
            mTextLastPeriod =  new TextView[mData.size()];
            mTextTag =  new TextView[mData.size()];
            mTextMoney =  new TextView[mData.size()];
            mTextHelp =  new TextView[mData.size()];
            mTextTime =  new TextView[mData.size()];
            mCountdownText =  new TextView[mData.size()];
            mCountdownView =  new LinearLayout[mData.size()];
            mButtonBuy =  new Button[mData.size()];
            mImage = new MyImageView[mData.size()][8];

            for (int i=0;i<mData.size();i++){
                String type = mData.get(i).get("type").toString();
                String money = mData.get(i).get("money").toString();
                View view;
                LayoutInflater inflater;
                getLayoutInflater();
                inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.view_home_day, null);
                String fail = mData.get(i).get("fail").toString();
                String touxiang = mData.get(i).get("touxiang").toString();
                // touxiang is a ';'-separated list of avatar URLs; at most the first eight are
                // shown.
                String[] touxiang1 = touxiang.split(";");
                String success = mData.get(i).get("success").toString();
                String people = mData.get(i).get("people").toString();
                String lastpeople = mData.get(i).get("lastpeople").toString();
                String starttime = mData.get(i).get("starttime").toString();
                // This cast fails unless status is an Integer. The failure is caught by the outer
                // catch, which stops the rebuild after the page lists were already cleared.
                int status = (int) mData.get(i).get("status");
                DecimalFormat myformat = new DecimalFormat("0.00");
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
                // starttime is yyMMdd in the device time zone and is parsed here for every row. A
                // malformed value also ends the whole rebuild in the outer catch.
                Date date = sdf1.parse(starttime);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yy-MM-dd");
                String day = sdf2.format(date);
                if (type.equals("day")){
                    view = inflater.inflate(R.layout.view_home_day, null);
                    mTheme[i]=(LinearLayout) view.findViewById(R.id.theme);
                    mHead[i] = (TextView) view.findViewById(R.id.t1);//
                    mTextFail[i] = (TextView) view.findViewById(R.id.fail);//
                    mTextHelp[i] = (TextView) view.findViewById(R.id.gz);//
                    mTextHelp[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.putExtra("url", "https://help.example/article.php?name=about_dk.jpg");
                            startActivity(intent);
                        }
                    });
                    mTextFail[i].setText(fail+"人");
                    mCountdownText[i] = (TextView) view.findViewById(R.id.countdowntext);//
                    mCountdownView[i] = (LinearLayout) view.findViewById(R.id.countdown);//
                    mCountdownView[i].setVisibility(View.GONE);
                    mTextSuccess[i] = (TextView) view.findViewById(R.id.success);//
                    mTextLastPeriod[i] = (TextView) view.findViewById(R.id.last_period);//
                    mTextLastPeriod[i].setText("" + lastpeople);
                    mTextLastMoney[i] = (TextView) view.findViewById(R.id.last_money);//
                    // Last period's pool is lastpeople times money, for example 3 people at 5 each
                    // gives 15. A non-numeric value throws and ends the rebuild.
                    mTextLastMoney[i].setText("" + Integer.parseInt(lastpeople) * Integer.parseInt(money));
                    mTextSuccess[i].setText(success+"人");
                    mTextPeople[i] = (TextView) view.findViewById(R.id.people);//
                    mTextTag[i] = (TextView) view.findViewById(R.id.tig);//
                    mTextTag[i].setText("温馨提示：您还没有预约明日打卡，现在就预约吧！");
                    if (status==1){
                        mTextTag[i].setText("温馨提示：您已预约明日打卡，记得打卡哦！");
                    }
                    mTextPeople[i].setText("当前 " + people + " 人参与" + money + "元挑战");
                    mImage[i][0] = (MyImageView) view.findViewById(R.id.img1);
                    mImage[i][1] = (MyImageView) view.findViewById(R.id.img2);
                    mImage[i][2] = (MyImageView) view.findViewById(R.id.img3);
                    mImage[i][3] = (MyImageView) view.findViewById(R.id.img4);
                    mImage[i][4] = (MyImageView) view.findViewById(R.id.img5);
                    mImage[i][5] = (MyImageView) view.findViewById(R.id.img6);
                    mImage[i][6] = (MyImageView) view.findViewById(R.id.img7);
                    mImage[i][7] = (MyImageView) view.findViewById(R.id.img8);
                    // Up to seven URLs fill the first slots in order; longer lists fill all eight
                    // slots from the first eight URLs.
                    if (touxiang1.length <= 7) {
                        for (int j = 0; j < touxiang1.length; j++) {
                            mImage[i][j].setImageURL(touxiang1[j]);
                        }
                    } else {
                        for (int j = 0; j < 8; j++) {
                            mImage[i][j].setImageURL(touxiang1[j]);
                        }
                    }
                    mTextMoney[i] = (TextView) view.findViewById(R.id.money);//
                    // Current pool is people times money, for example 40 people at 5 each gives
                    // 200.
                    mTextMoney[i].setText(""  + (Integer.parseInt(people)) * Integer.parseInt(money));
                    mTextTime[i] = (TextView) view.findViewById(R.id.time);//
                    mTextTime[i].setText("打卡时间06:00-08:00");
                    mButtonBuy[i] = (Button) view.findViewById(R.id.bt1);//
                    // Status 0 shows the pay-to-join label; other statuses index
                    // StringTools.DK_STATUS directly.
                    if (status==0){//预约打卡
                        mButtonBuy[i].setText("支付" + money + "元参与打卡");
                    }else {
                        mButtonBuy[i].setText(StringTools.DK_STATUS[status]);
                    }
                    // The tag carries the row index, so the shared listener reads the row from
                    // mData when tapped rather than capturing this loop's values.
                    mButtonBuy[i].setTag(i);
                    mButtonBuy[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(StringTools.User_ID<=0) {
                                AndroidTools.showShortText(mContext, "当前没有登陆，需要登录！");
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            }else{
                                mPos = (int)v.getTag();
                                int status = (int) mData.get(mPos).get("status");
                                if (status == 0) {//预约打卡
                                    String num = mData.get(mPos).get("money").toString();
                                    // Reserving needs User_SCORE plus User_SCORE2 to reach the
                                    // row's money. Otherwise the total is shown and the pay screen
                                    // opens.
                                    if (StringTools.User_SCORE+StringTools.User_SCORE2<Integer.parseInt(num)){
                                        AndroidTools.showShortText(mContext, "当前账户总额"+(StringTools.User_SCORE+StringTools.User_SCORE2)+"元,余额不足，需要充值了");
                                        Intent intent = new Intent(mContext, PayActivity.class);
                                        startActivity(intent);
                                    }else{
                                        try {
                                            // endtime is yyMMddHHmmss in GMT+8. diff plus DELAY
                                            // seconds in milliseconds is the time left by the
                                            // adjusted clock; 6000 ms or less closes booking. For
                                            // example, 5 seconds left gives 5000 and is refused.
                                            String etime = mData.get(mPos).get("endtime").toString();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                            Date cdate2 = sdf.parse(etime);
                                            Date now2 = new Date();
                                            long diff = cdate2.getTime()-now2.getTime();
                                            if(diff+StringTools.DELAY*1000L<=6000){
                                                AndroidTools.showShortText(mContext, "预约时间已经截止，下次再来吧");
                                            }else{
                                                setChooseDialog(num,mData.get(mPos).get("type").toString(),
                                                        mData.get(mPos).get("period").toString(),
                                                        mData.get(mPos).get("starttime").toString());
                                            }
                                        }catch ( Exception e){
                                            // If endtime cannot be parsed, the confirmation dialog
                                            // is still offered.
                                            setChooseDialog(num,mData.get(mPos).get("type").toString(),
                                                    mData.get(mPos).get("period").toString(),
                                                    mData.get(mPos).get("starttime").toString());
                                        }

                                    }
                                } else if (status==1) {//打卡
                                    // The adjusted clock is formatted as HHmm in GMT+8 and
                                    // compared as a number. For example, 07:30 gives 730 and
                                    // passes, 08:00 gives 800 and passes, and 08:01 gives 801 and
                                    // is refused.
                                    long now3 = System.currentTimeMillis() - StringTools.DELAY * 1000L;
                                    SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                    int hour2 = Integer.parseInt(sdf.format(now3));//服务器时间
                                    if (hour2>=600 && hour2<=800){
                                        dk2(mData.get(mPos).get("money").toString(), mData.get(mPos).get("type").toString(),
                                                mData.get(mPos).get("period").toString(), mData.get(mPos).get("did").toString());
                                    }else{
                                        AndroidTools.showLongText(mContext, "不在打卡时间哦。早上06:00-08:00为打卡时间");
                                    }
                                }
                            }
                        }
                    });
                    // Only day rows go to myViewList; week rows go to myViewList2 below.
                    myViewList.add(view);
                }else if (type.equals("week")){
                    view = inflater.inflate(R.layout.view_home_week, null);
                    mTheme[i]=(LinearLayout) view.findViewById(R.id.theme);
                    mHead[i] = (TextView) view.findViewById(R.id.t1);//
                    mTextFail[i] = (TextView) view.findViewById(R.id.fail);//
                    mTextHelp[i] = (TextView) view.findViewById(R.id.gz);//
                    mTextHelp[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.putExtra("url", "https://help.example/article.php?name=about_dk.jpg");
                            startActivity(intent);
                        }
                    });
                    mCountdownText[i] = (TextView) view.findViewById(R.id.countdowntext);//
                    mCountdownView[i] = (LinearLayout) view.findViewById(R.id.countdown);//
                    mCountdownView[i].setVisibility(View.GONE);
                    mTextFail[i].setText(fail+"人");
                    mTextSuccess[i] = (TextView) view.findViewById(R.id.success);//
                    mTextSuccess[i].setText(success+"人");
                    mTextLastPeriod[i] = (TextView) view.findViewById(R.id.last_period);//
                    mTextLastPeriod[i].setText("" + lastpeople);
                    mTextLastMoney[i] = (TextView) view.findViewById(R.id.last_money);//
                    mTextLastMoney[i].setText("" + Integer.parseInt(lastpeople) * Integer.parseInt(money));
                    mTextPeople[i] = (TextView) view.findViewById(R.id.people);//
                    mTextPeople[i].setText("当前 " + people + " 人参与" + money + "元挑战");
                    mImage[i][0] = (MyImageView) view.findViewById(R.id.img1);
                    mImage[i][1] = (MyImageView) view.findViewById(R.id.img2);
                    mImage[i][2] = (MyImageView) view.findViewById(R.id.img3);
                    mImage[i][3] = (MyImageView) view.findViewById(R.id.img4);
                    mImage[i][4] = (MyImageView) view.findViewById(R.id.img5);
                    mImage[i][5] = (MyImageView) view.findViewById(R.id.img6);
                    mImage[i][6] = (MyImageView) view.findViewById(R.id.img7);
                    mImage[i][7] = (MyImageView) view.findViewById(R.id.img8);
                    mTextTag[i] = (TextView) view.findViewById(R.id.tig);//
                    mTextTag[i].setText("温馨提示：您还没有预约下周打卡，现在就预约吧！");
                    // Reserved (1) or done (3) week rows choose their tip by comparing today's
                    // GMT+8 yyMMdd with starttime as plain integers.
                    if (status==1||status==3){
                        int day1 = Integer.parseInt(starttime);
                        long now3 = System.currentTimeMillis() - StringTools.DELAY * 1000L;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                        int day2 = Integer.parseInt(sdf.format(now3));
                        // A start date later than today means the booking is for next week.
                        if (day2<day1){//下周
                            mTextTag[i].setText("温馨提示：您已预约下周打卡，记得打卡哦！");
                        }else{//这周
                            SimpleDateFormat sdf3 = new SimpleDateFormat("HHmm");
                            sdf3.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                            int hour2 = Integer.parseInt(sdf3.format(now3));
                            Date now = new Date();
                            Calendar c = Calendar.getInstance();
                            c.setTime(now);
                            // DAY_OF_WEEK runs Sunday=1 to Saturday=7. Subtracting 1 and mapping 0
                            // to 7 gives Monday=1 through Sunday=7.
                            int day5 = c.get(Calendar.DAY_OF_WEEK) - 1;
                            if(day5 == 0){
                                day5 = 7;
                            }
                            // Up to 08:01 and not yet done today, today is not counted. For
                            // example, Wednesday morning shows 2 days, and later that day or once
                            // done it shows 3.
                            if (hour2<=801 && status!=3){
                                mTextTag[i].setText("温馨提示：本周您已成功打卡" + (day5-1) + "天，继续加油哦！");

                            }else{
                                mTextTag[i].setText("温馨提示：本周您已成功打卡" + day5 + "天，继续加油哦！");
                            }
                        }
                    }
                    // Stops at the eighth slot or at the end of the URL list, whichever comes
                    // first.
                    for (int j=0;j<touxiang1.length && j<=7;j++){
                        mImage[i][j].setImageURL(touxiang1[j]);
                    }
                    mTextMoney[i] = (TextView) view.findViewById(R.id.money);//
                    mTextMoney[i].setText(""  + (Integer.parseInt(people)) * Integer.parseInt(money));
                    mTextTime[i] = (TextView) view.findViewById(R.id.time);//
                    mTextTime[i].setText("打卡时间06:00-08:00");
                    mButtonBuy[i] = (Button) view.findViewById(R.id.bt1);//
                    if (status==0){//预约打卡
                        mButtonBuy[i].setText("支付" + money + "元参与打卡");
                    } else{
                        mButtonBuy[i].setText(StringTools.DK_STATUS[status]);
                    }
                    mButtonBuy[i].setTag(i);
                    mButtonBuy[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(StringTools.User_ID<=0) {
                                AndroidTools.showShortText(mContext, "当前没有登陆，需要登录！");
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            }else{
                                mPos = (int)v.getTag();
                                int status = (int) mData.get(mPos).get("status");
                                if (status == 0) {//预约打卡
                                    String num = mData.get(mPos).get("money").toString();
                                    if (StringTools.User_SCORE+StringTools.User_SCORE2<Integer.parseInt(num)){
                                        AndroidTools.showShortText(mContext, "当前账户总额"+(StringTools.User_SCORE+StringTools.User_SCORE2)+"元,余额不足，需要充值了");
                                        Intent intent = new Intent(mContext, PayActivity.class);
                                        startActivity(intent);
                                    }else{
                                        // Week reservations go straight to the dialog without the
                                        // endtime cutoff used for day rows.
                                        setChooseDialog(mData.get(mPos).get("money").toString(), mData.get(mPos).get("type").toString(),
                                                mData.get(mPos).get("period").toString(), mData.get(mPos).get("starttime").toString());
                                    }
                                } else if (status==1) {//打卡
                                    long now3 = System.currentTimeMillis() - StringTools.DELAY * 1000L;
                                    SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                                    int hour2 = Integer.parseInt(sdf.format(now3));//服务器时间
                                    if (hour2>=600 && hour2<=800){
                                        dk2(mData.get(mPos).get("money").toString(), mData.get(mPos).get("type").toString(),
                                                mData.get(mPos).get("period").toString(), mData.get(mPos).get("did").toString());
                                    }else{
                                        AndroidTools.showLongText(mContext, "不在打卡时间哦。早上6:00-8:00为打卡时间");
                                    }
                                }
                            }
                        }
                    });
                    myViewList2.add(view);
                }
            }
            // The adapter follows the selected tab. setTheme runs after all arrays are filled, and
            // the saved page is restored before the ticking starts again.
            if (mType==0){
                viewPager.setAdapter(new MyPager(myViewList));
            }else{
                viewPager.setAdapter(new MyPager(myViewList2));
            }
            setTheme();
            viewPager.setCurrentItem(mCurrentPage);
            startTime();
        } catch (Exception e) {
            e.printStackTrace();
            AndroidTools.showLongText(mContext, "请求异常");
        }
    }

    //首次教程
    public View addFirstItem(final int pos,final Dialog dialog) {
        // Builds tutorial page pos (0 to 3) with its image and lit dot. Only page 3 shows the OK
        // button.
        View view;
        LayoutInflater inflater;
        getLayoutInflater();
        inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.view_frist, null);
        ImageView mImg= (ImageView) view.findViewById(R.id.img1);
        final ImageView mSpots1= (ImageView) view.findViewById(R.id.spots1);
        final ImageView mSpots2= (ImageView) view.findViewById(R.id.spots2);
        final ImageView mSpots3= (ImageView) view.findViewById(R.id.spots3);
        final ImageView mSpots4= (ImageView) view.findViewById(R.id.spots4);
        TextView mOkBt= (TextView) view.findViewById(R.id.sure);
        mOkBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing 1 under config/first stops the tutorial from showing on later launches.
                AndroidTools.setSharedPreferencesInt(mContext,"config","first",1);
                dialog.dismiss();
            }
        });
        mOkBt.setVisibility(View.GONE);
        if (pos==0) {
            mImg.setImageResource(R.drawable.first1);
            mSpots1.setImageResource(R.drawable.spots1);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
        }else if (pos==1){
            mImg.setImageResource(R.drawable.first2);
            mSpots2.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
        }else if (pos==2){
            mImg.setImageResource(R.drawable.first3);
            mSpots3.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots4.setImageResource(R.drawable.spots2);
        }else if (pos==3){
            mImg.setImageResource(R.drawable.first4);
            mSpots4.setImageResource(R.drawable.spots1);
            mSpots1.setImageResource(R.drawable.spots2);
            mSpots2.setImageResource(R.drawable.spots2);
            mSpots3.setImageResource(R.drawable.spots2);
            mOkBt.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Runs on every tick. For each reserved row on the visible tab, it either shows the check-in
     * button or shows the time left until 06:00 GMT+8 on the row's start date.
     */
    public void countdown(){
        Calendar cal=Calendar.getInstance();
        // The device's local hour is used for the 6 to 8 checks here. The window includes the
        // whole hour 8, so 08:59 passes.
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        for (int i=0;i<mData.size();i++) {
            int status = (int) mData.get(i).get("status");
            String type = mData.get(i).get("type").toString();
            if ((mType == 0 && type.equals("week")) || (mType == 1 && type.equals("day"))) {
               continue;
            }
            // Only day rows with status 1, and week rows with status 1 or 3, that have views are
            // updated; all other rows keep the text addView gave them.
            if (mButtonBuy[i]!=null && mCountdownView[i]!=null && mCountdownText[i]!=null
                    && ((type.equals("day") && status==1) || (type.equals("week") && (status==1 || status==3)))) {//打卡
                try {
                    // "06" is appended to the yyMMdd start date, for example "180601" becomes
                    // "18060106", which parses to 06:00 GMT+8 on that date.
                    String clock = mData.get(i).get("starttime").toString()+"06";
                    SimpleDateFormat sdf =new SimpleDateFormat("yyMMddHH", Locale.CHINA);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                    Date date = sdf.parse(clock);
                    System.out.println(date);
                    //设置北京时区，并转化为时间戳
                    long a=date.getTime()/1000;//打卡时间总秒数
                    // a is the check-in start in epoch seconds, and b is now by the device clock
                    // minus DELAY seconds.
                    long b=System.currentTimeMillis()/1000- StringTools.DELAY;//此刻时间总秒数

                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
                    String day1 = sdf1.format(new Date());
                    if (type.equals("week")){
                        long day2 = Long.parseLong(mData.get(i).get("starttime").toString());
                        long day3 = Long.parseLong(day1);
                        // A week row that is reserved but not done today, inside the local 6 to 8
                        // hours, on or after its start date, shows the check-in button.
                        if (hour>=6 && hour<=8 && status!=3 && day3>=day2 && status==1){
                            mButtonBuy[i].setVisibility(View.VISIBLE);
                            mCountdownView[i].setVisibility(View.GONE);
                            mButtonBuy[i].setText("点击打卡");
                            continue;
                        }else{
                            Date now = new Date();
                            Calendar c = Calendar.getInstance();
                            c.setTime(now);
                            int day5 = c.get(Calendar.DAY_OF_WEEK) - 1;
                            // On Sunday, during those hours, a week row already done today shows a
                            // waiting message instead of a countdown.
                            if (day5==0 && status==3 && hour>=6 && hour<=8){//周日
                                mCountdownText[i].setText("打卡完成.等待系统更新");
                                continue;
                            }
                        }
                        // Once the start has passed, a moves forward by whole days to the next
                        // 06:00 after now. For example, b−a = 100000 s gives 100000/86400 = 1, so
                        // a grows by 2 days and 72800 s remain.
                        if (b>a){
                            a += 60 * 60 * 24 * ((b-a)/(60*60*24)+1);
                        }
                    }
                    // c is the seconds left. Zero or less shows the button only inside the hours;
                    // otherwise the row is left as it was.
                    long c=a-b;
                    if (c <= 0) {
                        if (hour>=6 && hour<=8) {
                            mButtonBuy[i].setVisibility(View.VISIBLE);
                            mCountdownView[i].setVisibility(View.GONE);
                            mButtonBuy[i].setText("点击打卡");
                        }
                        continue;
                    }
                    mButtonBuy[i].setVisibility(View.GONE);
                    mCountdownView[i].setVisibility(View.VISIBLE);
                    // The seconds are split into days, hours, minutes and seconds. For example,
                    // 93784 s gives 1 day, 2 h, 3 min and 4 s, shown with two-digit fields, and
                    // the day part only when nonzero.
                    b=c/(60*60*24); //天数
                    a=c-b*60*60*24;

                    c=a/(60*60); //小时数
                    a=a-c*60*60;
                    long d1=a/60; //分钟数
                    a=a-d1*60;
                    DecimalFormat df = new DecimalFormat("00");
                    if (b>0){
                        mCountdownText[i].setText("打卡倒计时：" + b + "天" + df.format(c) + "小时" + df.format(d1) + "分" + df.format(a) + "秒");
                    }else{
                        mCountdownText[i].setText("打卡倒计时：" + df.format(c) + "小时" + df.format(d1) + "分" + df.format(a) + "秒");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticking so that no code 5 messages reach the destroyed activity.
        if(mTimer!=null){
            mTimer.cancel();
            mTimer=null;
        }
    }

    /**
     * Reads the day and week theme numbers from the "theme" preferences and applies them to every
     * built page; it does nothing before the first addView.
     */
    public void setTheme(){
        mDayTheme= AndroidTools.getSharedPreferencesInt(mContext,"theme","day");
        mWeekTheme= AndroidTools.getSharedPreferencesInt(mContext,"theme","week");
        if (mTheme!=null && mHead!=null){
            for (int i=0;i<mTheme.length;i++) {
                if (mTheme[i] != null) {
                    // Relies on mTheme having one slot per mData row, which addView guarantees.
                    String type = mData.get(i).get("type").toString();
                    // Dark text is used only when both themes are 0, both are 4, or both are 5.
                    // Any other pair, such as day 4 with week 0, gives white text on every page.
                    if ((mDayTheme==0 && mWeekTheme==0) || (mDayTheme==4 && mWeekTheme==4) || (mDayTheme==5 && mWeekTheme==5)) {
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
                    // Day and week pages use separate background sets. Theme numbers outside 1 to
                    // 5 fall back to the first background.
                    if (type.equals("day")) {
                        if (mDayTheme==1) {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg2);
                        } else if (mDayTheme==2) {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg4);
                        }  else if (mDayTheme==3) {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg5);
                        } else if (mDayTheme==4) {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg6);
                        }else if (mDayTheme==5) {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg7);
                        } else {
                            mTheme[i].setBackgroundResource(R.drawable.home_bg1);
                        }
                    } else {
                        if (mWeekTheme==1) {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg2);
                        } else if (mWeekTheme==2) {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg4);
                        } else if (mWeekTheme==3) {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg5);
                        }  else if (mWeekTheme==4) {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg6);
                        } else if (mWeekTheme==5) {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg7);
                        } else {
                            mTheme[i].setBackgroundResource(R.drawable.home2_bg1);
                        }
                    }
                }
            }
        }
    }
}
