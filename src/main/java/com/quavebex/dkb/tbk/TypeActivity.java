/*
 * Shows a paged product list for the category keyword the activity is started with, under a
 * horizontal row of sub-category tabs. onCreate builds the tab list from fixed id and name pairs
 * chosen by the keyword, then initViews wires the tab grid, the pull-to-refresh list and the item
 * click that opens ShopInfoActivity. Each refresh posts the selected tab's id and the current
 * page, and mHandler appends the parsed items to mData, which ShopAdapter renders. mPos marks the
 * selected tab, mPage the next page to fetch, and mSeq makes sure only the newest request's reply
 * is applied.
 */
package com.quavebex.dkb.tbk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.ShopAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeActivity extends Activity {
	Context mContext;
	private String mKeyword;
	private List<Map<String, Object>> mData;
	private List<Map<String, Object>> mTitleData;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mList;
	private ShopAdapter mShopAdapter;
	private GridView mGridView;
	GridItemAdapter mGridadapter;
	/**
	 * Next page to request; reset to 1 on tab switch or pull-down and advanced by mHandler after a
	 * page is read.
	 */
	private int mPage = 1;
	/**
	 * Index into mTitleData of the selected tab; starts at 0, matching the tab built with status 1
	 * in onCreate.
	 */
	private int mPos = 0;
	/**
	 * Counter incremented by each request, compared in the reply wrapper so that replies from
	 * older requests are ignored.
	 */
	private int mSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type);
		mContext = this;
		// The activity must be started with a "keyword" string extra; without it the equals checks
		// below throw.
		mKeyword = getIntent().getExtras().getString("keyword");
		mData = new ArrayList<Map<String, Object>>();
		mTitleData = new ArrayList<Map<String, Object>>();
		// Each branch below fills mTitleData with maps holding "name", "id" and "status"; only
		// index 0 gets status 1, so the first tab starts selected. The two coupon branches build
		// identical lists. A keyword matching no branch leaves mTitleData empty.
		Map<String, Object> map;
		MyLog.showLog("keyword", "12" + mKeyword);
		if (mKeyword.equals("母婴主题")) {
			for (int i = 0; i < 6; i++) {
				String id;
				String name;
				int status;
				if (i == 0) {
					id = "4040";
					status = 1;
					name = "备孕";
				} else if (i == 1) {
					id = "4041";
					status = 0;
					name = "0-6个月";
				} else if (i == 2) {
					id = "4042";
					status = 0;
					name = "7-12个月";
				} else if (i == 3) {
					id = "4043";
					status = 0;
					name = "1-3岁";
				} else if (i == 4) {
					id = "4044";
					status = 0;
					name = "4-6岁";
				} else if (i == 5) {
					id = "4045";
					status = 0;
					name = "7-12岁";
				} else {
					id = "4040";
					status = 0;
					name = "备孕";
				}
				map = new HashMap<String, Object>();
				map.put("name", name);
				map.put("id", id);
				map.put("status", status);
				mTitleData.add(map);
			}
		} else if (mKeyword.equals("好卷直播")) {
			for (int i = 0; i < 11; i++) {
				String id;
				String name;
				int status;
				if (i == 0) {
					id = "3756";
					status = 1;
					name = "综合";
				} else if (i == 1) {
					id = "3757";
					status = 0;
					name = "女装";
				} else if (i == 2) {
					id = "3758";
					status = 0;
					name = "家居家装";
				} else if (i == 3) {
					id = "3759";
					status = 0;
					name = "数码家电";
				} else if (i == 4) {
					id = "3762";
					status = 0;
					name = "鞋包配饰";
				} else if (i == 5) {
					id = "3763";
					status = 0;
					name = "美妆个护";
				} else if (i == 6) {
					id = "3764";
					status = 0;
					name = "男装";
				} else if (i == 7) {
					id = "3765";
					status = 0;
					name = "内衣";
				} else if (i == 8) {
					id = "3760";
					status = 0;
					name = "母婴";
				} else if (i == 9) {
					id = "3761";
					status = 0;
					name = "食品";
				} else if (i == 10) {
					id = "3766";
					status = 0;
					name = "运动户外";
				}else {
					id = "3756";
					status = 0;
					name = "综合";
				}
				map = new HashMap<String, Object>();
				map.put("status", status);
				map.put("name", name);
				map.put("id", id);
				mTitleData.add(map);
			}
		} else if (mKeyword.equals("品牌劵")) {
			
			for (int i = 0; i < 11; i++) {
				String id;
				String name;
				int status;
				if (i == 0) {
					id = "3786";
					status = 1;
					name = "综合";
				} else if (i == 1) {
					id = "3788";
					status = 0;
					name = "女装";
				} else if (i == 2) {
					id = "3792";
					status = 0;
					name = "家居家装";
				} else if (i == 3) {
					id = "3793";
					status = 0;
					name = "数码家电";
				} else if (i == 4) {
					id = "3796";
					status = 0;
					name = "鞋包配饰";
				} else if (i == 5) {
					id = "3794";
					status = 0;
					name = "美妆个护";
				} else if (i == 6) {
					id = "3790";
					status = 0;
					name = "男装";
				} else if (i == 7) {
					id = "3787";
					status = 0;
					name = "内衣";
				} else if (i == 8) {
					id = "3789";
					status = 0;
					name = "母婴";
				} else if (i == 9) {
					id = "3791";
					status = 0;
					name = "食品";
				} else if (i == 10) {
					id = "3795";
					status = 0;
					name = "运动户外";
				}else {
					id = "3786";
					status = 0;
					name = "综合";
				}
				map = new HashMap<String, Object>();
				map.put("status", status);
				map.put("name", name);
				map.put("id", id);
				mTitleData.add(map);
			}
		} else if (mKeyword.equals("大额劵")) {
			
			for (int i = 0; i < 11; i++) {
				String id;
				String name;
				int status;
				if (i == 0) {
					id = "3786";
					status = 1;
					name = "综合";
				} else if (i == 1) {
					id = "3788";
					status = 0;
					name = "女装";
				} else if (i == 2) {
					id = "3792";
					status = 0;
					name = "家居家装";
				} else if (i == 3) {
					id = "3793";
					status = 0;
					name = "数码家电";
				} else if (i == 4) {
					id = "3796";
					status = 0;
					name = "鞋包配饰";
				} else if (i == 5) {
					id = "3794";
					status = 0;
					name = "美妆个护";
				} else if (i == 6) {
					id = "3790";
					status = 0;
					name = "男装";
				} else if (i == 7) {
					id = "3787";
					status = 0;
					name = "内衣";
				} else if (i == 8) {
					id = "3789";
					status = 0;
					name = "母婴";
				} else if (i == 9) {
					id = "3791";
					status = 0;
					name = "食品";
				} else if (i == 10) {
					id = "3795";
					status = 0;
					name = "运动户外";
				}else {
					id = "3786";
					status = 0;
					name = "综合";
				}
				map = new HashMap<String, Object>();
				map.put("status", status);
				map.put("name", name);
				map.put("id", id);
				mTitleData.add(map);
			}
		} else if (mKeyword.equals("热门卷")) {
			for (int i = 0; i < 3; i++) {
				String id;
				String name;
				int status;
				if (i == 0) {
					id = "4094";
					status = 1;
					name = "特惠";
				} else if (i == 1) {
					id = "4093";
					status = 0;
					name = "潮流范";
				} else if (i == 2) {
					id = "4092";
					status = 0;
					name = "有好货";
				}else {
					id = "4094";
					status = 0;
					name = "特惠";
				}
				map = new HashMap<String, Object>();
				map.put("status", status);
				map.put("name", name);
				map.put("id", id);
				mTitleData.add(map);
			}
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mKeyword);
		initViews();
		init();
	}

	private void initViews() {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TypeActivity.this.finish();
			}
		});

		mGridView = (GridView) findViewById(R.id.grid);
		int length = mTitleData.size();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;

		// Sizes the grid to hold every tab in one row: each tab takes 70dp plus 4dp. For example
		// 11 tabs at density 2 give 11 * 74 * 2 = 1628 px, and 6 tabs at density 3 give 1332 px.
		int gridviewWidth = (int) (length * (70 + 4) * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(params);
		mGridView.setColumnWidth((int) (70 * density));
		// The 5 is raw pixels, not scaled by density.
		mGridView.setHorizontalSpacing(5);
		mGridView.setStretchMode(GridView.NO_STRETCH);
		// One column per tab keeps all tabs on a single row.
		mGridView.setNumColumns(length);

		mGridadapter = new GridItemAdapter(mTitleData);
		mGridView.setAdapter(mGridadapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the tab that is already selected does nothing, so no duplicate request
				// is sent.
				if (mPos == position) {
					return;
				}
				mPos = position;
				// Clears every status before marking the tapped one, so exactly one tab is
				// highlighted when the adapter redraws.
				for (int i = 0; i < mTitleData.size(); i++) {
					mTitleData.get(i).put("status", 0);
				}
				mTitleData.get(position).put("status", 1);
				mGridadapter.notifyDataSetChanged();
				mPage = 1;
				// Restores both pull directions, since a short last page may have narrowed the
				// mode to PULL_FROM_START.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				mData.clear();
				mShopAdapter.notifyDataSetChanged();
				pullDownToRefresh();
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		// 设置下拉刷新文本

		ILoadingLayout endLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts from page 1 with an empty list. Pull-up reuses mPage,
						// which the handler advances after each page it reads.
						mPage = 1;
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						mData.clear();
						mShopAdapter.notifyDataSetChanged();
						pullDownToRefresh();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up leaves mData and mPage as they are, so the next page is appended
						// to the list.
						pullDownToRefresh();
					}
				});

		mList = mPullToRefreshListView.getRefreshableView();
		mShopAdapter = new ShopAdapter(mContext, mData);
		mList.setAdapter(mShopAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext,ShopInfoActivity.class);
				// The clicked position is treated as one above the mData index: position 1 reads
				// mData entry 0.
				intent.putExtra("title", mData.get(position-1).get("title").toString());
				intent.putExtra("item_id", mData.get(position-1).get("item_id").toString());
				intent.putExtra("share_url", mData.get(position-1).get("share_url").toString());
				intent.putExtra("user_type", mData.get(position-1).get("user_type").toString());
				intent.putExtra("shop_title", mData.get(position-1).get("shop_title").toString());
				intent.putExtra("item_description", mData.get(position-1).get("item_description").toString());
				intent.putExtra("small_images", mData.get(position-1).get("small_images").toString());
				// coupon_amount is stored as an Integer by mHandler, so it is passed as an int
				// extra; user_type is also stored as an int but is passed as a string.
				intent.putExtra("coupon_amount",(Integer) mData.get(position-1).get("coupon_amount"));
				intent.putExtra("coupon_start_time",mData.get(position-1).get("coupon_start_time").toString());
				intent.putExtra("coupon_end_time", mData.get(position-1).get("coupon_end_time").toString());
				intent.putExtra("item_url", mData.get(position-1).get("item_url").toString());
				intent.putExtra("price", mData.get(position-1).get("price").toString());
				intent.putExtra("volume", mData.get(position-1).get("volume").toString());
				startActivity(intent);
			}
		});

		// Start the first load shortly after the views are set up
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// onCreate never calls pullDownToRefresh directly, so this delayed setRefreshing
				// is what starts the first load.
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
	}

	/**
	 * Serves both pull directions and tab switches; callers that want a fresh list must reset
	 * mPage and mData before calling it.
	 */
	private void pullDownToRefresh() {
		try {
			FormBody.Builder formBody = new FormBody.Builder();
			formBody.add("type", "tbklist");
			// "mid" is the id of the selected tab. If mTitleData is empty, this lookup throws, the
			// catch prints the trace, and no request is sent.
			formBody.add("mid", mTitleData.get(mPos).get("id").toString());
			formBody.add("page", "" + mPage);
			// The last two arguments are the message codes mHandler handles: 1 for a failed
			// connection, 2 for a response string in msg.obj. Only the latest request's reply
			// reaches mHandler: one sent before a later tab switch or reload is dropped.
			final int seq = ++mSeq;
			// The anonymous Handler binds to the calling thread's Looper. It forwards to mHandler
			// by a direct call, not by posting, so mHandler's logic runs on the thread this
			// wrapper belongs to.
			HttpConnUtil.okHttpPost("https://www.shop-api.example/tbk/test_v5.php", formBody, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (seq == mSeq) {
						mHandler.handleMessage(msg);
					}
				}
			}, 1, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field-initialised Handler that holds the response logic. It receives messages only through
	 * the sequence-checking wrapper in pullDownToRefresh.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A failed connection only stops the refresh indicator; mPage and mData stay
				// unchanged, so the same page is requested again on the next pull.
				AndroidTools.showLongText(mContext, "网络连接失败,请检查网络是否正常");
				mPullToRefreshListView.onRefreshComplete();
				break;
			case 2:
				try {
					String json = (String) msg.obj;

					// The reply is expected to be a JSON array whose element 0 is a status object
					// with a "back" field and whose remaining elements are products.
					JSONArray array = new JSONArray(json);
					MyLog.showLog("error", "商品信息:"+array.length());
					// When "back" is 0 and the array has under 10 elements, pull-up is disabled
					// because no further page is expected. For example, 6 elements hold 5
					// products, so the mode drops to PULL_FROM_START. An empty array makes
					// optJSONObject(0) return null; the call on it then throws into the catch, so
					// mPage stays unchanged.
					if (array.optJSONObject(0).optInt("back") == 0&&array.length()<10) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Starts at 1 to skip the status object. Missing fields come back from
					// optString as empty strings and from optInt as 0, so each map has every key
					// that the click handler reads.
					for (int i = 1; i < array.length(); i++) {
						JSONObject obj = array.optJSONObject(i);
						Map<String,Object> dataMap = new HashMap<String, Object>();
						dataMap.put("title", obj.optString("title"));
						dataMap.put("shop_title", obj.optString("shop_title"));
						dataMap.put("user_type", obj.optInt("user_type"));
						dataMap.put("item_description", obj.optString("item_description"));
						dataMap.put("item_id", obj.optString("item_id"));
						dataMap.put("share_url", obj.optString("share_url"));
						dataMap.put("item_url", obj.optString("item_url"));
						dataMap.put("volume",obj.optString("volume"));
						dataMap.put("coupon_amount", obj.optInt("coupon_amount"));
						dataMap.put("coupon_start_time", obj.optString("coupon_start_time"));
						dataMap.put("coupon_end_time", obj.optString("coupon_end_time"));
						dataMap.put("pict_url", obj.optString("pict_url"));
						dataMap.put("small_images", obj.optString("small_images"));
						// The list's "price" key is taken from the response field
						// "zk_final_price".
						dataMap.put("price", obj.optString("zk_final_price"));
						mData.add(dataMap);
					}
					mPage++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs even when parsing throws, so the refresh indicator always stops; mPage
				// advances only when the page was read.
				mPullToRefreshListView.onRefreshComplete();
				// Redraws the list after the items are appended, or after a failed parse.
				mShopAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Renders one TextView per tab from the shared mTitleData list, so changing a map's "status"
	 * and calling notifyDataSetChanged recolours the tabs.
	 */
	class GridItemAdapter extends BaseAdapter {

		private List<Map<String, Object>> mDatas;
		private LayoutInflater inflater;

		public GridItemAdapter(List<Map<String, Object>> data) {
			mDatas = data;
			// Uses the outer activity's mContext, so the adapter must be created after onCreate
			// assigns it.
			this.inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a cell only when no recycled view is supplied, and caches its TextView in a
			// ViewHolder tag so recycled cells skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gridview_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mDatas.get(position).get("name").toString());
			// Status 0 draws the label dark grey; any other value draws it blue to mark the
			// selected tab.
			if ((Integer) mDatas.get(position).get("status")==0) {
				holder.name.setTextColor(Color.parseColor("#272727"));
			}else {
				holder.name.setTextColor(Color.parseColor("#007aff"));
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids follow the fixed order of mTitleData.
			return position;
		}

	}

	/**
	 * Called at the end of onCreate, after initViews; its body is empty.
	 */
	public void init() {

	}

}
