/*
 * Shows the "mine" screen: a header with the signed-in user's masked phone, nickname, balance and
 * avatar, plus a six-cell grid that opens account pages. All user data lives in static fields of
 * StringTools, and init() copies them into the views; onCreate, onResume, sign-out and every
 * successful server reply call it again to repaint. Network work runs on OkHttp threads and comes
 * back as Messages to mHandler, which parses the JSON on the UI thread and updates StringTools
 * before repainting. Sign-out, user-info refresh and the version check all go through this path.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.update.checkVer;
import com.quavebex.dkb.user.BankListActivity;
import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.user.MoneyDetailActivity;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.SettingActivity;
import com.quavebex.dkb.user.UserDetail2Activity;
import com.quavebex.dkb.user.UserDetailActivity;
import com.quavebex.dkb.user.VipActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen has no login state of its own: StringTools.User_ID greater than zero means signed in,
 * and every click handler and init() test that same value.
 */
public class MineActivity extends Activity {
    TextView mReward;
    TextView mCount;
	private LinearLayout mLoginYes;
    TextView mPhone;
    private TextView mScore;
    private TextView mScore2;
    MyImageView mTouxiang;
    ImageView mVip;
    GridView mGridView;
    PullToRefreshScrollView mPullRefreshScrollView;
    private Context mContext;
    private RelativeLayout mUser;
    private TextView mNname;
    private LinearLayout mUserInfo;
    private TextView mName;
    private LinearLayout mMoneyDetail;
    private RelativeLayout mTikuan_list;
    private TextView mTikuan;
    /**
     * mGridImg and mGridTitle are parallel arrays indexed by grid position, so they must keep the
     * same length and order. getCount uses the title length, so an icon array shorter than the
     * titles would fail in getView. The order must also match the position branches in
     * onItemClick.
     */
    private int[] mGridImg=new int[]{R.drawable.mine_my2,R.drawable.mine_money, R.drawable.mine_dk, R.drawable.share_icon,R.drawable.mine_about,R.drawable.mine_set};
    private String[] mGridTitle=new String[]{"我的帐户","资金明细","我的打卡","我的推广","关于我们","设置"};
    private ProgressDialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        mContext=this;
        mGridView = (GridView) findViewById(R.id.grid1);
        // The adapter reads mContext in its constructor, which is why mContext is set on the line
        // above.
        mGridView.setAdapter(new GridItemAdapter());
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions 0 to 2 open user-specific pages and redirect to LoginActivity when
                // logged out. They return early so that only one activity is started. Positions 3
                // to 5 open without any login check.
                if(position==0){
                    if(StringTools.User_ID<=0){
                        AndroidTools.showShortText(mContext,"当前没有登陆，请登录！");
                        Intent intent=new Intent(mContext,LoginActivity.class);
                        startActivity(intent);
                        return;
                    }
                    Intent intent=new Intent(mContext,UserDetailActivity.class);
                    startActivity(intent);
                }else if(position==1){
                    if(StringTools.User_ID<=0){
                        AndroidTools.showShortText(mContext,"当前没有登陆，请登录！");
                        Intent intent=new Intent(mContext,LoginActivity.class);
                        startActivity(intent);
                        return;
                    }
                    Intent intent=new Intent(mContext,MoneyDetailActivity.class);
                    startActivity(intent);

                }else if(position==2){
                    if(StringTools.User_ID<=0){
                        AndroidTools.showShortText(mContext,"当前没有登陆，请登录！");
                        Intent intent=new Intent(mContext,LoginActivity.class);
						startActivity(intent);
                        return;
                    }
                    Intent intent=new Intent(mContext,DkInfoActivity.class);
                    startActivity(intent);
                }else  if (position==999){
                } else if(position==3){
                    Intent intent=new Intent(mContext,com.quavebex.dkb.user.InvitationActivity.class);
                    startActivity(intent);
                }else if(position==4){
                    // WebActivity receives its heading and page address as the "title" and "url"
                    // extras.
                    Intent intent=new Intent(mContext,WebActivity.class);
                    intent.putExtra("title","关于我们");
                    intent.putExtra("url","https://www.app.example/article.php?name=about.jpg");
                    startActivity(intent);
                }else if(position==5){
                    Intent intent=new Intent(mContext,SettingActivity.class);
                    startActivity(intent);
                }

            }
        });
        mPullRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("下拉刷新");
        mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在载入...");
        mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("放开刷新...");
        // PULL_FROM_START allows only the downward pull at the top, so there is no load-more
        // gesture at the bottom.
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // When signed in, the cached values are repainted at once, then a fresh fetch is
                // started. mHandler ends the refresh animation when any reply or failure arrives.
                if(StringTools.User_ID>0){
                    init();
                    getUserInfo();
                } else {
                    // When logged out, nothing is fetched, so the refresh must be completed here
                    // or the spinner would never stop.
                    mPullRefreshScrollView.onRefreshComplete();
                }

            }
        });
        mLoginYes=(LinearLayout) findViewById(R.id.login_yes);
        // initViews must run before init, because init writes into the views that initViews looks
        // up.
        initViews();
        init();
    }

    private void initViews(){
        mVip=(ImageView) findViewById(R.id.vip);
        // The VIP badge starts hidden; its click listener only takes effect if the badge is made
        // visible.
        mVip.setVisibility(View.GONE);
        mVip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,VipActivity.class);
                startActivity(intent);
            }
        });
        mTouxiang=(MyImageView) findViewById(R.id.touxiang);
        mReward=(TextView) findViewById(R.id.reward);
        mPhone=(TextView) findViewById(R.id.phone);
        mCount=(TextView) findViewById(R.id.count);
        mReward.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,PayActivity.class);
                startActivity(intent);
            }
        });
        mCount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Treats a missing ID-card string, or one shorter than 15 characters, as "not
                // verified" and sends the user to UserDetail2Activity. The value is filled in by
                // case 2 of mHandler.
                if (StringTools.User_IDCARD == null || StringTools.User_IDCARD.length() < 15) {
                    AndroidTools.showShortText(mContext, "您未实名认证，请先实名认证");
                    Intent intent = new Intent(mContext, UserDetail2Activity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(mContext, BankListActivity.class);
                startActivity(intent);
            }
        });
        mUser=(RelativeLayout) findViewById(R.id.user);
        mUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header only reacts when logged out; a click while signed in does nothing.
                if(StringTools.User_ID<=0){
                    AndroidTools.showShortText(mContext,"当前没有登陆，请登录！");
                    Intent intent=new Intent(mContext,LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        mUserInfo=(LinearLayout) findViewById(R.id.userinfo);
        mName=(TextView) findViewById(R.id.name);
        mScore=(TextView) findViewById(R.id.score);
        mScore2=(TextView) findViewById(R.id.score2);

    }

    /**
     * Repaints the header from StringTools and toggles the signed-in block mLoginYes. It has no
     * side effects beyond views, so it is safe to call after any state change.
     */
    private void init(){
        MyLog.showLog("mimeuid",""+StringTools.User_ID);
        if(StringTools.User_ID>0){
            // Masks the phone by keeping the first 3 and the characters from index 7 onward, so
            // USER_PHONE needs at least 7 characters. For example, 12345678901 becomes
            // 123****8901.
            String  phone= StringTools.USER_PHONE.substring(0, 3);
            phone=phone+"****"+StringTools.USER_PHONE.substring(7);
            mName.setText(StringTools.User_NICKNAME);
            DecimalFormat decimalFormat=new DecimalFormat("0.00");
            mPhone.setText("手机号码:"+phone);
            // The total shown is score plus money at two decimals. For example, 12.5 + 3 is shown
            // as 15.50.
            mScore.setText("账户总额:"+decimalFormat.format(StringTools.User_SCORE+StringTools.User_SCORE2));
            mScore2.setText("用户  I  D:"+StringTools.User_ID);
            mLoginYes.setVisibility(View.VISIBLE);
            mTouxiang.setImageURL(StringTools.User_TOUXIANG);

        }else{
            mName.setText("点我登录");
            mPhone.setText("手机号码:");
            mScore.setText("账户总额:");
            mScore2.setText("用 户  I D:");
            // Logged-out state clears the labels, hides the signed-in block and shows the default
            // avatar.
            mLoginYes.setVisibility(View.GONE);
            mTouxiang.setImageResource(R.drawable.head1);
        }
    }

    /**
     * Asks for confirmation before signing out. Cancel only closes the dialog and leaves every
     * stored value as it was.
     */
    public void exit(){
        new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("   退出账号可能要重新登陆，是否确定退出？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SignuOut must run before User_ID is set to 0, because it reads User_ID,
                        // TOKEN and SID while building its request.
                        SignuOut();
                        // Clearing the saved phone and password keeps them from being reused for a
                        // later sign-in.
                        AndroidTools.setSharedPreferences(mContext, "user", "phone", "");
                        AndroidTools.setSharedPreferences(mContext, "user", "password", "");

                        // Setting User_ID to 0 is the logged-out marker; init then switches the
                        // header to its logged-out form.
                        StringTools.User_ID=0;
                        init();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        })
                .create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints from the shared static state each time the screen returns. Changes made by the
        // login, settings or detail screens therefore show up without a network call.
        init();

    }

    /**
     * Supplies one cell per title, inflating grid_mine and filling its name and image from the
     * parallel arrays.
     */
    class GridItemAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public GridItemAdapter() {
            this.inflater=LayoutInflater.from(mContext);
        }
        @Override
        public int getCount() {
            return mGridTitle.length;
        }

        @Override
        public Object getItem(int position) {

            return mGridTitle[position];
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView name=null;
            ImageView image=null;
            // A recycled cell reuses the TextView and ImageView cached in its ViewHolder tag. This
            // skips findViewById on every bind.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.grid_mine, null);
                name=(TextView) convertView.findViewById(R.id.name);
                image=(ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(new ViewHolder(name,image));
            }else{
                ViewHolder holder=(ViewHolder) convertView.getTag();
                name=holder.name;
                image=holder.image;
            }
            name.setText(mGridTitle[position]);
            image.setImageResource(mGridImg[position]);
            return convertView;
        }
        class ViewHolder{
            TextView name;
            ImageView image;
            public ViewHolder(TextView name,ImageView image) {
                this.name=name;
                this.image=image;
            }
        }
    }

    /**
     * Created through the no-argument Handler constructor during construction, so it binds to the
     * main looper and handleMessage runs on the UI thread. That lets network callbacks hand
     * results over here instead of touching views from OkHttp threads.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog and pull-refresh spinner are closed before the switch, so every
            // reply, success or failure, ends the loading state.
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
            if(mPullRefreshScrollView != null && mPullRefreshScrollView.isRefreshing()){
                mPullRefreshScrollView.onRefreshComplete();
            }
            switch (msg.what) {
                case 0:
                    try{
                        String json = (String) msg.obj;
                        // The expected reply is a JSON array. Element 0 is a status object with
                        // "back" (0 means success) and "msg"; element 1 holds the user record. An
                        // empty array makes optJSONObject(0) return null, and the resulting
                        // exception lands in the catch block.
                        JSONArray array=new JSONArray(json);

                        if(array.optJSONObject(0).optInt("back")==0){
                            StringTools.TOKEN=array.optJSONObject(1).optString("token");
                            StringTools.SID=array.optJSONObject(1).optString("sid");
                            // optInt yields 0 when "id" is missing, which init then treats as
                            // logged out.
                            StringTools.User_ID=array.optJSONObject(1).optInt("id");

                            getApplicationContext();

                            StringTools.User_OPENID=array.optJSONObject(1).optString("openid");
                            StringTools.User_SCORE=array.optJSONObject(1).optDouble("score");
                            StringTools.User_SCORE2=array.optJSONObject(1).optDouble("money");
                            StringTools.User_COUNT=array.optJSONObject(1).optInt("count");
                            StringTools.User_REWARD=array.optJSONObject(1).optInt("reward");
                            StringTools.User_CHONGZHI=array.optJSONObject(1).optDouble("chongzhi");
                            StringTools.User_TIKUAN=array.optJSONObject(1).optDouble("tikuan");
                            StringTools.User_VIP=array.optJSONObject(1).optInt("vip");
                            StringTools.User_STAR=array.optJSONObject(1).optInt("star");
                            StringTools.User_EXPANDID=array.optJSONObject(1).optInt("expand");
                            StringTools.User_NICKNAME=array.optJSONObject(1).optString("nickname");
                            StringTools.User_TOUXIANG=array.optJSONObject(1).optString("touxiang");
                            init();
                        }else{
                            // On a non-zero "back", the server's "msg" is shown as the error text.
                            String msg1=array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext,msg1);

                        }

                    }catch(Exception e){
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常") ;
                    }
                    break;
                case 1:
                    // Shared failure case: both getUserInfo and checkVersion report network errors
                    // here, and the text shown is the exception string.
                    AndroidTools.showLongText(mContext,"网络连接失败："+(String) msg.obj);
                    break;
                // The user-info reply: it refreshes profile fields, including phone, real name and
                // ID card, but leaves TOKEN, SID and User_ID unchanged. Parse errors are only
                // logged, with no toast.
                case 2:
                    try{
                        String json = (String) msg.obj;
                        JSONArray array=new JSONArray(json);

                        if(array.optJSONObject(0).optInt("back")==0){
                            StringTools.USER_PHONE=array.optJSONObject(1).optString("username");
                            StringTools.User_SCORE=array.optJSONObject(1).optDouble("score");
                            StringTools.User_SCORE2=array.optJSONObject(1).optDouble("money");
                            StringTools.User_COUNT=array.optJSONObject(1).optInt("count");
                            StringTools.User_REWARD=array.optJSONObject(1).optDouble("reward");
                            StringTools.User_CHONGZHI=array.optJSONObject(1).optDouble("chongzhi");
                            StringTools.User_TIKUAN=array.optJSONObject(1).optDouble("tikuan");
                            StringTools.User_VIP=array.optJSONObject(1).optInt("vip");
                            StringTools.User_OPENID=array.optJSONObject(1).optString("openid");
                            StringTools.User_EXPANDID=array.optJSONObject(1).optInt("expand");
                            StringTools.User_NICKNAME=array.optJSONObject(1).optString("nickname");
                            StringTools.User_TOUXIANG=array.optJSONObject(1).optString("touxiang");
                            StringTools.User_STAR=array.optJSONObject(1).optInt("star");
                            StringTools.User_NAME=array.optJSONObject(1).optString("name");
                            // This ID-card value drives the verification check in the mCount click
                            // handler.
                            StringTools.User_IDCARD=array.optJSONObject(1).optString("idcard");
                            init();
                        }

                    }catch(Exception e){
                        e.printStackTrace();

                    }
                    break;

                case 3:
                    AndroidTools.showLongText(mContext,"网络连接异常，请检查网络是否正常！");
                    break;
                case 4:
                    //返回版本信息
                    try{
                        String json=(String) msg.obj;
                        JSONArray array=new JSONArray(json);
                        // Offers an update only when the server's version_code is strictly greater
                        // than the installed one. For example, server 12 against installed 11
                        // shows the dialog, while 11 against 11 shows the "already latest" toast.
                        if(array.optJSONObject(0).optInt("version_code") > AndroidTools.getVersionCode(mContext)){
                            String info=array.optJSONObject(0).optString("version_info");
                            String name=array.optJSONObject(0).optString("version_name");
                            String size=array.optJSONObject(0).optString("version_size");
                            String url=array.optJSONObject(0).optString("url");
                            // APK_DOWNLOAD is stored before the dialog opens, because the dialog's
                            // link click reads it.
                            StringTools.APK_DOWNLOAD=array.optJSONObject(0).optString("siteweb");
                            // optBoolean returns false when "force" is absent, so updates are
                            // optional unless the server says otherwise.
                            boolean force=array.optJSONObject(0).optBoolean("force");
                            showUpDialog(name, info, size, url,force);

                        }else{
                            AndroidTools.showLongText(mContext,"当前版本"+AndroidTools.getVersionName(mContext)+"已是最新版本!");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext,"获取版本信息失败："+"");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Tells the server the session is ending. The request is fire-and-forget: both callbacks are
     * empty, so the local sign-out in exit() goes ahead whatever the result.
     */
    private void SignuOut(){
        try{
            JSONObject json=new JSONObject();
            json.put("uid", StringTools.User_ID);
            json.put("token", StringTools.TOKEN);
            json.put("sid", StringTools.SID);
            // The timestamp is Unix seconds minus StringTools.DELAY. For example, 12,345,678 ms
            // becomes 12,345 s, and with DELAY 5 the value sent is 12,340.
            long time=System.currentTimeMillis()/1000-StringTools.DELAY;
            json.put("time", time);
            String jsonstr=json.toString();
            FormBody.Builder builder=new FormBody.Builder();
            // The form carries the JSON encrypted with CryptAES under "json" and the MD5 of the
            // unencrypted JSON under "sign". Both must come from the same jsonstr.
            builder.add("json", CryptAES.AES_Encrypt(jsonstr));
            builder.add("sign", AndroidTools.setMd5(jsonstr));
            OkHttpClient client= AndroidTools.getUnsafeOkHttpClient();
            Request request=new Request.Builder().url("https://www.api.example/zq/sign_out.php").post(builder.build()).build();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {


                }

                @Override
                public void onFailure(Call call, IOException e) {
                }
            });

        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Builds the same uid/token/sid/time payload as SignuOut and posts it through HttpConnUtil.
     * The reply comes back through mHandler.
     */
    private void getUserInfo(){
        try{
            JSONObject json=new JSONObject();
            json.put("uid", StringTools.User_ID);
            json.put("token", StringTools.TOKEN);
            json.put("sid", StringTools.SID);
            json.put("time", System.currentTimeMillis()/1000-StringTools.DELAY);
            String jsonstr=json.toString();
            FormBody.Builder builder=new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(jsonstr));
            builder.add("sign", AndroidTools.setMd5(jsonstr));
            // The codes 1 and 2 given here match mHandler's network-failure case and its user-info
            // case.
            HttpConnUtil.okHttpPost("https://www.app.example/zq/getuserinfo.php", builder, mHandler, 1, 2);
        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Fetches the version descriptor with a GET and forwards the body as message 4, or a failure
     * as message 1. All parsing and UI work happens in mHandler.
     */
    public void checkVersion(){
        try{
            OkHttpClient client=new OkHttpClient();
            Request request=new Request.Builder().url("https://www.api.example/zq/json/zqdk.json").build();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {

                    // This callback runs on an OkHttp thread, so the result is posted to mHandler
                    // instead of being shown here.
                    Message msg = new Message();
                    msg.what = 4;
                    // The body is read to a String here, so the handler only receives text.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);

                }

                @Override
                public void onFailure(Call call, IOException e) {

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }
            });


        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Builds a full-screen update dialog from the version name, change notes and size. The url is
     * passed to checkVer.download, and force decides whether the user can decline.
     */
    private void showUpDialog(String version,String updateInfo,String size,final String url,final boolean force){

        View view = getLayoutInflater().inflate(R.layout.bmob_update_dialog, null);

        // On a non-Wi-Fi connection, the text gains a data-usage warning and the Wi-Fi indicator
        // icon is shown.
        boolean isWifi= AndroidTools.isWifi(mContext);

        ImageView iv = (ImageView) view.findViewById(R.id.bmob_update_wifi_indicator);
        TextView tvTitle = (TextView) view.findViewById(R.id.bmob_update_content);
        Button btOk= (Button) view.findViewById(R.id.bmob_update_id_ok);
        Button btCancel = (Button) view.findViewById(R.id.bmob_update_id_cancel);
        TextView link= (TextView) view.findViewById(R.id.bmob_update_link);
        final Dialog builder = new Dialog(mContext,R.style.Dialog_Fullscreen);
        link.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidTools.openSystemWeb(mContext, StringTools.APK_DOWNLOAD);
            }
        });


        if(!isWifi){
            tvTitle.setText("当前为非wifi环境,请确保流量是否足够更新 \n\n最新版本:"+version+"\n更新大小:"+size+" \n\n更新内容:\n"+updateInfo);
            iv.setVisibility(View.VISIBLE);
        }else{
            tvTitle.setText("最新版本:"+version+"\n更新大小:"+size+" \n\n更新内容:\n"+updateInfo);
            iv.setVisibility(View.GONE);
        }
        builder.setContentView(view);

        // A forced update hides the cancel button and blocks dismissal by back press or outside
        // touch.
        if(force){
            btCancel.setVisibility(View.GONE);
            builder.setCancelable(false);
        }

        // The button listeners are attached after show(); this works because clicks can only
        // arrive later on the UI thread.
        builder.show();

        btOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {               //下载安装
                checkVer.download(mContext, v, url);

                // With a forced update the dialog stays open after the download starts, so the
                // user cannot return to the app through it.
                if(!force){
                    builder.dismiss();
                }
            }
        });
        btCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                builder.dismiss();
            }
        });

    }

}
