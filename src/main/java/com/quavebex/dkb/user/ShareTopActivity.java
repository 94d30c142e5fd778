/*
 * Fetches the invitation ranking with a plain GET to SERVICE_IP + GET_SHARE_TOP and lists the
 * entries in server order. Unlike the other screens, it sends no session fields and does not check
 * a status element: every element after index 0 becomes a row. Each row stores its rank, starting
 * at 1. The adapter shows a medal image for ranks 1 to 3 and the number from rank 4 on.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 分享排行榜 */
public class ShareTopActivity extends Activity {
	private Context mContext;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private LotteryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share_top);
		mContext = this;
		((TextView) findViewById(R.id.title)).setText("推广排行榜");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new LotteryAdapter();
		list.setAdapter(mAdapter);
		top();
	}

	private void top() {
		HttpConnUtil.okHttpGet(StringTools.SERVICE_IP + StringTools.GET_SHARE_TOP, mHandler, 1, 0);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						mData.clear();
						JSONArray array = new JSONArray((String) msg.obj);
						for (int i = 1; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("nickname", obj.optString("nickname"));
							map.put("touxiang", obj.optString("touxiang"));
							map.put("info", obj.optString("info"));
							// The loop index doubles as the rank because element 0 is skipped, so
							// element 1 is rank 1.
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
					AndroidTools.showLongText(mContext, (String) msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	};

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
			View view = LayoutInflater.from(getContext()).inflate(R.layout.list_top, null);
			TextView tv1 = (TextView) view.findViewById(R.id.t1);
			TextView tv2 = (TextView) view.findViewById(R.id.t2);
			TextView tv3 = (TextView) view.findViewById(R.id.t3);
			ImageView img1 = (ImageView) view.findViewById(R.id.img1);
			MyImageView img2 = (MyImageView) view.findViewById(R.id.img2);
			int id = (Integer) mData.get(position).get("id");
			// Ranks 1 to 3 hide the number and show top1, top2 or top3. Rank 5, for example, hides
			// the image and shows "5".
			if (id > 3) {
				img1.setVisibility(View.GONE);
				tv1.setText(id + "");
			} else {
				tv1.setVisibility(View.GONE);
				img1.setImageResource(id == 1 ? R.drawable.top1 : id == 2 ? R.drawable.top2 : R.drawable.top3);
			}
			tv2.setText(mData.get(position).get("nickname").toString());
			// info is shown as the invite count, so an info of 7 reads 邀请7人 ("invited 7").
			tv3.setText("邀请" + mData.get(position).get("info") + "人");
			img2.setImageURL(mData.get(position).get("touxiang").toString());
			return view;
		}
	}
}
