/*
 * Shows a paged, pull-to-refresh list of rooms fetched by an encrypted, signed POST and keeps it
 * current on the hour. onCreateView wires the list, then a delayed setRefreshing puts it into its
 * refreshing state; the pull listeners call pullDownToRefresh, whose OkHttp callback hands the
 * body to mHandler. mHandler turns it into row maps in mData, which LotteryAdapter draws and the
 * item click forwards to RoomDetailActivity. A one-second Timer started in onCreateView and
 * cancelled in onDestroyView reads mData and asks mHandler to redraw. mStart and mLimit carry
 * paging state between requests.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomInfo1Fragment extends Fragment {

	/**
	 * Wraps mList; its mode decides whether pull-up paging is still offered.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mList;
	/**
	 * One map per room, all values from the JSON as strings except status3 and id, which are
	 * Integers; every reader calls toString first.
	 */
	private List<Map<String, Object>> mData;
	private Context mContext;
	private LotteryAdapter mAdapter;
	//计时器
	private Timer mTimer = null;
	/**
	 * Page size sent to the server and the threshold for deciding whether more pages exist.
	 */
	private int mLimit = 20;
	/**
	 * Offset of the next page; reset to 0 on pull-down and after a successful clock-in, advanced
	 * only by full pages.
	 */
	private int mStart = 0;
	//上次检查的时间
	private String mLastTime="0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getContext();
		mData = new ArrayList<Map<String, Object>>();
		View view = inflater.inflate(R.layout.activity_room_info, container, false);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_1);
		mPullToRefreshListView.setMode(Mode.BOTH);
		ILoadingLayout startLabels = mPullToRefreshListView
			.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新..."); // 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入..."); // 刷新时
		startLabels.setReleaseLabel("放开刷新..."); // 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(
			false, true);
		endLabels.setPullLabel("上拉刷新..."); // 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入..."); // 刷新时
		endLabels.setReleaseLabel("放开刷新..."); // 上拉达到一定距离时，显示的提示
		
		/**
		 * 上拉刷新和下拉刷新事件
		 */
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts paging: offset 0, empty list, and pull-up re-enabled in
				// case a short page had turned it off.
				mStart = 0;
				mData.clear();
				mAdapter.notifyDataSetChanged();
				mPullToRefreshListView.setMode(Mode.BOTH);
				pullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Pull-up uses the same request; only the current mStart differs, so it loads the
				// next page and rows are appended.
				pullDownToRefresh();
			}
		});
			
		mList = mPullToRefreshListView.getRefreshableView();
		mAdapter = new LotteryAdapter();
		mList.setAdapter(mAdapter);        
	    mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long itemId) {
				// Positions from the refreshable view are one higher than mData indexes, so
				// position 1 reads mData entry 0.
				MyLog.showLog("sfds", "sfddsfsd");
				Intent intent = new Intent(mContext,RoomDetailActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("sdate",mData.get(index-1).get("sdate").toString());
				intent.putExtra("edate",mData.get(index-1).get("edate").toString());
				intent.putExtra("udate",mData.get(index-1).get("udate").toString());
				intent.putExtra("udate2",mData.get(index-1).get("udate2").toString());
				intent.putExtra("fh",mData.get(index-1).get("fh").toString());
				intent.putExtra("stime",mData.get(index-1).get("stime").toString());
				intent.putExtra("etime",mData.get(index-1).get("etime").toString());
				// Numeric extras are parsed from the stored strings; a non-numeric value from the
				// server throws here.
				intent.putExtra("money",Integer.parseInt(mData.get(index-1).get("money").toString()));
				intent.putExtra("day",Integer.parseInt(mData.get(index-1).get("day").toString()));
				intent.putExtra("people",Integer.parseInt(mData.get(index-1).get("people").toString()));
				intent.putExtra("success",Integer.parseInt(mData.get(index-1).get("success").toString()));
				intent.putExtra("fail",Integer.parseInt(mData.get(index-1).get("fail").toString()));
				intent.putExtra("rid",mData.get(index-1).get("rid").toString());
				intent.putExtra("rate",Integer.parseInt(mData.get(index-1).get("rate").toString()));
				intent.putExtra("hundred",Integer.parseInt(mData.get(index-1).get("hundred").toString()));
				intent.putExtra("deposit",Integer.parseInt(mData.get(index-1).get("deposit").toString()));
				intent.putExtra("touxiang",mData.get(index-1).get("touxiang").toString());
				intent.putExtra("nickname",mData.get(index-1).get("nickname").toString());
				intent.putExtra("touxiang2",mData.get(index-1).get("touxiang2").toString());
				intent.putExtra("nickname2",mData.get(index-1).get("nickname2").toString());
				intent.putExtra("status",Integer.parseInt(mData.get(index-1).get("status").toString()));
				intent.putExtra("status2",Integer.parseInt(mData.get(index-1).get("status2").toString()));
				startActivity(intent);
			}
		});
	    // onCreateView makes no request itself; after 500 ms this call puts the list into its
	    // refreshing state.
	    new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
		// Started on every view creation; onDestroyView cancels it, so each view has one timer.
		startTime();
		return view;
	}
	
	/**
	 * Runs on the Timer thread every 1000 ms with no initial delay, reading mData and posting
	 * what=2 to mHandler for redraws.
	 */
	public void startTime(){
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mData.size()>0) {
					// Clock values are HHmm in GMT+8, the same form as stime and etime, so they
					// compare as integers: 09:30 becomes 930.
					SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.CHINA);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
					String time=sdf.format(new java.util.Date());
					String min = time.substring(2, 4);
					int nTime = Integer.parseInt(time);
					// 整点时检查处于打卡时间段内的房间
					if (min.equals("00")&&nTime>Integer.parseInt(mLastTime)) {
						for (int i = 0; i < mData.size(); i++) {
							int status1 = Integer.parseInt(mData.get(i).get("status").toString());
							int status2 = Integer.parseInt(mData.get(i).get("status2").toString());
							int status3 = Integer.parseInt(mData.get(i).get("status3").toString());
							// status3 is stored as 0 for every row, so every row reaches the
							// stime/etime check.
							if (status3==0) {
								int stime = Integer.parseInt(mData.get(i).get("stime").toString());
								int etime = Integer.parseInt(mData.get(i).get("etime").toString());
								// A room is in its window when stime <= now < etime, e.g. 800 <=
								// 900 < 1000; the message only causes a full redraw, and arg1 is
								// not read.
								if (nTime>=stime&&nTime<etime) {
									Message message = new Message();
									message.what = 2;
									message.arg1 = i;
									mHandler.sendMessage(message);
								}
							}
						}
					}
					// Updated only while mData has rows, so with an empty list mLastTime stays at
					// its previous value.
					mLastTime = time;
				}
			}
		}, 0,1000);
	}

	@Override
	public void onDestroyView() {
		// Stops the one-second checks before the view goes away.
		mTimer.cancel();
		super.onDestroyView();
	}
	
	/**
	 * 获取数据
	 * post请求
	 */
	private void pullDownToRefresh(){
		try {
			// Without a positive user id no request is sent; the hosting activity is closed
			// instead.
			if (StringTools.User_ID <= 0) {
				AndroidTools.showShortText(mContext, "请先登录！");
				getActivity().finish();
				return;
			}
			
			FormBody.Builder formBody = new FormBody.Builder();
			JSONObject json=new JSONObject();
			json.put("uid", StringTools.User_ID);
			json.put("token", StringTools.TOKEN);
			json.put("sid", StringTools.SID);
			json.put("limit", mLimit);
			json.put("start", mStart);
			json.put("type", 0);
			// Request time is epoch seconds minus StringTools.DELAY.
			long time=System.currentTimeMillis()/1000-StringTools.DELAY;
			json.put("time", time);
			String data = json.toString();
			// The JSON text is sent through CryptAES.AES_Encrypt, while sign is
			// AndroidTools.setMd5 of the same plain text.
			formBody.add("json", CryptAES.AES_Encrypt(data));
			formBody.add("sign", AndroidTools.setMd5(data));
			Request request = new Request.Builder()
					.url("https://www.server.example/zq/v2_roomInfo.php")
					.post(formBody.build())
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			Call call = okHttpClient.newCall(request);
			// OkHttp runs these callbacks off the main thread, so results are passed to mHandler
			// as what=0 (body) or what=1 (error text).
			call.enqueue(new okhttp3.Callback() {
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
					message.obj = response.body().string();
					mHandler.sendMessage(message);
				}});
		} catch (Exception e) {
			// Exceptions while building the request are only printed.
			e.printStackTrace();
		}
	}
	/**
	 * 打卡
	 * post请求
	 */
	private void clockIn(String rid){
		try {
			JSONObject json=new JSONObject();
			json.put("uid", StringTools.User_ID);
			json.put("token", StringTools.TOKEN);
			json.put("sid", StringTools.SID);
			json.put("rid", rid);
			long time=System.currentTimeMillis()/1000-StringTools.DELAY;
			json.put("time", time);
			String data = json.toString();
			FormBody.Builder formBody = new FormBody.Builder();
			formBody.add("json", CryptAES.AES_Encrypt(data));
			formBody.add("sign", AndroidTools.setMd5(data));
			Request request = new Request.Builder()
					.url("https://www.server.example/zq/v2_roomDk.php")
					.post(formBody.build())
					.build();
			OkHttpClient okHttpClient = new OkHttpClient();
			Call call = okHttpClient.newCall(request);
			call.enqueue(new okhttp3.Callback() {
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
					message.what = 4;
					message.obj = response.body().string();
					mHandler.sendMessage(message);
				}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 刷新进度
	 * @param view
	 * @param rate
	 * @param day
	 */
	private void showHot(View view,int rate,int day){
		// Bar width is the fraction rate/day of 250 dp in pixels: if 250 dp is 500 px, rate 3 of
		// 10 days gives 150 px, and rate equal to day gives the full 500 px.
		int w=Math.round(rate*AndroidTools.dip2px(mContext, 250.0F)/day);
		ViewGroup.LayoutParams para = view.getLayoutParams();
		para.width=w;
		view.setLayoutParams(para);
	}

	/**
	 * The ArrayAdapter base holds no items; getCount and getView read mData directly, so
	 * notifyDataSetChanged after changing mData is what refreshes rows.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not read.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.list_room_info1, null);
			TextView nickname = (TextView) view.findViewById(R.id.nickname);
			TextView money = (TextView) view.findViewById(R.id.money);
			TextView people = (TextView) view.findViewById(R.id.people);
			TextView roomId = (TextView) view.findViewById(R.id.rid);
			TextView rate = (TextView) view.findViewById(R.id.rate);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView status = (TextView) view.findViewById(R.id.status);
			View rateView = view.findViewById(R.id.rateview);
			String nickname2 = mData.get(position).get("nickname2").toString();
			String rid = mData.get(position).get("rid").toString();
			String cid = mData.get(position).get("cid").toString();
			int money1=Integer.parseInt(mData.get(position).get("money").toString());
			int day=Integer.parseInt(mData.get(position).get("day").toString());
			int rate1=Integer.parseInt(mData.get(position).get("rate").toString());
			String s_day=mData.get(position).get("sdate").toString();
			int status1=Integer.parseInt(mData.get(position).get("status").toString());
			int status2=Integer.parseInt(mData.get(position).get("status2").toString());
			int status3=Integer.parseInt(mData.get(position).get("status3").toString());
			int stime=Integer.parseInt(mData.get(position).get("stime").toString());
			int etime=Integer.parseInt(mData.get(position).get("etime").toString());
			// 时间
			String stimeString = mData.get(position).get("stime").toString();
			String etimeString = mData.get(position).get("etime").toString();
			try {
				SimpleDateFormat tempSDF1 = new SimpleDateFormat("HHmm",Locale.CHINA);
				tempSDF1.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				SimpleDateFormat tempSDF2 = new SimpleDateFormat("HH:mm",Locale.CHINA);
				// Converts HHmm to HH:mm for display, e.g. 0800 and 1030 show as 08:00-10:30.
				time.setText(tempSDF2.format(tempSDF1.parse(stimeString + "")) + "-"+tempSDF2.format(tempSDF1.parse(etimeString)));
				Date date=new Date();
				int timenow = Integer.parseInt(tempSDF1.format(date));
				SimpleDateFormat tempSDF = new SimpleDateFormat("yyMMdd");
				tempSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				Date dat = tempSDF.parse(s_day);
				Calendar c = Calendar.getInstance();
				c.setTime(dat);
				// Adds rate days to sdate; Calendar rolls over month ends, so the result is the
				// date rate days after sdate.
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+rate1);
				String e_day=tempSDF.format(c.getTime());
				String nowtime=tempSDF.format(date);
				// The row is marked active only when the current GMT+8 time is inside its window
				// and today, as yyMMdd, is exactly sdate plus rate days.
				if (timenow>=stime&&timenow<etime&&Integer.parseInt(nowtime)==Integer.parseInt(e_day)) {
					status3=1;
				}
				// Active rows get the second background and their position as the tag; other rows
				// get the first background.
				if (status3==1) {
					status.setBackgroundResource(R.drawable.room_info_status2);
					status.setText("打卡");
					status.setTag(position);
				}
				else {
					status.setBackgroundResource(R.drawable.room_info_status1);
					status.setText("打卡");
				}
				// Applied last, so status 0 always shows the waiting label on the first
				// background, whatever the time check found.
				if (status1==0) {
					status.setBackgroundResource(R.drawable.room_info_status1);
					status.setText("等待中");
				}
				int people1=Integer.parseInt(mData.get(position).get("people").toString());
				String touxiang2 = mData.get(position).get("touxiang2").toString();
				MyImageView touxiang=(MyImageView) view.findViewById(R.id.touxiang);
				money.setText(money1+"元");
				people.setText(people1+"人");
				MyLog.showLog("cid", cid);
				// For cid 2 a fixed name is shown and the avatar is not loaded.
				if (cid.equals("2")) {
					nickname.setText("官 方");
				}
				else {
					nickname.setText(nickname2);
					touxiang.setImageURL(touxiang2);
				}
				rate.setText(rate1+"/"+day+"天");
				roomId.setText("房间ID:"+rid);
				
				showHot(rateView, rate1, day);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	/**
	 * 返回消息
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				try {
					String result=(String) msg.obj;
					MyLog.showLog("back", result);
					JSONArray jArray=new JSONArray(result);
					// Element 0 of the array is skipped; only elements from index 1 on become
					// rows.
					for (int i = 1; i < jArray.length(); i++) {
						JSONObject jObject=jArray.optJSONObject(i);
						String nickname=jObject.optString("nickname");
						String touxiang=jObject.optString("touxiang");
						String nickname2=jObject.optString("nickname2");
						String touxiang2=jObject.optString("touxiang2");
						String hundred=jObject.optString("hundred");
						String deposit=jObject.optString("deposit");
						String stime=jObject.optString("stime");
						String etime=jObject.optString("etime");
						String sdate=jObject.optString("sdate");
						String edate=jObject.optString("edate");
						String cid=jObject.optString("cid");
						String rid=jObject.optString("rid");
						String day=jObject.optString("day");
						String people=jObject.optString("people");
						String success=jObject.optString("success");
						String fail=jObject.optString("fail");
						String fh=jObject.optString("fh");
						String udate=jObject.optString("udate");
						String udate2=jObject.optString("udate2");
						String status=jObject.optString("status");
						String status2=jObject.optString("status2");
						String money=jObject.optString("money");
						String rate=jObject.optString("rate");
						Map<String, Object> map = new HashMap<String,Object>();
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
						// Added locally as 0 and changed only inside getView's local copy, never
						// in the map.
						map.put("status3", 0);
						map.put("day", day);
						map.put("rate", rate);
						map.put("money", money);
						map.put("rid",rid);
						// Index within the returned array, so it starts at 1 for each page.
						map.put("id",i);
						mData.add(map);
					}
					mAdapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					// The page holds length-1 rows: 21 elements give 20 rows, equal to mLimit, so
					// mStart advances by 20; 13 elements give 12 rows and pull-up is turned off.
					if (jArray.length()-1>=mLimit) {
						mStart+=jArray.length()-1;
					}
					else {
						mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Ends the refresh animation even when the body is not a valid array.
					mPullToRefreshListView.onRefreshComplete();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 1:
				// Ends the spinner and shows the exception text from onFailure.
				mPullToRefreshListView.onRefreshComplete();
				String falsemsg=(String) msg.obj;
				AndroidTools.showLongText(mContext, falsemsg);
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				try {
					String result=(String) msg.obj;
					MyLog.showLog("back", result);
					JSONArray jArray=new JSONArray(result);
					// The reply's first element carries back and msg; back 0 means success, any
					// other value shows msg.
					int back=jArray.optJSONObject(0).optInt("back");
					String msg1=jArray.optJSONObject(0).optString("msg");
					if (back==0) {
						AndroidTools.showLongText(mContext, "打卡成功");
						// On success the list restarts from offset 0 and is reloaded, so the
						// clocked-in row's new state comes from the server.
						mStart=0;
						mData.clear();
						mPullToRefreshListView.setMode(Mode.BOTH);
						pullDownToRefresh();
					}
					else {
						AndroidTools.showLongText(mContext, msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
