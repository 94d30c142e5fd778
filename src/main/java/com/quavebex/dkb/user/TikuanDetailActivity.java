/*
 * Shows the withdrawal history in a pull-to-refresh list. A pull, or the automatic refresh 500 ms
 * after create, calls pullDownToRefresh. That method posts the session fields to GET_TIKUAN_DETAIL
 * through OkHttp, asking for the first 50 records from offset 0, encrypted and MD5-signed. The
 * background callback builds a new list, swaps it into mData and signals mHandler. The handler
 * redraws the adapter and ends the refresh animation on the main thread, and a network failure
 * ends the animation and shows an error instead.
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
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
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

/** 提款记录 */
public class TikuanDetailActivity extends Activity {

	private Context mContext;
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullToRefreshListView;
	private LotteryAdapter mAdapter;

	/**
	 * what 0 means mData has been replaced, and what 1 carries an error text. Both cases call
	 * onRefreshComplete, which stops the loading header.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tikuan_detail);
		mContext = this;
		// Created empty before the adapter is attached, so getCount has a list to measure before
		// the first load arrives.
		mData = new ArrayList<Map<String, Object>>();

		((TextView) findViewById(R.id.title)).setText("提款记录");
		ImageView mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TikuanDetailActivity.this.finish();
			}
		});
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		// Only a pull down from the top starts a refresh. There is no loading of more rows at the
		// bottom.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// The arguments (true, false) pick the header's labels only, which are the ones
		// PULL_FROM_START uses.
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						pullDownToRefresh();
					}
				});
		mAdapter = new LotteryAdapter();
		mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
		// Starts the first load 500 ms after create. setRefreshing shows the header and calls the
		// refresh listener, which runs pullDownToRefresh.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
	}

	private void pullDownToRefresh() {
		try {
			// When no user is logged in, the screen closes instead of sending a query.
			if (StringTools.User_ID <= 0) {
				AndroidTools.showShortText(mContext, "请先登录！");
				finish();
				return;
			}
			FormBody.Builder builder = new FormBody.Builder();
			JSONObject json = new JSONObject();
			json.put("uid", StringTools.User_ID);
			json.put("token", StringTools.TOKEN);
			json.put("sid", StringTools.SID);
			// Asks for a single page of at most 50 records starting at 0, so older records are not
			// fetched.
			json.put("limit", 50);
			json.put("start", 0);
			json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String jsonString = json.toString();
			builder.add("json", CryptAES.AES_Encrypt(jsonString));
			builder.add("sign", AndroidTools.setMd5(jsonString));
			OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
			Request request = new Request.Builder().url(StringTools.GET_TIKUAN_DETAIL).post(builder.build()).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "网络请求失败";
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Filled off the main thread in a local list and swapped in whole, so the
					// adapter never reads a half-built list.
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					try {
						JSONArray array = new JSONArray(response.body().string());
						// Index 0 is skipped because it is the status element.
						for (int i = 1; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("money", object.getString("money"));
							// Joins type and name with a space, so type 支付宝 and name abc give "支付宝
							// abc".
							map.put("type", object.getString("type") + " " + object.getString("name"));
							map.put("time", object.getString("uptime"));
							// status is used as an index into StringTools.TIKUAN. A value out of
							// range, or a missing field, throws and stops parsing at that record,
							// and the rows already added are kept.
							map.put("status", StringTools.TIKUAN[object.getInt("status")]);
							data.add(map);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mData = data;
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
			// Reuses convertView when the list offers one. All four fields are set again each
			// time, so a reused row keeps no old text, and the money is shown negated, so 100
			// appears as -100.
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.list_tikuan_detail, null);
			}
			((TextView) view.findViewById(R.id.type)).setText(mData.get(position).get("type").toString());
			((TextView) view.findViewById(R.id.money)).setText("-" + mData.get(position).get("money"));
			((TextView) view.findViewById(R.id.time)).setText(mData.get(position).get("time").toString());
			((TextView) view.findViewById(R.id.status)).setText(mData.get(position).get("status").toString());
			return view;
		}
	}
}
