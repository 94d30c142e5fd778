/*
 * Shows a ranked list that is fetched over HTTP for one of three categories, each picked by one of
 * three buttons. A button tap calls top(type), which stores the type in mType and sends an
 * asynchronous GET with that type. mHandler receives the body on the main thread, parses it as a
 * JSON array into mData and tells LotteryAdapter to redraw. mType is shared by three parts: top
 * sets it, the handler uses it to drop out-of-date answers, and the adapter uses it to decide how
 * each row's info text is formatted.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.MyImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class TopActivity extends Activity {
	Context mContext;
	private ListView mList;
	/**
	 * Rows of the list, each a map with keys id (the 1-based rank as an Integer), nickname, info
	 * and touxiang; only mHandler fills it, on the main thread.
	 */
	private List<Map<String, Object>> mData;
	private LotteryAdapter mAdapter;
	private Button mButton1, mButton2, mButton3;
	/**
	 * The type most recently requested, 0 to 2.
	 */
	int mType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		mContext = this;
		((TextView) findViewById(R.id.title)).setText("排行榜");

		mList = (ListView) findViewById(R.id.list);
		mData = new ArrayList<Map<String, Object>>();
		// The adapter reads mData directly instead of holding items of its own, so mData must
		// exist before any redraw.
		mAdapter = new LotteryAdapter();
		mList.setAdapter(mAdapter);

		mButton1 = (Button) findViewById(R.id.button_1);
		// Each listener requests its list first and then marks only its own button as selected
		// (status 0).
		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				top(0);
				bt(mButton1, 0);
				bt(mButton2, 1);
				bt(mButton3, 1);
			}
		});
		mButton2 = (Button) findViewById(R.id.button_2);
		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				top(1);
				bt(mButton1, 1);
				bt(mButton2, 0);
				bt(mButton3, 1);
			}
		});
		mButton3 = (Button) findViewById(R.id.button_3);
		mButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				top(2);
				bt(mButton1, 1);
				bt(mButton2, 1);
				bt(mButton3, 0);
			}
		});

		// The button of the list the caller picked (extra type2, 0 when absent) starts selected, matching the list loaded after the 500 ms delay below.
		final int type = getIntent().getIntExtra("type2", 0);
		bt(mButton1, type == 0 ? 0 : 1);
		bt(mButton2, type == 1 ? 0 : 1);
		bt(mButton3, type == 2 ? 0 : 1);

		// This Handler is tied to the main looper, so top runs on the UI thread; the buttons
		// already show the selection while the first request waits.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				top(type);
			}
		}, 500);
	}

	// 按钮样式：0 为选中，其他为未选中
	public void bt(Button btn, int status) {
		if (status == 0) {
			btn.setBackgroundResource(R.drawable.btn_selected);
			btn.setTextColor(Color.parseColor("#ffffff"));
		} else {
			btn.setBackgroundResource(R.drawable.btn_normal);
			btn.setTextColor(Color.parseColor("#272727"));
		}
	}

	/**
	 * No items are ever added to the ArrayAdapter itself; getCount and getView both index into
	 * mData, so the two must stay in step.
	 */
	private class LotteryAdapter extends ArrayAdapter<Integer> {

		public LotteryAdapter() {
			super(mContext, android.R.layout.simple_list_item_1);
		}

		public int getCount() {
			return mData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each branch below sets the visibility of both t1 and imge1
			// rather than relying on the inflated defaults.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_top, null);
			}
			TextView t1 = (TextView) convertView.findViewById(R.id.t1);
			TextView t2 = (TextView) convertView.findViewById(R.id.t2);
			TextView t3 = (TextView) convertView.findViewById(R.id.t3);
			ImageView imge1 = (ImageView) convertView.findViewById(R.id.img1);

			int id = (Integer) mData.get(position).get("id");
			String nickname = mData.get(position).get("nickname").toString();
			String info = mData.get(position).get("info").toString();
			String touxiang = mData.get(position).get("touxiang").toString();
			MyImageView v2 = (MyImageView) convertView.findViewById(R.id.img2);

			// Ranks 1 to 3 show a medal image in place of the number; rank 4, for example, hides
			// the image and shows the text "4".
			if (id <= 3) {
				t1.setVisibility(View.GONE);
				imge1.setVisibility(View.VISIBLE);

				if (id == 1) {
					imge1.setImageResource(R.drawable.top1);
				} else if (id == 2) {
					imge1.setImageResource(R.drawable.top2);
				} else if (id == 3) {
					imge1.setImageResource(R.drawable.top3);
				}
			} else {
				imge1.setVisibility(View.GONE);
				t1.setVisibility(View.VISIBLE);
				t1.setText("" + id);
			}
			t2.setText(nickname);
			// The format follows the current mType: type 2 shows info as a day count in the streak
			// text, type 1 turns a 12-digit yyMMddHHmmss stamp into the same fields with dashes
			// and colons, and any other type shows info unchanged.
			if(mType==2){
				t3.setText("连续打卡" + info + "天");
			} else if(mType==1){
				try {
					SimpleDateFormat originalFormat = new SimpleDateFormat("yyMMddHHmmss");
					Date givenTime = originalFormat.parse(info);
					
					SimpleDateFormat targetFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
					t3.setText(targetFormat.format(givenTime));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				t3.setText(info);	
			}
			
			v2.setImageURL(touxiang);
			return convertView;
		}

	}

	/**
	 * mType is set before the request goes out, so any answer for an earlier type that arrives
	 * later fails the arg1 check in mHandler.
	 */
	private void top(final int type) {
		try {
			mType = type;
			String url = "https://www.lottery.example/zq/top.php?type=" + type;
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();
			Call call = client.newCall(request);
			// OkHttp runs these callbacks on a background thread, so results go through mHandler
			// to the main thread, where mData and the list are touched. what 0 carries the body
			// (arg1 the type asked for), what 1 the failure text.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException exception) {
					Message message = new Message();
					message.what = 1;
					message.obj = exception.toString();
					mHandler.sendMessage(message);
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					Message message = new Message();
					message.what = 0;
					message.arg1 = type;
					// The body is read here on the background thread; an IOException thrown while
					// reading it leaves this callback, and no message is sent.
					message.obj = response.body().string();
					mHandler.sendMessage(message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				if (msg.arg1 != mType) {
					break; // an earlier button's list that answered after the one now picked
				}
				try {
					String response = (String) msg.obj;
					MyLog.showLog("back", response);

					mData.clear();

					JSONArray array = new JSONArray(response);
					// Element 0 of the array is skipped, and the loop index becomes the rank, so
					// an array of four elements gives rows ranked 1, 2 and 3.
					for (int i = 1; i < array.length(); i++) {
						JSONObject item = array.optJSONObject(i);
						String nickname = item.optString("nickname");
						String touxiang = item.optString("touxiang");
						String info = item.optString("info");

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("nickname", nickname);
						map.put("touxiang", touxiang);
						map.put("info", info);
						map.put("id", i);
						mData.add(map);
					}
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			}
			// A network failure passes the exception's text to AndroidTools.showLongText, and
			// mData is left as it was.
			case 1: {
				String response = (String) msg.obj;
				AndroidTools.showLongText(mContext, response);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
}
