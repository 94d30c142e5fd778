/*
 * Loads the users the current user has invited and shows each with nickname, join time and avatar.
 * getList posts the session fields, encrypted and MD5-signed, to SERVICE_IP + GET_SHARE_LIST.
 * mHandler parses the reply into mData and tells the adapter to redraw. The adapter ignores
 * ArrayAdapter's own storage and reads only mData, so mData is the single source for both the row
 * count and the row contents.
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
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我邀请的人 */
public class ShareDetailActivity extends Activity {
	private Context mContext;
	/**
	 * Each map holds nickname, touxiang and uptime strings. The list is only cleared and refilled
	 * inside the main-thread handler.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private LotteryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share_detail);
		mContext = this;
		((TextView) findViewById(R.id.title)).setText("我的推广");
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
		// Requested once on create, and this screen has no other refresh path.
		getList();
	}

	private void getList() {
		try {
			FormBody.Builder builder = new FormBody.Builder();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", StringTools.User_ID);
			jsonObject.put("token", StringTools.TOKEN);
			jsonObject.put("sid", StringTools.SID);
			jsonObject.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String json = jsonObject.toString();
			builder.add("json", CryptAES.AES_Encrypt(json));
			builder.add("sign", AndroidTools.setMd5(json));
			HttpConnUtil.okHttpPost(StringTools.SERVICE_IP + StringTools.GET_SHARE_LIST, builder, mHandler, 1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						JSONArray array = new JSONArray((String) msg.obj);
						// Element 0 is a status object. A non-zero back shows the server's msg and
						// leaves the current list untouched.
						if (array.optJSONObject(0).optInt("back") != 0) {
							AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
							break;
						}
						mData.clear();
						// Starts at 1 to skip the status element, so a reply holding only the
						// status clears the list.
						for (int i = 1; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// optString returns an empty string for a missing key, so the toString
							// calls in getView never get null.
							map.put("nickname", obj.optString("nickname"));
							map.put("touxiang", obj.optString("touxiang"));
							map.put("uptime", obj.optString("uptime"));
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

	/**
	 * Overrides getCount and getView so that rows come only from mData, and the Integer items of
	 * the base adapter are never used.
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
			// Inflates list_share_detail for the row. t2 gets the nickname, t3 the time, and img2
			// loads the avatar from the touxiang URL.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.list_share_detail, null);
			((TextView) view.findViewById(R.id.t2)).setText(mData.get(position).get("nickname").toString());
			((TextView) view.findViewById(R.id.t3)).setText(mData.get(position).get("uptime").toString());
			((MyImageView) view.findViewById(R.id.img2)).setImageURL(mData.get(position).get("touxiang").toString());
			return view;
		}
	}
}
