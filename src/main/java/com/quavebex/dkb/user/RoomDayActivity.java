/*
 * Shows one room's daily check-in record as a list, one row per day with that day's fail count and
 * money plus their running totals. onCreate reads the room id from the launching Intent, attaches
 * an adapter over mData to the list and, half a second later, calls pullDownToRefresh. That method
 * sends the encrypted request, builds a fresh row list on the OkHttp worker thread and hands it to
 * mHandler. mHandler swaps the list into mData and notifies the adapter on the main thread, so the
 * adapter never sees mData mid-update.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.FormBody.Builder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每日打卡记录
 */
public class RoomDayActivity extends Activity {

    private Context mContext;
    private LotteryAdapter mAdapter;
    /**
     * Rows shown by LotteryAdapter; each map holds int values under id, f1, m1, f2 and m2. After
     * onCreate it is changed only inside mHandler, on the main thread.
     */
    private List<Map<String, Object>> mData;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mList;
    /**
     * Room id sent as rid in the request; read from the Intent extra of the same name.
     */
    private String mRid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_room_day);
        mContext = this;
        // getExtras() must not be null here, so the activity has to be started with extras or
        // onCreate throws; a missing "rid" key leaves mRid null.
        mRid = getIntent().getExtras().getString("rid");
        mData = new ArrayList<>();
        TextView title = findViewById(R.id.title);
        title.setText("每日打卡记录");
        ImageView mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 下拉刷新设置
        mPullToRefreshListView = findViewById(R.id.lv_1);
        // Pull gestures are switched off, so the labels set below appear only if the mode is
        // changed later; loading is started instead by the delayed call at the end of onCreate.
        mPullToRefreshListView.setMode(Mode.DISABLED);
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        mList = mPullToRefreshListView.getRefreshableView();
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);
        // Waits 500 ms after onCreate before the first load; this Handler is bound to the main
        // looper, so pullDownToRefresh starts on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullDownToRefresh();
            }
        }, 500);
    }

    /**
     * 下拉刷新
     */
    private void pullDownToRefresh() {
        try {
            // With no logged-in user, the screen shows a toast and closes rather than sending a
            // request with uid 0 or less.
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请先登录！");
                finish();
                return;
            }
            Builder builder = new FormBody.Builder();
            JSONObject object = new JSONObject();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            object.put("rid", mRid);
            // Request time in Unix seconds, shifted by StringTools.DELAY before sending.
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = object.toString();
            // The body carries the JSON AES-encrypted, while sign is the MD5 of the same plain
            // JSON string, so both must come from this one string.
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            OkHttpClient eventOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
            Request eventRequest = new Request.Builder()
                    .url("https://www.checkin.example/zq/roomDay.php").post(builder.build())
                    .build();
            // enqueue runs these callbacks on an OkHttp worker thread, so neither touches views;
            // every result is passed through mHandler.
            eventOkHttpClient.newCall(eventRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络请求失败";
                    mHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    List<Map<String, Object>> list = new ArrayList<>(); // 在主线程换进 mData
                    try {
                        String result = response.body().string();
                        MyLog.showLog("day",result);
                        JSONArray array = new JSONArray(result);
                        // Element 0 is a header: back 0 means success and money is the amount
                        // charged per fail, and each later element is one day. Any other back
                        // value leaves the list empty, which clears the shown rows.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            int total = array.optJSONObject(0).optInt("total");
                            int money = array.optJSONObject(0).optInt("money");
                            int failSum = 0;
                            // Worked example with money 5 and days failing 2, 0, 3: rows become
                            // (id 1, f1 2, m1 10, f2 2, m2 10), (2, 0, 0, 2, 10), (3, 3, 15, 5,
                            // 25). f2 and m2 are running totals, and id is the day number starting
                            // at 1.
                            for (int i = 1; i < array.length(); i++) {
                                int fail = array.optJSONObject(i).optInt("fail");
                                failSum = failSum + fail;
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", i);
                                map.put("f1", fail);
                                map.put("m1", fail * money);
                                map.put("f2", failSum);
                                map.put("m2", failSum * money);
                                list.add(map);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "请求异常";
                        mHandler.sendMessage(message);
                    } finally {
                        // Always runs, so mData is replaced on every response: with the full list
                        // on success, or with whatever rows were built before an exception.
                        Message message = new Message();
                        message.what = 0;
                        message.obj = list;
                        mHandler.sendMessage(message);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * what 0 carries the new row list, what 1 carries an error text for a long toast, and both end
     * the refresh indicator.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mData.clear();
                    // Unchecked cast; the only sender of what 0 is onResponse, and it always sends
                    // a List of row maps.
                    mData.addAll((List<Map<String, Object>>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                    break;
                case 1:
                    mPullToRefreshListView.onRefreshComplete();
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The Integer element type and the layout given to the super constructor play no part in the
     * rows: getCount and getView read mData directly, and each row is inflated from list_room_day.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; the child views are still looked up on
            // every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_room_day, null);
            }
            // Alternates the background by even or odd position so that consecutive days are easy
            // to tell apart.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(-1);
            } else {
                convertView.setBackgroundColor(-1118482);
            }
            TextView day = convertView.findViewById(R.id.day);
            TextView p1 = convertView.findViewById(R.id.p1);
            TextView p2 = convertView.findViewById(R.id.p2);
            TextView m1 = convertView.findViewById(R.id.m1);
            TextView m2 = convertView.findViewById(R.id.m2);

            // Values are stored as Integer and parsed back from their string form; a missing key
            // would throw here.
            int mId = Integer.parseInt(mData.get(position).get("id").toString());
            int mF1 = Integer.parseInt(mData.get(position).get("f1").toString());
            int mF2 = Integer.parseInt(mData.get(position).get("f2").toString());
            int mM1 = Integer.parseInt(mData.get(position).get("m1").toString());
            int mM2 = Integer.parseInt(mData.get(position).get("m2").toString());
            day.setText("第" + mId + "天");
            p1.setText("" + mF1);
            p2.setText("" + mF2);
            m1.setText("" + mM1);
            m2.setText("" + mM2);
            return convertView;
        }

    }
}
