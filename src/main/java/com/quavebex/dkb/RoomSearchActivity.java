/*
 * Lets a signed-in user look up rooms by an eight-character room ID, or load a room list, and
 * shows the results in a pull-to-refresh list. search and pullDownToRefresh each build a JSON
 * payload and POST it as a form, with the payload AES-encrypted and an MD5 sign. They hand the
 * response body or error text to mHandler, which runs on the main thread. The handler turns each
 * JSON object into a map in mData. LotteryAdapter draws those maps, and the item click listener
 * forwards a chosen map to RoomDetailActivity. mData is the shared state; every change to it
 * happens on the main thread, and each change is followed by notifyDataSetChanged.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.user.RoomDetailActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomSearchActivity extends Activity {

    private Context mContext;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mList;
    /**
     * One map per room, keyed by the JSON field names plus "id". The adapter and the click
     * listener call toString() on the values they read, so every entry must hold each key they
     * use.
     */
    private List<Map<String, Object>> mData;

    private EditText mEditText1;
    private Button mButton1;
    private Timer mTimer = null;

    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread. The OkHttp callbacks run on other threads and only post here. A what of 1 carries
     * error text, 0 carries a response body, and 2 only redraws the list.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 网络请求错误
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 0:
                    // 后台返回
                    try {
                        String result = (String) msg.obj;
                        MyLog.showLog("back", result);
                        // The body must be a JSON array; any other text throws and ends in the
                        // toast in the catch block.
                        JSONArray jsonArray = new JSONArray(result);
                        // Starts at index 1, so element 0 of the array never becomes a row. Rows
                        // are appended after whatever mData already holds, which is why callers
                        // clear it first when they want a fresh list.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            // optJSONObject gives null for an element that is not an object; the
                            // next line then throws, and rows added before it stay in mData
                            // without a redraw.
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            // optString gives an empty string for a missing key, so every value
                            // stored below is a non-null String.
                            String nickname = jsonObject.optString("nickname");
                            String touxiang = jsonObject.optString("touxiang");
                            String nickname2 = jsonObject.optString("nickname2");
                            String touxiang2 = jsonObject.optString("touxiang2");
                            String hundred = jsonObject.optString("hundred");
                            String deposit = jsonObject.optString("deposit");
                            String stime = jsonObject.optString("stime");
                            String etime = jsonObject.optString("etime");
                            String sdate = jsonObject.optString("sdate");
                            String edate = jsonObject.optString("edate");
                            String rid = jsonObject.optString("rid");
                            String day = jsonObject.optString("day");
                            String people = jsonObject.optString("people");
                            String success = jsonObject.optString("success");
                            String fail = jsonObject.optString("fail");
                            String status = jsonObject.optString("status");
                            String uptime = jsonObject.optString("uptime");
                            String money = jsonObject.optString("money");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("nickname", nickname);
                            map.put("nickname2", nickname2);
                            map.put("touxiang2", touxiang2);
                            map.put("stime", stime);
                            map.put("sdate", sdate);
                            map.put("edate", edate);
                            map.put("etime", etime);
                            map.put("touxiang", touxiang);
                            map.put("people", people);
                            map.put("hundred", hundred);
                            map.put("deposit", deposit);
                            map.put("success", success);
                            map.put("fail", fail);
                            map.put("status", status);
                            map.put("day", day);
                            map.put("money", money);
                            map.put("rid", rid);
                            // The JSON index, not the row's position in mData; with earlier rows
                            // already present the two differ.
                            map.put("id", i);
                            mData.add(map);
                        }

                        // Reached only if every object parsed; only then is the list redrawn and
                        // the refresh indicator closed.
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 2:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_search);

        mContext = this;

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText("房间搜索");

        ImageView backImageView = (ImageView) findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomSearchActivity.this.finish();
            }
        });

        mEditText1 = (EditText) findViewById(R.id.rid);
        mButton1 = (Button) findViewById(R.id.search);
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rid = mEditText1.getText().toString();
                // The ID must be exactly eight characters. A seven-character entry is rejected
                // with a toast, and no request is sent.
                if (rid.length() != 8) {
                    AndroidTools.showShortText(mContext, "请填写八位房间ID");
                    return;
                }
                search(rid);
            }
        });

        mData = new ArrayList<Map<String, Object>>();
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);

        // DISABLED turns off both pull gestures, so the labels and the listener below act only if
        // the mode is switched to a pulling mode.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");

        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A pull down replaces the list. Clearing first keeps the response rows
                        // from being appended after the old ones.
                        mData.clear();
                        pullDownToRefresh();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A pull up keeps the current rows and appends whatever the same list
                        // request returns.
                        pullDownToRefresh();
                    }

                });

        mList = mPullToRefreshListView.getRefreshableView();

        // Created after mData exists, because getCount reads mData as soon as the adapter is
        // attached.
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                                    int position, long id) {

                MyLog.showLog("sfds", "sfddsfsd");
                Intent intent = new Intent(mContext, RoomDetailActivity.class);
                intent.putExtra("type", 0);
                // Reads mData at position - 1, treating position 0 as a header above the data
                // rows, so data row n sits at list position n+1.
                intent.putExtra("sdate", mData.get(position - 1).get("sdate").toString());
                intent.putExtra("edate", mData.get(position - 1).get("edate").toString());
                intent.putExtra("stime", mData.get(position - 1).get("stime").toString());
                intent.putExtra("etime", mData.get(position - 1).get("etime").toString());
                // money, day, people, hundred, deposit and status are sent as ints. An empty or
                // non-numeric value throws NumberFormatException and the detail screen does not
                // open.
                intent.putExtra("money", Integer.parseInt(mData.get(position - 1).get("money").toString()));
                intent.putExtra("day", Integer.parseInt(mData.get(position - 1).get("day").toString()));
                intent.putExtra("people", Integer.parseInt(mData.get(position - 1).get("people").toString()));
                intent.putExtra("rid", mData.get(position - 1).get("rid").toString());
                intent.putExtra("hundred", Integer.parseInt(mData.get(position - 1).get("hundred").toString()));
                intent.putExtra("deposit", Integer.parseInt(mData.get(position - 1).get("deposit").toString()));
                intent.putExtra("touxiang", mData.get(position - 1).get("touxiang").toString());
                intent.putExtra("nickname", mData.get(position - 1).get("nickname").toString());
                intent.putExtra("touxiang2", mData.get(position - 1).get("touxiang2").toString());
                intent.putExtra("nickname2", mData.get(position - 1).get("nickname2").toString());
                intent.putExtra("status", Integer.parseInt(mData.get(position - 1).get("status").toString()));
                mContext.startActivity(intent);
            }
        });

    }

    private void init() {

    }

    // 根据房间ID搜素
    private void search(String rid) {
        try {
            // No request is sent unless StringTools.User_ID is positive; zero or below is treated
            // as not signed in.
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请登录！");
                return;
            }
            mData.clear(); // 新的搜索替换上次的结果
            // Notifying right away empties the list on screen before the response arrives, so
            // stale rows never sit beside a pending search.
            mAdapter.notifyDataSetChanged();

            // 新建一个FormBody.Builder用于添加POST请求中要提交的参数
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rid", rid);
            // Current Unix time in seconds minus StringTools.DELAY; for example, 1000 s with a
            // DELAY of 5 sends 995.
            jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jsonObject.toString();
            // The json field holds the encrypted payload, and sign is the MD5 of the same
            // plaintext string, so both are derived from one value.
            formEncodingBuilder.add("json", CryptAES.AES_Encrypt(json));
            formEncodingBuilder.add("sign", AndroidTools.setMd5(json));

            OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.roomsvc.example/zq/roomId.php")
                    .post(formEncodingBuilder.build())
                    .build();
            //新建一个Call对象
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 联网错误

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // 联网正常

                    Message msg = new Message();
                    msg.what = 0;
                    // string() reads the whole body, and it is posted whatever the HTTP status
                    // code. The handler's JSON parse decides whether it becomes rows or a toast.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });

        } catch (Exception e) {
            // A failure while building the JSON, encrypting or hashing is only logged; the user
            // sees no message.
            e.printStackTrace();
        }

    }

    // 下拉搜素
    private void pullDownToRefresh() {
        try {
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请登录！");
                return;
            }

            // 新建一个FormBody.Builder用于添加POST请求中要提交的参数
            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            JSONObject jsonObject = new JSONObject();
            // Identifies the caller with uid, token and sid from StringTools, and asks for at most
            // 100 rooms sorted by id, starting at offset 0.
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            jsonObject.put("sort", "id");
            jsonObject.put("limit", 100);
            // start is always 0, so every call asks for the same first page.
            jsonObject.put("start", 0);
            jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = jsonObject.toString();
            formEncodingBuilder.add("json", CryptAES.AES_Encrypt(json));
            formEncodingBuilder.add("sign", AndroidTools.setMd5(json));

            OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.roomsvc.example/zq/a4_room_list.php")
                    .post(formEncodingBuilder.build())
                    .build();
            //新建一个Call对象
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 联网错误

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // 联网正常

                    Message msg = new Message();
                    msg.what = 0;
                    // Takes the same path as a search result, so the handler cannot tell a list
                    // response from a search response.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // listview适配器
    private LotteryAdapter mAdapter;

    // 房间列表适配器
    private class LotteryAdapter extends ArrayAdapter<Integer> {

        public LotteryAdapter() {
            super(mContext, android.R.layout.simple_list_item_1);

        }

        @Override
        public int getCount() {
            // The count follows mData, so the list shows a change only after notifyDataSetChanged.
            return mData.size();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater factory = LayoutInflater.from(getContext());
            // A new row view is inflated on every call, and convertView is ignored.
            View view = factory.inflate(R.layout.list_room_info2, null);

            TextView nickname = (TextView) view.findViewById(R.id.nickname);
            TextView money = (TextView) view.findViewById(R.id.money);
            TextView people = (TextView) view.findViewById(R.id.people);
            TextView rid = (TextView) view.findViewById(R.id.rid);
            TextView date = (TextView) view.findViewById(R.id.date);
            TextView time = (TextView) view.findViewById(R.id.time);
            TextView day = (TextView) view.findViewById(R.id.day);

            String nickname2 = mData.get(position).get("nickname2").toString();
            String rid2 = mData.get(position).get("rid").toString();
            // money, day, status and people must be integer strings; an empty value from optString
            // makes parseInt throw here, inside getView.
            int money2 = Integer.parseInt(mData.get(position).get("money").toString());
            int day2 = Integer.parseInt(mData.get(position).get("day").toString());
            String sdate = mData.get(position).get("sdate").toString();
            int status = Integer.parseInt(mData.get(position).get("status").toString());
            String stime = mData.get(position).get("stime").toString();
            String etime = mData.get(position).get("etime").toString();
            int people2 = Integer.parseInt(mData.get(position).get("people").toString());
            String touxiang2 = mData.get(position).get("touxiang2").toString();

            final MyImageView head = (MyImageView) view.findViewById(R.id.touxiang);

            // The amount shown is money times people; for example, money 20 with people 5 shows
            // 100元.
            money.setText((money2 * people2) + "元");
            people.setText(people2 + "人");
            nickname.setText(nickname2);
            day.setText(day2 + "天");
            rid.setText(rid2);
            head.setImageURL(touxiang2);

            try {
                // sdate is read as yyMMdd and shown as MM.dd. stime and etime are read as HHmm and
                // shown as HH:mm, so 0930 and 1800 become 09:30-18:00.
                SimpleDateFormat sdf = new SimpleDateFormat("MM.dd",
                        Locale.CHINA);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd",
                        Locale.CHINA);
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm",
                        Locale.CHINA);
                SimpleDateFormat sdf3 = new SimpleDateFormat("HHmm", Locale.CHINA);

                String date2 = sdf.format(sdf1.parse(sdate));
                String stime2 = sdf2.format(sdf3.parse(stime));
                String etime2 = sdf2.format(sdf3.parse(etime));
                date.setText(date2);
                time.setText(stime2 + "-" + etime2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

    }

}
