/*
 * Shows a list of check-in records of one of three kinds, picked by the "type" extra, loaded from
 * the server on pull-to-refresh. onCreate sets the title, wires the list to the adapter and starts
 * the first refresh after half a second. pullDownToRefresh sends an encrypted, signed request to
 * an endpoint chosen by mType. The OkHttp callback parses the records on a background thread and
 * passes them to mHandler, which swaps them into the shared data list on the main thread. The
 * adapter reads that list directly by position.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkDetailActivity extends Activity {
	
	private ListView mList;
	private Context mContext;
	private LotteryAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Rows shown by the adapter, each a map with the keys did, money, status, stime, etime,
	 * uptime, fh and sdate. Only mHandler changes it, on the main thread, so getView never sees it
	 * half-filled.
	 */
	private List<Map<String, Object>> data;
	private double mMoney = 0;
	// 0 打卡, 1 早起, 2 晨跑
	private int mType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_dk_order);
		mContext=this;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when the key is absent, so a missing type falls back to the daily
		// record view. The launching intent must still carry an extras bundle, or getExtras has
		// nothing to read from.
		mType = bundle.getInt("type");
		
		mMoney = StringTools.User_SCORE + StringTools.User_SCORE2;
		
		data = new ArrayList<Map<String,Object>>();
		
		TextView tv=(TextView)findViewById(R.id.title);	
		tv.setText("打卡记录");
		if(0 == mType)
		    tv.setText("每日打卡记录");
		else if(1 == mType)
			tv.setText("早起打卡记录");
		else if(2 == mType)
			tv.setText("晨跑打卡记录");
	
		ImageView mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		// Only pulling from the start triggers a refresh, and every refresh reloads the whole
		// list.
		mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		
		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pullDownToRefresh();
			}
		});
		
		mList = mPullToRefreshListView.getRefreshableView();
		mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);
        
        // setRefreshing runs the refresh listener set above, so the first load takes the same path
        // as a manual pull, half a second after creation.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500L);
        
        
		
	}
	
	// 刷新打卡记录
		private void pullDownToRefresh() {
			try {
				// A non-positive user id counts as logged out: a toast is shown, the screen closes
				// and no request is sent.
				if(0 >= StringTools.User_ID) {
		    		AndroidTools.showShortText(mContext, "请先登录！");
		        	finish();
		        	return;
		        }
				
				// Type 0 uses the default endpoint, types 1 and 2 each have their own, and any
				// other value falls back to the default.
				String URL="https://www.server.example/zq/dk_detail.php";
				if(1 == mType)
					URL="https://www.server.example/zq/v2_dk_info.php";
				else if(2 == mType)
					URL="https://www.server.example/zq/v2_dk_info2.php";
				
			    OkHttpClient client = new OkHttpClient();		    
				FormBody.Builder formBody = new FormBody.Builder();
			    // 信息
		        JSONObject json = new JSONObject();
				json.put("uid", StringTools.User_ID);
				json.put("token", StringTools.TOKEN);
				json.put("sid", StringTools.SID);
				// Always asks for the first page of up to 100 records; there is no paging beyond
				// that.
				json.put("limit", 100);
				json.put("start", 0);
				// Unix time in seconds, shifted by StringTools.DELAY before it is sent.
				json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
				String str = json.toString();
		    	// 信息加密
				String aes_str = CryptAES.AES_Encrypt(str);
				// md5
				String md5 = AndroidTools.setMd5(str);
				formBody.add("json", aes_str);
				formBody.add("sign", md5);
				
				Request request = new Request.Builder()
				        .url(URL)
				        .post(formBody.build())
				        .build();
				Call call = client.newCall(request);
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Message msg = new Message();
	    		    	msg.what = 1;
	    		    	msg.obj = "网络请求失败";
	    		    	mHandler.sendMessage(msg);
					}
					@Override
					public void onResponse(Call call, Response response)  throws IOException{
						// Built on the OkHttp thread and handed over through a Message, so data
						// itself is never touched off the main thread.
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); // 在主线程换进 data
						try {
							String strm = response.body().string();
					    	JSONArray jsa = new JSONArray(strm);
					    	// 从下标 1 开始读取记录
					    	for(int i = 1; i < jsa.length(); i++) {
			                    JSONObject jo = jsa.optJSONObject(i); 
			                    
			                    Map<String, Object> item = new HashMap<String, Object>();
			                    // getString and getInt throw when a key is missing, which stops
			                    // parsing at that record. etime and sdate use optString and
			                    // default to an empty string.
			                    item.put("did", jo.getString("did"));
			                    item.put("money", jo.getString("money"));
			                    item.put("status", jo.getInt("status"));
			                    item.put("stime", jo.getString("stime"));
			                    
			                    item.put("etime", jo.optString("etime"));
			                    item.put("uptime", jo.getString("uptime"));
			                    item.put("fh", jo.getString("fh"));
			                    
			                    item.put("sdate", jo.optString("sdate"));
			                    
			                    list.add(item);
								}
						} catch(Exception e) {
							// finally still runs after this, so on a parse error the handler first
							// gets message 1 with the error text, then message 0 with the rows
							// parsed before the failure.
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "请求异常";
							mHandler.sendMessage(msg);
						} finally {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = list;
							mHandler.sendMessage(msg);
						}
						
					}
			    });	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Created with no Looper argument during activity construction, so it runs on the main
		 * thread. Message 0 replaces the list and message 1 shows an error; both end the refresh
		 * animation.
		 */
		Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					data.clear();
					// msg.obj for what 0 is always the list built in onResponse.
					data.addAll((List<Map<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					mPullToRefreshListView.onRefreshComplete();
					break;
				case 1:
					mPullToRefreshListView.onRefreshComplete();
					AndroidTools.showLongText(mContext, (String) msg.obj);
					break;
				}
				super.handleMessage(msg);
			}
		};
	
	@Override
	public void onResume() {
		super.onResume();	
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * The ArrayAdapter's own item store stays empty. getCount and getView read data instead, so
	 * calling notifyDataSetChanged after data changes is enough to redraw.
	 */
	private class LotteryAdapter extends ArrayAdapter<Integer> {

		public LotteryAdapter() {
			super(mContext, android.R.layout.simple_list_item_1);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_money_detail2, null);
			}
			// Alternates white and light grey row backgrounds by position.
			if(position % 2 == 0){
				convertView.setBackgroundColor(0xFFFFFFFF);
			} else {
				convertView.setBackgroundColor(0xFFEEEEEE);
			}
			
			TextView yuer = (TextView) convertView.findViewById(R.id.yuer);
			TextView type = (TextView) convertView.findViewById(R.id.type);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView statusText = (TextView) convertView.findViewById(R.id.money);
		
			String money=data.get(position).get("money").toString();
			String stime=data.get(position).get("stime").toString();
			String sdate=data.get(position).get("sdate").toString();
			String etime=data.get(position).get("etime").toString();
			String fh=data.get(position).get("fh").toString();
			String uptime=data.get(position).get("uptime").toString();
			
			// Stored as an Integer by getInt during parsing. It also indexes
			// StringTools.DK_STATUS2, so it must be inside that array's range.
			int status = (Integer) data.get(position).get("status");
			
			statusText.setText(StringTools.DK_STATUS2[status]);
			// Status 1 shows a fixed waiting label; every other status shows the fh value.
			if(1 == status) {
				yuer.setText("等待分红");
	        } else {
	        	yuer.setText(fh);
	        }
			
			try {
				// Type 0 has a fixed time window in its label. The other types parse stime and
				// etime as HHmm and show them as HH:mm, so "0630" becomes "06:30".
				if(0 == mType)
				    type.setText(money + "元打卡(06:00-08:00)");
				else {
				  Date date1=mFormat4.parse(stime);
				  String da1 = mFormat3.format(date1);
		
				  Date date2=mFormat4.parse(etime);
				  String da2 = mFormat3.format(date2);
				  
				  type.setText(money + "元打卡(" + da1 + "-" + da2+")");
				}
			
				// Statuses 1 and 3 show uptime, parsed as yyMMddHHmmss and shown as month-day plus
				// time. Other statuses show only a month-day date.
				if(1 == status || 3 == status) {
					SimpleDateFormat     formatter2	= new SimpleDateFormat("yyMMddHHmmss");
					Date date2=formatter2.parse(uptime);
					SimpleDateFormat     formatter3	= new SimpleDateFormat("MM-dd HH:mm:ss");
					time.setText(formatter3.format(date2));
				} else {
					MyLog.showLog("dk_time", sdate);
					SimpleDateFormat     datman	= new SimpleDateFormat("yyMMdd");
					Date date3;
					// The daily type takes its date from stime and the other types from sdate,
					// both parsed as yyMMdd. A parse failure is caught below, so the status colour
					// is still applied.
					if(0 == mType)
						date3=datman.parse(stime);
					else
						date3=datman.parse(sdate);
					SimpleDateFormat     datman2	= new SimpleDateFormat("MM-dd");
					time.setText(datman2.format(date3));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Status 2 gets one colour, statuses 1 and 3 share another, and all others use the
			// default.
			if(status == 2) {
				statusText.setTextColor(Color.parseColor("#6FC74C"));
			} else if(1 == status || 3 == status) {
				statusText.setTextColor(Color.parseColor("#EB3026"));
			} else {
				statusText.setTextColor(Color.parseColor("#272727"));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Used only from getView, which runs on the main thread.
	 */
	SimpleDateFormat     mFormat3  = new SimpleDateFormat("HH:mm", Locale.CHINA);
	SimpleDateFormat     mFormat4  = new SimpleDateFormat("HHmm", Locale.CHINA);
}
