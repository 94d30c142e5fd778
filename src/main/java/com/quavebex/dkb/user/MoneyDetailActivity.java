/*
 * Shows a list of fund movements with a running balance. onCreate takes the current total as
 * StringTools.User_SCORE plus User_SCORE2, wires a pull-to-refresh list and triggers a refresh
 * after 500 ms. Each refresh calls pullDownToRefresh, which posts an encrypted request for the
 * first 50 records. The OkHttp callbacks pass the reply to mHandler on the main thread, which
 * rebuilds mData with per-row start and end balances, and LotteryAdapter renders mData directly.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.DecimalFormat;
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

public class MoneyDetailActivity extends Activity {

	private Context mContext;
	/**
	 * Rows are maps with id, did, money, start, end, type and time, all formatted strings except
	 * id; each reply rebuilds the list in full.
	 */
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mList;
	private LotteryAdapter mAdapter;
	DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
	/**
	 * Current total, used as the end balance of the first record.
	 */
	private double mMoney = 0.00;

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					// Clearing first makes each refresh replace the list; if parsing throws
					// midway, the rows added so far stay and are still shown.
					mData.clear();
					try {
						String data = (String) msg.obj;
						JSONArray array = new JSONArray(data);
						// A nonzero back shows the server msg, but parsing still continues over
						// any remaining elements.
						if (0 != array.optJSONObject(0).optInt("back")) {
							AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
						}
						// Element 0 is the status, so record i lands at mData index i - 1 and the
						// row before it is at i - 2.
						for (int i = 1; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", object.getInt("id"));
							map.put("did", object.getString("did"));
							String su = object.getString("money");
							su = mDecimalFormat.format(Double.parseDouble(su));
							map.put("money", su);
							double start = 0.0;
							double end = 0.0;
							// balances are derived backwards from the current total
							if (1 == i) {
								end = mMoney;
								start = mMoney - Double.parseDouble(su);
							} else {
								// Example: a total of 100.00 with a first record of -20.00 gives
								// end 100.00 and start 120.00; a second record of 5.00 then ends
								// at 120.00 and starts at 115.00.
								end = Double.parseDouble(mData.get(i - 2).get("start").toString());
								start = end - Double.parseDouble(su);
							}
							map.put("start", mDecimalFormat.format(start));
							map.put("end", mDecimalFormat.format(end));
							map.put("type",object.getString("type"));
							map.put("time", object.getString("uptime"));
							mData.add(map);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AndroidTools.showLongText(mContext, "请求异常");
					}
					// Runs even after a parse error, so the list and the refresh header always
					// settle.
					mAdapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					break;
				case 1:
					// The failure text comes from the request callback.
					mPullToRefreshListView.onRefreshComplete();
					String data = (String) msg.obj;
					AndroidTools.showLongText(mContext, data);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lottery_order2);
		mContext = this;
		mMoney = StringTools.User_SCORE + StringTools.User_SCORE2;
		mData = new ArrayList<Map<String, Object>>();

		((TextView) findViewById(R.id.title)).setText("资金明细");
		ImageView mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoneyDetailActivity.this.finish();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		// Only pulling from the top triggers a refresh.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						pullDownToRefresh();
					}
				});
		mList = mPullToRefreshListView.getRefreshableView();
		mAdapter = new LotteryAdapter();
		mList.setAdapter(mAdapter);
		// setRefreshing shows the header and fires the refresh listener, so the first load takes
		// the same path as a manual pull.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
	}

	private void pullDownToRefresh() {
		try {
			// Without a logged-in user id, the screen closes instead of sending a request.
			if (StringTools.User_ID <= 0) {
				AndroidTools.showShortText(mContext, "请先登录！");
				finish();
				return;
			}
			// 添加请求参数
			FormBody.Builder builder = new FormBody.Builder();
			JSONObject json = new JSONObject();
			json.put("uid", StringTools.User_ID);
			json.put("token", StringTools.TOKEN);
			json.put("sid", StringTools.SID);
			// Always asks for the first 50 records from offset 0; no later pages are requested.
			json.put("limit", 50);
			json.put("start", 0);
			json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String jsonString = json.toString();
			builder.add("json", CryptAES.AES_Encrypt(jsonString));
			builder.add("sign", AndroidTools.setMd5(jsonString));
			String url = "https://www.app-server.example/zq/a4_money_detail.php";
			// http请求
			OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
			Request request = new Request.Builder().url(url).post(builder.build()).build();
			Call call = client.newCall(request);
			// The callbacks run off the main thread and only post to mHandler.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "网络请求失败";
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Holds no items of its own: getCount and getView read mData, so calling notifyDataSetChanged
	 * after rebuilding mData is what refreshes the list.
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
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.list_money_detail2, null);
			}
			// Even rows are white and odd rows light grey.
			if (0 == (position % 2)) {
				view.setBackgroundColor(0xffffffff);
			} else {
				view.setBackgroundColor(0xffeeeeee);
			}
			((TextView) view.findViewById(R.id.yuer)).setText(mData
					.get(position).get("end").toString());
			((TextView) view.findViewById(R.id.type)).setText(mData
					.get(position).get("type").toString());
			((TextView) view.findViewById(R.id.time)).setText(mData
					.get(position).get("time").toString());
			TextView tv = (TextView) view.findViewById(R.id.money);
			String allmoney = mData.get(position).get("money").toString();
			// Negative amounts already carry their sign and show in green; others get a + prefix
			// and show in red, so 5.00 becomes +5.00.
			if (allmoney.contains("-")) {
				tv.setText(allmoney);
				tv.setTextColor(Color.parseColor("#6FC74C"));
			} else {
				tv.setText("+" + allmoney);
				tv.setTextColor(Color.parseColor("#EB3026"));
			}

			return view;
		}
	}
	
}
