/*
 * Shows an invitation screen whose contents depend on whether StringTools holds a user id.
 * onCreate wires the listeners: back closes the screen, a touch region on the banner opens
 * WebActivity, share sends a text chooser carrying the user id and download link, and other views
 * open the login, detail and ranking screens. Every onResume switches views by login state and,
 * when logged in, getList posts an encrypted, signed request. OkHttp's callback thread hands the
 * body or error to mHandler, which updates people, money and rank on the main thread.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationActivity extends Activity{
    private LinearLayout my;
    private LinearLayout shareTop;
    private Context mContext;
    private ImageView share;
    private TextView id;
    private TextView money;
    private TextView people;
    private TextView top;
    private TextView login;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_invitation);
        mContext = this;
        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView img1 = (ImageView)findViewById(R.id.img1);
        // The cast assumes img1's drawable is a BitmapDrawable; any other drawable throws
        // ClassCastException during onCreate.
        bitmap = ((BitmapDrawable) img1.getDrawable()).getBitmap();
        img1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touches inside x 100–600 and y 200–700, in view pixels, open the detail
                // page; outside it, returning true consumes the event with no action. For example,
                // a tap at (350, 450) starts WebActivity and one at (50, 450) does nothing. The
                // action type is not checked, so every event in the region, including move and up,
                // starts an activity.
                if (event.getX() < 100 || event.getX() > 600) {
                    return true;
                }
                else if (event.getY() < 200 || event.getY() > 700) {
                    return true;
                }
                else{
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url","https://article.example/article.php?name=huow.jpg");
                    intent.putExtra("title","活动详情");
                    startActivity(intent);
                    // Returning false does not consume the event, so the view receives no later
                    // events of this gesture.
                    return false;
                }
            }
        });
        share = (ImageView)findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                //设置分享列表的标题，并且每次都显示分享列表
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                // The referral code is User_ID read at tap time; onResume only shows this button
                // when User_ID is positive.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "早起也能赚钱啦！蜜蜂早起打卡全新上线，小蜜蜂邀您一起参与领现金红包；注册时记得填写我的推广码:"+ StringTools.User_ID+"，可得到一个新用户奖励红包哦！.下载地址："+StringTools.APK_DOWNLOAD);
                startActivity(Intent.createChooser(shareIntent, "分享"));
            }
        });
        login = (TextView)findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,LoginActivity.class);
                startActivity(intent);
            }
        });
        // onResume reads my, id, share and login, and it always runs after onCreate, so these
        // lookups must stay in onCreate.
        id = (TextView)findViewById(R.id.shareid);
        my = (LinearLayout)findViewById(R.id.my);
        shareTop = (LinearLayout)findViewById(R.id.share_top);
        money = (TextView)findViewById(R.id.money);
        people = (TextView)findViewById(R.id.people);
        top = (TextView)findViewById(R.id.top);
        my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,ShareDetailActivity.class);
                startActivity(intent);
            }
        });
        shareTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,ShareTopActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onResume(){
        super.onResume();
        // A positive User_ID counts as logged in; zero or a negative value hides the personal
        // views and shows login instead. The request runs on every resume, so returning from
        // LoginActivity refreshes the figures.
        if(StringTools.User_ID>0){
            my.setVisibility(View.VISIBLE);
            id.setVisibility(View.VISIBLE);
            id.setText(""+StringTools.User_ID);
            share.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            getList();
        }else{
            my.setVisibility(View.GONE);
            id.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
        }
        init();
    }
    Bitmap bitmap;
    public void init(){
    }
    /**
     * 获取列表
     */
    private void getList(){
        try {
            FormBody.Builder builder = new FormBody.Builder();
            // The payload carries uid, token, sid and a time in seconds shifted back by
            // StringTools.DELAY. For example, 1,000,000 ms with DELAY 5 gives 995.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid",StringTools.SID);
            jsonObject.put("time",System.currentTimeMillis()/1000- StringTools.DELAY);
            String json = jsonObject.toString();
            // The encrypted JSON goes as "json" and the MD5 of the plain text goes as "sign", so
            // both must come from the same string.
            String json_encrypted = CryptAES.AES_Encrypt(json);
            builder.add("json",json_encrypted);
            builder.add("sign", AndroidTools.setMd5(json));
            // enqueue returns at once. The callbacks run on an OkHttp worker thread, so they pass
            // results to mHandler instead of touching views.
            AndroidTools.getUnsafeOkHttpClient().newCall(new Request.Builder()
                    .url( "https://api.example/zq/invitation.php")
                    .post(builder.build())
                    .build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // what 1 carries the exception text, which the handler shows as a long toast.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message msg = new Message();
                    msg.what = 0;
                    // Any HTTP status arrives here as what 0. A body that is not a JSON array then
                    // fails in the handler and shows the generic error toast.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 用于处理网络事件反馈
     */
    Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case 1:
                    AndroidTools.showLongText(mContext,(String)msg.obj);
                    break;
                case 0:
                    try {
                        String result = (String) msg.obj;
                        // Expects an array in which element 0 holds "back" (0 means success) and
                        // "msg", and element 1 holds people, money and top.
                        JSONArray array = new JSONArray(result);
                        int back = array.optJSONObject(0).optInt("back");
                        if (back == 0) {
                                people.setText(""+array.optJSONObject(1).optInt("people"));
                                // optDouble yields NaN for a missing key, so the text would read
                                // "NaN". optInt yields 0, so a missing people count or rank shows
                                // "0".
                                money.setText(""+array.optJSONObject(1).optDouble("money"));
                                int t = array.optJSONObject(1).optInt("top");
                                // Ranks above 100 show a fixed label instead of the number. For
                                // example, 150 shows the label and 100 shows "100".
                                if(t>100)
                            top.setText("100以后");
                                else
                                    top.setText(""+t);
                        } else {
                            String msgc = array.optJSONObject(0).optString("msg");
                            AndroidTools.showLongText(mContext, msgc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 2:
                    try {
                        String result = (String) msg.obj;
                        JSONArray array = new JSONArray(result);
                        array.optJSONObject(0).optInt("review");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        String result = (String) msg.obj;
                        JSONArray array = new JSONArray(result);
                        // On success, this copies the profile fields from element 1 into the
                        // StringTools statics that other screens read, then calls init.
                        int back = array.optJSONObject(0).optInt("back");
                        if (back == 0) {
                            StringTools.USER_PHONE = array.optJSONObject(1).optString("username");
                            StringTools.User_SCORE = array.optJSONObject(1).optDouble("score");
                            StringTools.User_SCORE2 = array.optJSONObject(1).optDouble("money");
                            StringTools.User_COUNT = array.optJSONObject(1).optInt("count");
                            StringTools.User_REWARD = array.optJSONObject(1).optDouble("reward");
                            StringTools.User_CHONGZHI = array.optJSONObject(1).optDouble("chongzhi");
                            StringTools.User_TIKUAN = array.optJSONObject(1).optDouble("tikuan");
                            StringTools.User_VIP = array.optJSONObject(1).optInt("vip");
                            StringTools.User_OPENID = array.optJSONObject(1).optString("openid");
                            StringTools.User_EXPANDID = array.optJSONObject(1).optInt("expand");
                            StringTools.User_NICKNAME = array.optJSONObject(1).optString("nickname");
                            StringTools.User_TOUXIANG = array.optJSONObject(1).optString("touxiang");
                            init();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
