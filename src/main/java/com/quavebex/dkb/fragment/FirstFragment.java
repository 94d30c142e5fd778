/*
 * Shows a ranking list that is fetched once with a plain GET after the view is created.
 * onCreateView sets up the list and adapter and schedules top() 500 ms later. top() enqueues the
 * request and forwards the body or error text to mHandler as a Message. mHandler replaces mData
 * with the parsed rows, numbering them from 1, and the adapter turns each rank into a medal image
 * or a number.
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstFragment extends Fragment {

    private ListView mList;
    private LotteryAdapter mAdapter;
    private Context mContext;
    /**
     * Each row is a map of nickname, touxiang and info strings plus an Integer id that serves as
     * the displayed rank.
     */
    private List<Map<String, Object>> mData;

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

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_top, null);
            TextView tv_1 = (TextView) view.findViewById(R.id.t1);
            TextView tv_2 = (TextView) view.findViewById(R.id.t2);
            TextView tv_3 = (TextView) view.findViewById(R.id.t3);
            ImageView img1 = (ImageView) view.findViewById(R.id.img1);
            // id is the rank stored by mHandler, unboxed from Integer. Ranks 1 to 3 hide the
            // number and show the top1, top2 or top3 image, while rank 4 and above hide the image
            // and show the number as text; for example, 7 shows "7".
            int num = (int) mData.get(position).get("id");
            String nickname = mData.get(position).get("nickname").toString();
            String info = mData.get(position).get("info").toString();
            String touxiang = mData.get(position).get("touxiang").toString();
            MyImageView img2 = (MyImageView) view.findViewById(R.id.img2);

            if (num > 3) {
                img1.setVisibility(View.GONE);
                tv_1.setVisibility(View.VISIBLE);
                tv_1.setText(num + "");
            } else {
                tv_1.setVisibility(View.GONE);
                img1.setVisibility(View.VISIBLE);
                if (num == 1) {
                    img1.setImageResource(R.drawable.top1);
                } else if (num == 2) {
                    img1.setImageResource(R.drawable.top2);
                } else if (num == 3) {
                    img1.setImageResource(R.drawable.top3);
                }
            }
            tv_2.setText(nickname);
            tv_3.setText(info + "元");
            img2.setImageURL(touxiang);

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The context and the data list must exist before the adapter is created, because the
        // adapter's constructor and getCount use them.
        mContext = getContext();
        mData = new ArrayList<>();

        View view = inflater.inflate(R.layout.activity_top3, container, false);

        mList = (ListView) view.findViewById(R.id.list);
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);


        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 加载排行数据
                top();
            }
        };
        // The ranking is fetched once, 500 ms after the view is created; nothing in this class
        // requests it again.
        handler.postDelayed(runnable, 500);
        return view;
    }

    /**
     * 请求排行数据
     */
    private void top() {
        try {
            OkHttpClient client = new OkHttpClient();
            // A GET with no body; the reply is handled as in the room list, through the background
            // callback and then a Message to mHandler.
            final Request request = new Request.Builder()
                    .url("https://www.service.example/zq/a4_dk_topall.php?t=0&n=20")
                    .build();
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
                    // The body is read here on the callback thread, and every HTTP status reaches
                    // mHandler as what 0.
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the Looper of the thread that builds the fragment, so the list is updated there
     * rather than in the OkHttp callbacks.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 0:
                    try {
                        String back = (String) msg.obj;
                        MyLog.showLog("back", back);
                        // Clearing first makes each successful reply replace the whole ranking.
                        // Because this happens before parsing, a reply that fails to parse leaves
                        // mData empty.
                        mData.clear();
                        JSONArray jsonArray = new JSONArray(back);

                        // Element 0 of the reply is skipped, and the loop index becomes the rank,
                        // so the second element of the array is shown as rank 1.
                        for (int index = 1; index < jsonArray.length(); index++) {

                            JSONObject jsonObj = jsonArray.optJSONObject(index);

                            String nickname = jsonObj.optString("nickname");
                            String touxiang = jsonObj.optString("touxiang");
                            String info = jsonObj.optString("info");

                            Map<String, Object> map = new HashMap<>();
                            map.put("nickname", nickname);
                            map.put("touxiang", touxiang);
                            map.put("info", info);
                            map.put("id", index);
                            mData.add(map);
                        }

                        mAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure to parse shows only a generic toast; no request is retried.
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
