/*
 * Shows a coupon product list with a banner and five category shortcuts, pulling product pages and
 * banner data from a server. Both network paths end in mHandler on the main thread: what 0 saves
 * fresh banner entries to SharedPreferences, what 1 reports a failed connection, and what 2
 * appends a page of products to mData. The banner always shows what the previous launch saved, so
 * a banner fetched now only appears on the next start. The product list starts with an automatic
 * pull-down 500 ms after setup, and each pull-up then requests the next page in mPage.
 */
package com.quavebex.dkb.tbk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.ShopAdapter;
import com.quavebex.dkb.viewpager.ImageCycleView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

 public class TaobaoActivity extends Activity {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mList;
	private ShopAdapter mShopAdapter;
	/**
	 * Backing list shared with mShopAdapter; each map holds one product by field key, pages are
	 * appended in order, and it is emptied only on pull-down.
	 */
	private List<Map<String, Object>> mData;
	private RelativeLayout mRelative1;
	Context mContext;
	private LinearLayout mLayout1, mLayout2, mLayout3, mLayout4, mLayout5;// 几个按钮
	private ImageCycleView mAdView2;// 广告条对象
	/**
	 * mImageUrl, mImageLink, mImageTitle and mImageNew are parallel lists: index i in each
	 * describes the same banner slide, so they must always be filled together.
	 */
	private ArrayList<String> mImageUrl = null; // 广告条图片url
	private ArrayList<String> mImageLink = null;
	private ArrayList<String> mImageTitle = null; // 图片标题
	private ArrayList<Integer> mImageNew = null;
	/**
	 * Page to request next; reset to 1 on pull-down and raised by one after each product page
	 * parses without error.
	 */
	private int mPage = 1;

	/**
	 * Built on the main thread, so its messages are handled there and can touch views even though
	 * the network callbacks run elsewhere.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 根据what来判断来自那个消息
			switch (msg.what) {
			case 0: // 检测热门活动
				try {
					String str = (String) msg.obj;
					MyLog.showLog("error", "获取活动列表成功");
					JSONArray jsonArray = new JSONArray(str);
					// 获取所有数据
					if (jsonArray.length() > 0) {
						// Stores one count plus indexed keys (image_0, title_0, url_0, new_0, ...)
						// that initViews reads back on the next launch; an empty array leaves the
						// old entries as they are.
						SharedPreferences mEnviron = getSharedPreferences("EnvironDataList2", MODE_PRIVATE);
						SharedPreferences.Editor mEditor = mEnviron.edit();
						// The count limits how many indexed keys are read back, so leftover keys
						// from a longer earlier list are ignored.
						mEditor.putInt("EnvironNums2", jsonArray.length()); // 保存Environ个数
						for (int i = 0; i < jsonArray.length(); i++) {
							String title = jsonArray.optJSONObject(i).optString("title");
							String image = jsonArray.optJSONObject(i).optString("image");
							String url = jsonArray.optJSONObject(i).optString("url");
							int n1 = jsonArray.optJSONObject(i).optInt("n1");
							mEditor.putString("image_" + i, image);
							mEditor.putString("title_" + i, title);
							mEditor.putString("url_" + i, url);
							mEditor.putInt("new_" + i, n1);
						}
						// Written once after the loop, so all entries and the count are saved
						// together.
						mEditor.commit();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1: // 连接服务器失败
				AndroidTools.showLongText(mContext, "网络连接失败,请检查网络是否正常");
				// Needed so the spinner stops after a failed request; otherwise the list stays in
				// the refreshing state.
				mPullToRefreshListView.onRefreshComplete();
				break;
			case 2: // 获取商品列表
				try {
					String str = (String) msg.obj;
					JSONArray jsonArray = new JSONArray(str);
					MyLog.showLog("error", "商品信息:" + jsonArray.length());
					// Element 0 is a status object, not a product. When its back value is 0 and
					// the array has fewer than 10 elements, pull-up is turned off; for example 7
					// elements give 6 products and leave only pull-down, which turns BOTH back on.
					if (jsonArray.optJSONObject(0).optInt("back") == 0 && jsonArray.length() < 10) {
						mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
						// 没有更多数据了，禁止掉上拉刷新
					}
					// 获取所有数据
					for (int i = 1; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", jsonObject.optString("title"));
						map.put("shop_title", jsonObject.optString("shop_title"));
						map.put("user_type", jsonObject.optInt("user_type"));
						map.put("item_description", jsonObject.optString("item_description"));
						map.put("item_id", jsonObject.optString("item_id"));
						map.put("share_url", jsonObject.optString("share_url"));
						map.put("item_url", jsonObject.optString("item_url"));
						map.put("volume", jsonObject.optString("volume"));
						map.put("coupon_amount", jsonObject.optInt("coupon_amount"));
						map.put("coupon_start_time", jsonObject.optString("coupon_start_time"));
						map.put("coupon_end_time", jsonObject.optString("coupon_end_time"));
						map.put("pict_url", jsonObject.optString("pict_url"));
						map.put("small_images", jsonObject.optString("small_images"));
						map.put("price", jsonObject.optString("zk_final_price"));
						mData.add(map);
					}
					// Skipped if parsing throws, so a failed page is requested again on the next
					// pull-up.
					mPage++;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs even after a parse error so the refresh indicator always stops.
				mPullToRefreshListView.onRefreshComplete();
				mShopAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs checkHuodong on a worker thread; the call only enqueues the request, and the reply
	 * comes back through mHandler as what 0.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			checkHuodong();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_home);
		mContext = this;
		mData = new ArrayList<Map<String, Object>>();
		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("免费领优惠卷");
		initViews();
	}

	// 初始化所有组件
	private void initViews() {
		mRelative1 = (RelativeLayout) findViewById(R.id.rl1);
		mRelative1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchActivity.class);
				startActivity(intent);
			}
		});
		mLayout1 = (LinearLayout) findViewById(R.id.lm1);
		mLayout1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TypeActivity.class);
				intent.putExtra("keyword", "母婴主题");
				startActivity(intent);
			}
		});
		mLayout2 = (LinearLayout) findViewById(R.id.lm2);
		mLayout2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TypeActivity.class);
				intent.putExtra("keyword", "品牌劵");
				startActivity(intent);
			}
		});
		mLayout3 = (LinearLayout) findViewById(R.id.lm3);
		mLayout3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TypeActivity.class);
				intent.putExtra("keyword", "大额劵");
				startActivity(intent);
			}
		});
		mLayout4 = (LinearLayout) findViewById(R.id.lm4);
		mLayout4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TypeActivity.class);
				intent.putExtra("keyword", "好卷直播");
				startActivity(intent);
			}
		});
		mLayout5 = (LinearLayout) findViewById(R.id.lm5);
		mLayout5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TypeActivity.class);
				intent.putExtra("keyword", "热门卷");
				startActivity(intent);
			}
		});
		// 加载广告条
		mAdView2 = (ImageCycleView) findViewById(R.id.ad_view);
		mImageUrl = new ArrayList<String>();
		mImageTitle = new ArrayList<String>();
		mImageNew = new ArrayList<Integer>();
		mImageLink = new ArrayList<String>();
		// 首先读取上次保存的广告信息，让广告数据显示出来
		SharedPreferences mEnviron = getSharedPreferences("EnvironDataList2", MODE_PRIVATE);
		// The saved count is 0 on the first run, which selects the single built-in slide below.
		int mSaveEnvironNums = mEnviron.getInt("EnvironNums2", 0);
		if (mSaveEnvironNums > 0) {
			for (int i = 0; i < mSaveEnvironNums; i++) {
				String img = mEnviron.getString("image_" + i, "");
				String title = mEnviron.getString("title_" + i, "");
				String url = mEnviron.getString("url_" + i, "");
				int n1 = mEnviron.getInt("new_" + i, 0);
				mImageUrl.add(img);
				mImageTitle.add(title);
				mImageNew.add(n1);
				mImageLink.add(url);
			}
		} else {
			// Fallback slide used until a banner list has been saved, with its flag 0 so it opens
			// in WebActivity.
			mImageUrl.add("https://www.promo.example/zq/image/huodong8.jpg");
			mImageTitle.add("");
			mImageNew.add(0);
			mImageLink.add("https://www.promo.example/article.php?name=hd8.png");
		}

		// 设置广告条显示参数
		mAdView2.setImageResources(mImageUrl, mImageTitle, mAdCycleViewListener, 1);
		new Thread(mRunnable).start();

		// 刷新获取最新数据代码
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		// BOTH allows pull-down to reload and pull-up to load the next page; case 2 of mHandler
		// may narrow it to pull-down only.
		mPullToRefreshListView.setMode(Mode.BOTH);
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets paging, turns pull-up back on and empties the list before requesting page
				// 1, so reloaded items do not pile up on old ones.
				mPage = 1;
				mPullToRefreshListView.setMode(Mode.BOTH);
				mData.clear();
				mShopAdapter.notifyDataSetChanged();
				pullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reuses the same request, which sends the current mPage and so fetches the page
				// after the last one loaded.
				pullDownToRefresh();
			}
		});
		mList = mPullToRefreshListView.getRefreshableView();
		mShopAdapter = new ShopAdapter(mContext, mData);
		mList.setAdapter(mShopAdapter);
		// 监听ListView的单击事件
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, ShopInfoActivity.class);
				// Subtracts one from position to index mData, which relies on one header row
				// sitting before the data rows; every field read here must have been put in the
				// map by case 2.
				intent.putExtra("title", mData.get(position - 1).get("title").toString());
				intent.putExtra("item_id", mData.get(position - 1).get("item_id").toString());
				intent.putExtra("share_url", mData.get(position - 1).get("share_url").toString());
				intent.putExtra("user_type", mData.get(position - 1).get("user_type").toString());
				intent.putExtra("shop_title", mData.get(position - 1).get("shop_title").toString());
				intent.putExtra("item_description", mData.get(position - 1).get("item_description").toString());
				intent.putExtra("small_images", mData.get(position - 1).get("small_images").toString());
				// coupon_amount was stored as an Integer, so it is cast and sent as an int extra
				// rather than as a string.
				intent.putExtra("coupon_amount", (Integer) mData.get(position - 1).get("coupon_amount"));
				intent.putExtra("coupon_start_time", mData.get(position - 1).get("coupon_start_time").toString());
				intent.putExtra("coupon_end_time", mData.get(position - 1).get("coupon_end_time").toString());
				intent.putExtra("item_url", mData.get(position - 1).get("item_url").toString());
				intent.putExtra("price", mData.get(position - 1).get("price").toString());
				intent.putExtra("volume", mData.get(position - 1).get("volume").toString());
				startActivity(intent);
			}
		});
		// Delayed start of the first refresh; setRefreshing fires onPullDownToRefresh, which
		// clears the list and loads page 1.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
	}
	// 请求当前页的商品列表
	private void pullDownToRefresh() {
		try {
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("type", "tbklist");
			formBuilder.add("mid", "0");
			// Sent as text, for example "3" when two pages have already been loaded.
			formBuilder.add("page", mPage + "");
			// The last two arguments are the message codes mHandler handles as connection failure
			// (1) and product list (2).
			HttpConnUtil.okHttpPost("https://www.service.example/tbk/test_v5.php", formBuilder, mHandler, 1, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 广告条的监听接口
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
		public void onImageClick(int position, View imageView) {
			// A flag of 1 in mImageNew sends the link to the system browser; any other value opens
			// it in WebActivity with the slide's title.
			if (mImageNew.get(position) == 1) {
				// 打开系统浏览器
				AndroidTools.openSystemWeb(mContext, mImageLink.get(position));
			} else {
				// 打开内置浏览器
				Intent mIntent = new Intent(mContext, WebActivity.class);
				mIntent.putExtra("title", mImageTitle.get(position));
				mIntent.putExtra("url", mImageLink.get(position));
				startActivity(mIntent);
			}
		}
	};

	/**
	 * Fetches the banner list without blocking; the JSON text is handed to mHandler as what 0 and
	 * only written to storage there.
	 */
	public void checkHuodong() {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url("https://www.service.example/zq/json/tb_hd2.json").build();
			Call call = client.newCall(request);
			call.enqueue(new Callback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					Message msg = new Message();
					msg.what = 0;
					// The body is read here on OkHttp's thread, so only the finished string
					// crosses to the main thread.
					msg.obj = response.body().string();// 将服务器返回的结果存放到Message中
					mHandler.sendMessage(msg);
				}

				// A failed fetch sends no message, so the saved banner data is left unchanged.
				@Override
				public void onFailure(Call call, IOException e) {
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
