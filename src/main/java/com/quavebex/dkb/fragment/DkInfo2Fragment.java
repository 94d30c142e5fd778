/*
 * Shows a paged list of rooms for the signed-in user, fetched from a remote endpoint and drawn one
 * row per room. onCreateView sets up a pull-to-refresh list that works in both directions and
 * starts a refresh after 500 ms. Pulling down resets the page and pulling up asks for the next
 * one; both go through pullDownToRefresh. That method posts an encrypted, signed form and passes
 * the reply or error to mHandler as a Message. mHandler parses the JSON array into mData maps,
 * advances mStart and ends the refresh, and the adapter and item click listener read those same
 * maps by the keys mHandler stores.
 */
package com.quavebex.dkb.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.user.RoomDetailActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkInfo2Fragment extends Fragment {

    private ListView mList;
    private LotteryAdapter mAdapter;
    private Context mContext;
    /**
     * Row data shared by the adapter, the click listener and mHandler; each map holds the server
     * fields as strings plus an Integer id, and the list is created in onCreateView before
     * anything reads it.
     */
    private List<Map<String, Object>> mData;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Page size sent to the server, and also the threshold that decides whether another page may
     * exist.
     */
    private int mLimit = 20;
    /**
     * Offset of the next page; reset to 0 on pull-down and advanced by the number of rows received
     * when a full page arrives.
     */
    private int mStart = 0;

    /**
     * Only the ArrayAdapter plumbing is used: getCount and getView are overridden to read mData,
     * so nothing is ever added to the ArrayAdapter itself.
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

            // A fresh row is inflated on every call without using convertView, so each row is
            // built entirely from the current mData entry.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_room_info3, null);
            TextView tvName = (TextView) view.findViewById(R.id.nickname);
            TextView tvFh = (TextView) view.findViewById(R.id.fh);
            TextView tvPeople = (TextView) view.findViewById(R.id.people);
            TextView tvRid = (TextView) view.findViewById(R.id.rid);
            MyImageView tvTx = (MyImageView) view.findViewById(R.id.touxiang);
            ImageView img2 = (ImageView) view.findViewById(R.id.img2);
            TextView tvStatus = (TextView) view.findViewById(R.id.status);
            TextView tvSuccess = (TextView) view.findViewById(R.id.success);
            TextView tvFail = (TextView) view.findViewById(R.id.fail);


            // Values come back as the strings stored by mHandler and the numeric ones are parsed
            // here, so a field missing from the reply (stored as an empty string) or a non-numeric
            // value makes parseInt throw and the row cannot be drawn.
            String cid = mData.get(position).get("cid").toString();
            String nickname2 = mData.get(position).get("nickname2").toString();
            String rid = mData.get(position).get("rid").toString();
            int fail = Integer.parseInt(mData.get(position).get("fail").toString());
            int success = Integer.parseInt(mData.get(position).get("success").toString());
            String fh = mData.get(position).get("fh").toString();
            String stime = mData.get(position).get("stime").toString();
            int status = Integer.parseInt(mData.get(position).get("status").toString());
            int status2 = Integer.parseInt(mData.get(position).get("status2").toString());

            // status 3 wins over status2, so a cancelled room shows the cancel text whatever its
            // result. Otherwise status2 1 or 3 gives the red success label, 2 gives the grey
            // failure label, and any other value keeps the layout's default text and colour.
            if (status == 3) {
                tvStatus.setText("房间取消");
            } else if (status2 == 1 || status2 == 3) {
                tvStatus.setText("成功");
                tvStatus.setTextColor(Color.parseColor("#E1432F"));
            } else if (status2 == 2) {
                tvStatus.setText("失败");
                tvStatus.setTextColor(Color.parseColor("#bdbdbd"));
            }

            int people = Integer.parseInt(mData.get(position).get("people").toString());
            String touxiang2 = mData.get(position).get("touxiang2").toString();

            tvFh.setText(fh + "元");
            tvPeople.setText(people + "人");
            // Rows with cid "2" take a fixed name from StringTools.DK_NAME chosen by stime and
            // keep the layout's avatar. For example, "1300" selects DK_NAME[3], and an unlisted
            // time such as "0900" falls back to DK_NAME[0]. Other rows show nickname2 in dark grey
            // and load touxiang2 as the avatar.
            if(cid.equals("2")){
                tvName.setTextColor(Color.parseColor("#E1432F"));
                if(stime.equals("0700")){
                    tvName.setText(StringTools.DK_NAME[1]);
                }else if(stime.equals("2100")){
                    tvName.setText(StringTools.DK_NAME[5]);
                }else if(stime.equals("1200")){
                    tvName.setText(StringTools.DK_NAME[2]);
                }else if(stime.equals("1300")){
                    tvName.setText(StringTools.DK_NAME[3]);
                }else if(stime.equals("1800")){
                    tvName.setText(StringTools.DK_NAME[4]);
                }else{
                    tvName.setText(StringTools.DK_NAME[0]);
                }
            }else{
                tvName.setText(nickname2);
                tvName.setTextColor(Color.parseColor("#333333"));
                tvTx.setImageURL(touxiang2);
            }
            tvRid.setText(rid);
            tvSuccess.setText(success + "人");
            tvFail.setText(fail + "人");

            // fh is parsed as a double, so "0.50" picks room_happy while "0" or "-1" picks
            // room_hard; an empty fh throws here.
            if(Double.parseDouble(fh)>0)
                img2.setImageResource(R.drawable.room_happy);
            else
                img2.setImageResource(R.drawable.room_hard);

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mContext and mData must be set before the adapter is created, because its constructor
        // passes mContext and getCount reads mData.
        mContext = getContext();
        mData = new ArrayList<>();

        View view = inflater.inflate(R.layout.activity_room_info, container, false);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_1);
        // BOTH allows pull-down and pull-up. mHandler narrows this to PULL_FROM_START once a short
        // page shows there is nothing further, and a pull-down restores it.
        mPullToRefreshListView.setMode(Mode.BOTH);
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts over: the offset goes back to 0 and the old rows are dropped.
                // The list is redrawn empty before the first page is requested again.
                mStart = 0;
                mData.clear();
                mAdapter.notifyDataSetChanged();
                mPullToRefreshListView.setMode(Mode.BOTH);
                pullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps mData and mStart as they are, so the request fetches the page
                // after the rows already shown and mHandler appends to them.
                pullDownToRefresh();
            }
        });

        mList = mPullToRefreshListView.getRefreshableView();
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                MyLog.showLog("sfds", "sfddsfsd");
                // Item positions are one higher than mData indexes because the pull-to-refresh
                // list counts its header row, hence position - 1 throughout.
                String ss = mData.get(position - 1).get("cid").toString();

                //打开详情
                Intent intent = new Intent(mContext, RoomDetailActivity.class);
                // Every field the detail screen needs is copied into extras. The numeric ones are
                // parsed to int first, so any non-numeric value throws before the activity starts.
                intent.putExtra("type", 1);
                intent.putExtra("sdate", mData.get(position - 1).get("sdate").toString());
                intent.putExtra("edate", mData.get(position - 1).get("edate").toString());
                intent.putExtra("udate", mData.get(position - 1).get("udate").toString());
                intent.putExtra("udate2", mData.get(position - 1).get("udate2").toString());
                intent.putExtra("fh", mData.get(position - 1).get("fh").toString());
                intent.putExtra("stime", mData.get(position - 1).get("stime").toString());
                intent.putExtra("etime", mData.get(position - 1).get("etime").toString());
                intent.putExtra("money", Integer.parseInt(mData.get(position - 1).get("money").toString()));
                intent.putExtra("day", Integer.parseInt(mData.get(position - 1).get("day").toString()));
                intent.putExtra("people", Integer.parseInt(mData.get(position - 1).get("people").toString()));
                intent.putExtra("success", Integer.parseInt(mData.get(position - 1).get("success").toString()));
                intent.putExtra("fail", Integer.parseInt(mData.get(position - 1).get("fail").toString()));
                intent.putExtra("rid", mData.get(position - 1).get("rid").toString());
                intent.putExtra("hundred", Integer.parseInt(mData.get(position - 1).get("hundred").toString()));
                intent.putExtra("deposit", Integer.parseInt(mData.get(position - 1).get("deposit").toString()));
                intent.putExtra("touxiang", mData.get(position - 1).get("touxiang").toString());
                intent.putExtra("nickname", mData.get(position - 1).get("nickname").toString());
                intent.putExtra("touxiang2", mData.get(position - 1).get("touxiang2").toString());
                intent.putExtra("nickname2", mData.get(position - 1).get("nickname2").toString());
                intent.putExtra("status", Integer.parseInt(mData.get(position - 1).get("status").toString()));
                intent.putExtra("status2", Integer.parseInt(mData.get(position - 1).get("status2").toString()));
                startActivity(intent);
            }
        });

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 自动触发刷新
                mPullToRefreshListView.setRefreshing();
            }
        };
        // After 500 ms the list is put into its refreshing state, which runs onPullDownToRefresh
        // and loads the first page the same way a manual pull would.
        handler.postDelayed(runnable, 500);
        return view;
    }

    /**
     * 请求列表数据
     */
    private void pullDownToRefresh() {
        try {
            // A User_ID of 0 or below means no signed-in user: a toast is shown and the host
            // activity is closed, and no request is sent.
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请先登录！");
                getActivity().finish();
                return;
            }

            String sign;
            String json;
            FormBody.Builder builder1 = new FormBody.Builder();
            // The JSON carries the user values from StringTools, the paging values and a time in
            // whole seconds shifted by StringTools.DELAY; for example, a clock of 1000000 s with
            // DELAY 30 sends 999970.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", StringTools.User_ID);
            jsonObject.put("token", StringTools.TOKEN);
            jsonObject.put("sid", StringTools.SID);
            jsonObject.put("limit", mLimit);
            jsonObject.put("start", mStart);
            jsonObject.put("type", 1);
            jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            json = jsonObject.toString();
            // The same JSON string goes into the form twice: AES-encrypted under "json", and as an
            // MD5 of the plain text under "sign", which is computed from the unencrypted string.
            builder1.add("json", CryptAES.AES_Encrypt(json));
            sign = AndroidTools.setMd5(json);
            builder1.add("sign", sign);

            RequestBody body = builder1.build();
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url("https://www.service.example/zq/a4_dk_info.php")
                    .post(body)
                    .build();

            // enqueue runs the call off the main thread. Both callbacks only package a Message for
            // mHandler, so every change to the list and views happens on the handler's thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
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
                    // The body is read to a string here on the callback thread. Every HTTP status,
                    // including error codes, takes this path as what 0 and is then parsed as JSON.
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment, and every case runs there. A what 1 message carries the error
     * text and a what 0 message carries the raw response body.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // A failure ends the refresh animation before the exception text is shown, so
                    // the list can be pulled again.
                    mPullToRefreshListView.onRefreshComplete();
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 0:
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        JSONArray jsonArray = new JSONArray(back);

                        // Element 0 of the reply is skipped and rows start at index 1, so a reply
                        // of length n yields n - 1 rows. Each row's id is its index within this
                        // reply, not across pages.
                        for (int index = 1; index < jsonArray.length(); index++) {
                            JSONObject jsonObj = jsonArray.optJSONObject(index);
                            String cid = jsonObj.optString("cid");
                            String nickname = jsonObj.optString("nickname");
                            String touxiang = jsonObj.optString("touxiang");
                            String nickname2 = jsonObj.optString("nickname2");
                            String touxiang2 = jsonObj.optString("touxiang2");
                            String hundred = jsonObj.optString("hundred");
                            String deposit = jsonObj.optString("deposit");
                            String stime = jsonObj.optString("stime");
                            String etime = jsonObj.optString("etime");
                            String sdate = jsonObj.optString("sdate");
                            String edate = jsonObj.optString("edate");
                            String rid = jsonObj.optString("rid");
                            String day = jsonObj.optString("day");
                            String people = jsonObj.optString("people");
                            String success = jsonObj.optString("success");
                            String fail = jsonObj.optString("fail");
                            String fh = jsonObj.optString("fh");
                            String udate = jsonObj.optString("udate");
                            String udate2 = jsonObj.optString("udate2");
                            String status = jsonObj.optString("status");
                            String status2 = jsonObj.optString("status2");
                            String money = jsonObj.optString("money");
                            String rate = jsonObj.optString("rate");

                            // Every field is stored as the string optString returned, which is an
                            // empty string if the key was absent; that is why getView and the
                            // click listener parse numbers themselves.
                            Map<String, Object> map = new HashMap<>();
                            map.put("nickname", nickname);
                            map.put("nickname2", nickname2);
                            map.put("touxiang2", touxiang2);
                            map.put("stime", stime);
                            map.put("udate", udate);
                            map.put("udate2", udate2);
                            map.put("fh", fh);
                            map.put("cid", cid);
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
                            map.put("status2", status2);
                            map.put("day", day);
                            map.put("rate", rate);
                            map.put("money", money);
                            map.put("rid", rid);
                            map.put("id", index);

                            mData.add(map);
                        }
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                        // Paging with mLimit 20: a reply of 21 elements carries 20 rows, a full
                        // page, so mStart moves from 0 to 20 for the next pull-up. A reply of 15
                        // elements carries 14 rows, so no further page is assumed and pull-up is
                        // turned off until the next pull-down.
                        if (jsonArray.length() - 1 >= mLimit) {
                            mStart = mStart + jsonArray.length() - 1;
                        } else {
                            mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
                        }

                    } catch (Exception e) {
                        // If the reply is not a JSON array or parsing fails partway, the refresh
                        // ends and a generic error is shown; any rows added before the failure
                        // stay in mData.
                        e.printStackTrace();
                        mPullToRefreshListView.onRefreshComplete();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
