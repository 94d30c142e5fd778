/*
 * Shows a ranked list of users loaded over HTTP. onCreateView inflates the list and binds
 * LotteryAdapter to the shared mData list, then calls top() after a 500 ms delay. top() enqueues
 * an OkHttp GET whose callbacks run on a background thread, so they only pack the body or error
 * text into a Message for mHandler. mHandler parses the JSON array into mData and refreshes the
 * adapter on its own thread. getView then reads each row's id, nickname, info and touxiang from
 * mData.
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

/**
 * 排行榜
 */
public class ThirdFragment extends Fragment {

    private Context mContext;
    private ListView mList;
    /**
     * Rows for the list, one map per entry with keys nickname, touxiang, info and an Integer id;
     * written only by mHandler and read by the adapter by position.
     */
    private List<Map<String, Object>> mData;
    private LotteryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        // mData must exist before the adapter is built, because getCount reads its size as soon as
        // the adapter is attached.
        mData = new ArrayList<>();

        View view = inflater.inflate(R.layout.activity_top3, container, false);
        mList = (ListView) view.findViewById(R.id.list);
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);

        // A Handler made without a Looper argument binds to the current thread's looper, so top()
        // runs there 500 ms after the view is created.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                top();
            }
        }, 500);

        return view;
    }

    /**
     * Returns at once: the call is enqueued on a new OkHttpClient, and the result comes back
     * through mHandler as what 0 with the body text or what 1 with the exception text.
     */
    private void top() {
        String url = "https://api.service.example/zq/a4_dk_topall.php?t=2&n=20";

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body into memory; any response is forwarded as what
                    // 0 whatever its status code, and a body that is not a JSON array ends in the
                    // error toast in handleMessage.
                    final String res = response.body().string();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing and notifyDataSetChanged happen here rather than in the OkHttp callback, so the
     * adapter and views are touched only on the thread this Handler's looper belongs to.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        String res = (String) msg.obj;
                        MyLog.showLog("back", res);

                        // mData is cleared before parsing; if parsing throws, notifyDataSetChanged
                        // is skipped and only the toast is shown.
                        mData.clear();
                        JSONArray array = new JSONArray(res);
                        // The loop starts at index 1, so element 0 never becomes a row; for an
                        // array of 21 elements, 20 rows are built with ids 1 to 20.
                        for (int i = 1; i < array.length(); i++) {
                            // optJSONObject returns null for an element that is not an object, and
                            // the optString call on it then throws, which lands in the catch
                            // below.
                            JSONObject obj = array.optJSONObject(i);
                            String nickname = obj.optString("nickname");
                            String touxiang = obj.optString("touxiang");
                            String info = obj.optString("info");

                            Map map = new HashMap();
                            map.put("nickname", nickname);
                            map.put("touxiang", touxiang);
                            map.put("info", info);
                            // The array index doubles as the displayed rank, which getView uses to
                            // pick a medal or a number.
                            map.put("id", i);
                            mData.add(map);
                        }

                        mAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;

                case 1:
                    String err = (String) msg.obj;
                    AndroidTools.showLongText(mContext, err);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Extends ArrayAdapter<Integer> only for its base behaviour; its own item store is never
     * filled, since getCount and getView read mData directly, so notifyDataSetChanged after
     * changing mData is what refreshes the list.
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
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row view is inflated for every position; convertView is not used.
            View view = inflater.inflate(R.layout.list_top, null);

            TextView tv1 = (TextView) view.findViewById(R.id.t1);   //id
            TextView tv2 = (TextView) view.findViewById(R.id.t2);   //nickname
            TextView tv3 = (TextView) view.findViewById(R.id.t3);   //info
            ImageView img1 = (ImageView) view.findViewById(R.id.img1);  //id
            // The cast unboxes the Integer stored under "id" in handleMessage.
            final int id = (int) mData.get(position).get("id");
            final String name = mData.get(position).get("nickname").toString();
            final String info = mData.get(position).get("info").toString();
            final String url = mData.get(position).get("touxiang").toString();
            MyImageView img2 = (MyImageView) view.findViewById(R.id.img2);  //touxiang

            // Ranks 1 to 3 hide tv1 and show a medal drawable in img1; a larger rank hides img1
            // and prints the number, so id 5 shows "5" in tv1.
            if (id > 3) {
                img1.setVisibility(View.GONE);
                tv1.setVisibility(View.VISIBLE);
                tv1.setText(id + "");
            } else {
                tv1.setVisibility(View.GONE);
                img1.setVisibility(View.VISIBLE);
                if (id == 1) {
                    img1.setImageResource(R.drawable.top1);
                } else if (id == 2) {
                    img1.setImageResource(R.drawable.top2);
                } else if (id == 3) {
                    img1.setImageResource(R.drawable.top3);
                }
            }

            tv2.setText(name);
            // The info value is shown with a unit character appended.
            tv3.setText(info + "次");
            img2.setImageURL(url);

            return view;
        }
    }

}
