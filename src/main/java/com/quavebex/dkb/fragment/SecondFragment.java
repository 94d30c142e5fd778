/*
 * Loads a ranking list once, 500 ms after the view is created, and shows it in a plain ListView.
 * top() issues a GET to a fixed endpoint and passes the body or the error text to mHandler.
 * mHandler replaces mData with the parsed rows and redraws the list. LotteryAdapter reads mData to
 * draw each row with either a medal image or a rank number.
 */
package com.quavebex.dkb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.MyImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondFragment extends Fragment {

    private Context mContext;
    private ListView mList;
    private LotteryAdapter mAdapter;
    /**
     * Rows shared by mHandler and the adapter; each map holds nickname, touxiang, info and id, the
     * row's rank starting at 1.
     */
    private List<Map<String, Object>> mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getContext();
        mData = new ArrayList<>();
        View view = inflater.inflate(R.layout.activity_top3, container,
                false);
        mList = (ListView) view.findViewById(R.id.list);
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);

        // top() is called only from here, so the list loads once per view creation and has no
        // refresh or paging.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                top();
            }
        }, 500);
        return view;
    }
    /**
     * Sends one GET whose query fixes t=1 and n=20, and reports the result to mHandler as what 0
     * with the body or what 1 with the exception text. The callbacks run on an OkHttp worker
     * thread, which is why no views are touched in them.
     */
    private void top() {

        try {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.example/zq/a4_dk_topall.php?t=1&n=20")
                    .build();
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
     * Bound to the looper of the thread that builds the fragment, so handleMessage can update
     * views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        String res = (String) msg.obj;
                        MyLog.showLog("back", res);
                        // Clearing before parsing makes each response replace the list; if parsing
                        // fails partway, the rows parsed so far remain.
                        mData.clear();
                        JSONArray array = new JSONArray(res);
                        // Element 0 is skipped, so the element at index i becomes rank i.
                        for (int i = 1; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);

                            String nickname = item.optString("nickname");
                            String touxiang = item.optString("touxiang");
                            String info = item.optString("info");

                            Map<String, Object> map = new HashMap<String, Object>();

                            map.put("nickname",nickname);
                            map.put("touxiang",touxiang);
                            map.put("info",info);
                            map.put("id", i);
                            mData.add(map);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                }
                break;
                case 1: {
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Draws from mData through the overridden getCount; the ArrayAdapter's own list stays empty.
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
            View view = inflater.inflate(R.layout.list_top,null);
            TextView v1 = (TextView) view.findViewById(R.id.t1);
            TextView v2 = (TextView) view.findViewById(R.id.t2);
            TextView v3 = (TextView) view.findViewById(R.id.t3);
            ImageView img1 = (ImageView) view.findViewById(R.id.img1);


            // id was stored as an Integer, so it is cast back rather than parsed; it picks medal
            // or number below, so id 2 shows top2 and id 7 shows the text 7.
            int num = (int) mData.get(position).get("id");
            String nickname = mData.get(position).get("nickname").toString();
            String info = mData.get(position).get("info").toString();
            String touxiang = mData.get(position).get("touxiang").toString();
            MyImageView img2 = (MyImageView) view.findViewById(R.id.img2);

            // Ranks 1-3 show a medal image, the rest show the number.
            if(num > 3){
                img1.setVisibility(View.GONE);
                v1.setVisibility(View.VISIBLE);
                v1.setText(num+"");
            }else {
                v1.setVisibility(View.GONE);
                img1.setVisibility(View.VISIBLE);

                if(num == 1){
                    img1.setImageResource(R.drawable.top1);
                }else if (num == 2){
                    img1.setImageResource(R.drawable.top2);
                }else if (num == 3){
                    img1.setImageResource(R.drawable.top3);
                }

            }

            v2.setText(nickname);
            // info is shown with the 元 suffix, and touxiang is handed to MyImageView.setImageURL.
            v3.setText(info+"元");


            img2.setImageURL(touxiang);

            return view;
        }
    }

}
