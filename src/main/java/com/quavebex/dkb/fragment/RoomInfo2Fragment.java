/*
 * Shows a paged list of rooms, fetched from a remote endpoint, inside a pull-to-refresh list, and
 * opens RoomDetailActivity for a tapped row. Both pull directions call pullDownToRefresh, which
 * builds an encrypted, signed form POST and hands the OkHttp result to mHandler as a Message.
 * mHandler parses the rows into mData, the shared list that LotteryAdapter draws and the click
 * listener reads. mStart is the paging offset: pulling down resets it and clears mData, and each
 * full page advances it. A delayed setRefreshing call starts the first load after the view is
 * built.
 */
package com.quavebex.dkb.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomInfo2Fragment  extends Fragment {

    private Context mContext;
    private ListView mList;
    private PullToRefreshListView mPullToRefreshListView;
    private LotteryAdapter mAdapter;
    /**
     * Rows shared by the adapter, the click listener and mHandler; each map holds the response
     * fields as strings plus an Integer id.
     */
    private List<Map<String, Object>> mData;

    /**
     * mLimit is the page size sent as limit; mStart is the offset sent as start, reset to 0 on
     * pull-down and advanced by the row count of each full page.
     */
    private int mLimit = 20, mStart = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getContext();
        mData = new ArrayList<>();
        View view = inflater.inflate(R.layout.activity_room_info, container,
                false);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_1);
        // BOTH allows pull-down and pull-up; it is narrowed to PULL_FROM_START once a short page
        // arrives and restored on the next pull-down.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Labels for the pull-down and pull-up refresh indicators.
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the offset, emptying the rows and restoring pull-up before fetching
                // makes a pull-down reload from the first page instead of appending.
                mStart = 0;
                mData.clear();
                mAdapter.notifyDataSetChanged();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up sends the same request with the current mStart, so the next page is
                // appended to mData.
                pullDownToRefresh();
            }

        });

        // The adapter and click listener are set on the inner ListView, not on the pull-to-refresh
        // wrapper.
        mList = mPullToRefreshListView.getRefreshableView();
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                MyLog.showLog("sfds","sfddsfsd");
                // Every lookup reads mData at position - 1, because the refreshable ListView
                // counts the library's header row ahead of the data, so tapping the first room
                // reads mData.get(0).
                Intent intent = new Intent(mContext, RoomDetailActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("sdate", mData.get(position - 1).get("sdate").toString());
                intent.putExtra("edate",mData.get(position - 1).get("edate").toString());
                intent.putExtra("udate",mData.get(position - 1).get("udate").toString());
                intent.putExtra("udate2",mData.get(position - 1).get("udate2").toString());
                intent.putExtra("fh",mData.get(position - 1).get("fh").toString());
                intent.putExtra("stime",mData.get(position - 1).get("stime").toString());
                intent.putExtra("etime",mData.get(position - 1).get("etime").toString());
                // Rows store numbers as strings, so numeric extras are parsed back with
                // Integer.parseInt; a non-integer value throws here and the activity is not
                // started.
                intent.putExtra("money",Integer.parseInt(mData.get(position - 1).get("money").toString()));
                intent.putExtra("day",Integer.parseInt(mData.get(position - 1).get("day").toString()));
                intent.putExtra("people",Integer.parseInt(mData.get(position - 1).get("people").toString()));
                intent.putExtra("success",Integer.parseInt(mData.get(position - 1).get("success").toString()));
                intent.putExtra("fail",Integer.parseInt(mData.get(position - 1).get("fail").toString()));
                intent.putExtra("rid",mData.get(position - 1).get("rid").toString());
                intent.putExtra("hundred",Integer.parseInt(mData.get(position - 1).get("hundred").toString()));
                intent.putExtra("deposit",Integer.parseInt(mData.get(position - 1).get("deposit").toString()));

                intent.putExtra("touxiang",mData.get(position - 1).get("touxiang").toString());
                intent.putExtra("nickname",mData.get(position - 1).get("nickname").toString());
                intent.putExtra("touxiang2",mData.get(position - 1).get("touxiang2").toString());
                intent.putExtra("nickname2",mData.get(position - 1).get("nickname2").toString());
                intent.putExtra("status",Integer.parseInt(mData.get(position - 1).get("status").toString()));
                intent.putExtra("status2",Integer.parseInt(mData.get(position - 1).get("status2").toString()));

                startActivity(intent);
            }
        });

        // Starting the refresh in code after 500 ms runs the pull-down listener, so the first page
        // loads through the same reset-and-fetch path as a manual pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 手动调出下拉刷新
                mPullToRefreshListView.setRefreshing();
            }
        }, 500);

        return view;
    }

    /**
     * Sends one page request for the current mStart and reports the outcome to mHandler: what 0
     * with the response body, or what 1 with the exception text. An exception thrown while the
     * request is built is only printed.
     */
    private void pullDownToRefresh() {

        try {

            // Without a logged-in user id no request is sent: a toast is shown and the hosting
            // activity is closed.
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请先登录！");
                getActivity().finish();
                return;
            }

            FormBody.Builder formBody = new FormBody.Builder();
            String sign = "";
            JSONObject obj = new JSONObject();
            obj.put("uid", StringTools.User_ID);
            obj.put("token", StringTools.TOKEN);
            obj.put("sid", StringTools.SID);
            obj.put("limit", mLimit);
            obj.put("start", mStart);
            obj.put("type", 1);
            // time is the current Unix time in seconds minus StringTools.DELAY; for example 1000
            // with a DELAY of 5 gives 995.
            obj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);

            String json = obj.toString();
            // The JSON is sent encrypted in the json field, and sign is computed by
            // AndroidTools.setMd5 over the plaintext JSON, so both must come from the same string.
            formBody.add("json", CryptAES.AES_Encrypt(json));
            sign = AndroidTools.setMd5(json);
            formBody.add("sign", sign);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.example/zq/v2_roomInfo.php")
                    .post(formBody.build())
                    .build();
            // enqueue runs these callbacks on an OkHttp worker thread, so results go to mHandler
            // as Messages and no views are touched here.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call arg0, IOException ex) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = ex.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call arg0, Response response)
                        throws IOException {
                    // Any HTTP response, whatever its status code, reaches here and is forwarded
                    // as what 0; whether the body is a usable array is decided by the JSON parse
                    // in mHandler.
                    String res = response.body().string();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Created as a field with the no-argument constructor, so it is bound to the looper of the
     * thread that constructs the fragment, and handleMessage runs there. what 0 carries a response
     * body, 1 an error string, and 2 only redraws the list.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        String res = (String) msg.obj;
                        MyLog.showLog("back", res);
                        // The body must parse as a JSON array; element 0 is skipped and each later
                        // element becomes one row appended to mData.
                        JSONArray array = new JSONArray(res);
                        for (int i = 1; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);

                            String nickname = item.optString("nickname");
                            String touxiang = item.optString("touxiang");
                            String nickname2 = item.optString("nickname2");
                            String touxiang2 = item.optString("touxiang2");
                            String hundred = item.optString("hundred");
                            String deposit = item.optString("deposit");
                            String stime = item.optString("stime");
                            String etime = item.optString("etime");
                            String sdate = item.optString("sdate");
                            String edate = item.optString("edate");
                            String rid = item.optString("rid");
                            String day = item.optString("day");
                            String people = item.optString("people");
                            String success = item.optString("success");
                            String fail = item.optString("fail");
                            String fh = item.optString("fh");
                            String udate = item.optString("udate");
                            String udate2 = item.optString("udate2");
                            String status = item.optString("status");
                            String status2 = item.optString("status2");
                            String money = item.optString("money");
                            String rate = item.optString("rate");


                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("nickname",nickname);
                            map.put("nickname2",nickname2);
                            map.put("touxiang2",touxiang2);
                            map.put("stime",stime);
                            map.put("udate",udate);
                            map.put("udate2",udate2);
                            map.put("fh",fh);
                            map.put("sdate",sdate);
                            map.put("edate",edate);
                            map.put("etime",etime);
                            map.put("touxiang",touxiang);
                            map.put("people",people);
                            map.put("hundred",hundred);
                            map.put("deposit",deposit);
                            map.put("success",success);
                            map.put("fail",fail);
                            map.put("status",status);
                            map.put("status2",status2);
                            map.put("day",day);
                            map.put("rate",rate);
                            map.put("money",money);
                            map.put("rid",rid);

                            // id is the element's index in this response, so it restarts at 1 on
                            // every page.
                            map.put("id", i);
                            mData.add(map);
                        }
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();

                        // A full page advances the offset; otherwise pulling up is disabled.
                        if(array.length() - 1 >= mLimit) {
                            // A response of 21 elements holds 20 rows, so with mLimit 20 mStart
                            // moves from 0 to 20. A response of 15 elements (14 rows) would
                            // instead turn off pull-up until the next pull-down.
                            mStart = mStart + array.length() - 1;

                        }else {
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A parse failure still ends the refresh indicator so the list can be
                        // pulled again; rows appended before the failure stay in mData.
                        mPullToRefreshListView.onRefreshComplete();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                }
                break;
                case 1: {
                    mPullToRefreshListView.onRefreshComplete();
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                }
                break;
                case 2: {
                    mAdapter.notifyDataSetChanged();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Draws straight from mData: the ArrayAdapter's own item list is left empty, which is why
     * getCount returns mData.size().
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
        public View getView(int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row is inflated on every call, and only the shown fields are read: nickname2,
            // touxiang2, rid, fh, people, success, fail and the two status codes.
            View view = inflater.inflate(R.layout.list_room_info3,null);
            TextView tvName = (TextView) view.findViewById(R.id.nickname);
            TextView tvFh = (TextView) view.findViewById(R.id.fh);
            TextView tvPeople = (TextView) view.findViewById(R.id.people);
            TextView tvRid = (TextView) view.findViewById(R.id.rid);

            MyImageView img1 = (MyImageView) view.findViewById(R.id.touxiang);
            ImageView img2 = (ImageView) view.findViewById(R.id.img2);
            TextView tvStatus= (TextView) view.findViewById(R.id.status);
            TextView tvSuccess = (TextView) view.findViewById(R.id.success);
            TextView tvFail = (TextView) view.findViewById(R.id.fail);

            String nickname2 = mData.get(position).get("nickname2").toString();
            final String rid = mData.get(position).get("rid").toString();
            int fail = Integer.parseInt(mData.get(position).get("fail").toString());
            int success = Integer.parseInt(mData.get(position).get("success").toString());
            String fh = mData.get(position).get("fh").toString();
            int status = Integer.parseInt(mData.get(position).get("status").toString());
            int status2 = Integer.parseInt(mData.get(position).get("status2").toString());
            // status 3 takes precedence and marks the room cancelled. Otherwise status2 1 or 2
            // picks the success or failure text, and any other value leaves the layout's text
            // unchanged.
            if(status == 3){
                tvStatus.setText("房间取消");
            }else {
                if(status2 == 1){
                    tvStatus.setText("成功");
                }else if(status2 == 2){
                    tvStatus.setText("失败");
                }
            }
            int people = Integer.parseInt(mData.get(position).get("people").toString());
            String touxiang2 = mData.get(position).get("touxiang2").toString();

            tvFh.setText(""+fh+"元");
            tvPeople.setText(""+people + "人");
            tvName.setText(nickname2);
            tvRid.setText(rid);
            img1.setImageURL(touxiang2);
            tvSuccess.setText(success+"人");
            tvFail.setText(fail+"人");
            // fh is parsed as a double, so decimal amounts are accepted: 1.5 shows room_happy,
            // while 0 or a negative value shows room_hard.
            if(Double.parseDouble(fh)>0){
                img2.setImageResource(R.drawable.room_happy);
            }else {
            img2.setImageResource(R.drawable.room_hard);
        }

            return view;
        }
    }

}
