/*
 * Shows the clock-in challenges for one daily time slot as swipeable pages, with a three-person
 * top list above them. The slot comes from the launching intent's "stime" extra. onCreate wires
 * the views and, after 500 ms, calls getPeriod and getTop. Every network reply comes back to
 * mHandler under a message code. Code 0 rebuilds mData and calls addView, which inflates one page
 * per "day" entry, replaces the pager adapter and starts a one-second timer whose ticks (code 5)
 * run countdown. check, joinChallenge and clockIn send the user's requests, and their replies
 * update the "status" values in mData and the per-index view arrays that addView allocated.
 */
package com.quavebex.dkb.dk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavebex.dkb.Home3Activity;
import com.quavebex.dkb.R;
import com.quavebex.dkb.user.DkDetailActivity;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.SignupActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.AndroidWorkaround;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.DepthPageTransformer;
import com.quavebex.dkb.view.MyImageView;
import com.quavebex.dkb.view.MyPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.DecimalFormat;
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

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkAddActivity extends Activity {
	/**
	 * Index into mData of the entry whose button was tapped last; the booking and clock-in reply
	 * cases use it to update that entry and its button.
	 */
	int mPos = 0;
	/**
	 * Page that addView restores after it installs a new adapter, so a refresh keeps the user on
	 * the same page.
	 */
	int mCurrentPage = 0;
	/**
	 * Chooses which page list the adapter shows, myViewList for 0 and myViewList2 otherwise;
	 * countdown also uses it to skip "week" entries when 0 and "day" entries when 1.
	 */
	int mType = 0;
	/**
	 * Set false when a drag starts and true once the pager settles on a page, so an idle state
	 * reached while it is still false means the drag did not move off the edge page.
	 */
	boolean misScrolled = true;
	private ViewPager viewPager; // viewpager
	PullToRefreshScrollView mPullRefreshScrollView;
	private MyImageView mTopImg1;
	private MyImageView mTopImg2;
	private MyImageView mTopImg3;
	/**
	 * Up to eight avatar views per mData entry, filled from the entry's semicolon-separated
	 * "touxiang" list.
	 */
	private MyImageView[][] mImage;
	private TextView mNickname1;
	private TextView mNickname2;
	private TextView mNickname3;
	private TextView mTopInfo1;
	private TextView mTopInfo2;
	private TextView mTopInfo3;
	/**
	 * These arrays run parallel to mData and are reallocated by addView; slots for entries that
	 * get no page stay null, which is why countdown and the check reply test for null before using
	 * them.
	 */
	private TextView[] mTextPeople;
	private TextView[] mTextSuccess;
	private TextView[] mTextLastPeriod;
	private TextView[] mTextLastMoney;
	private TextView[] mTextFail;
	private TextView[] mHead;
	private TextView[] mTextTag;
	private TextView[] mTextMoney;
	private TextView[] mTextTime;
	private TextView[] mTextHelp;
	private TextView[] mCountdownText;
	private List<View> myViewList, myViewList2; // view数组
	private ListView mList;
	private Button mButton1, mButton2, mButton3, mButton4;
	private ImageView mSpots1, mSpots2, mSpots3, mSpots4;
	private Button[] mButtonBuy;
	private LinearLayout[] mCountdownView;
	private LinearLayout mTop1, mTop2, mTop3;
	/**
	 * One map per period from the list reply, with string values except "status", an Integer that
	 * starts at 0, becomes 1 or 3 through replies and taps, and indexes StringTools.DK_STATUS for
	 * the button label.
	 */
	private List<Map<String, Object>> mData;
	Context mContext;
	/**
	 * Slot start in HHmm form; onCreate overwrites this default with the intent extra, and it
	 * picks the list request, the title and the detail screen type.
	 */
	private String mStime = "0600";
	public static int mTopType = 0;
	/**
	 * The one-second ticker; addView cancels any running timer before startTime makes a new one,
	 * so only one ticker runs at a time.
	 */
	private Timer mTimer = null;
	/**
	 * mFormat4 parses the HHmm strings "stime" and "etime", and mFormat3 re-prints them with a
	 * colon, so "0630" becomes "06:30".
	 */
	SimpleDateFormat mFormat3 = new SimpleDateFormat("HH:mm", Locale.CHINA);
	SimpleDateFormat mFormat4 = new SimpleDateFormat("HHmm", Locale.CHINA);

	/**
	 * Runs on the main thread and routes by msg.what: 0 is the period list, 1 an error text, 2 and
	 * 4 the booked and clocked-in results, 3 the user's bookings, 5 a timer tick, 6 the top list,
	 * 7 the join reply and 8 the clock-in reply.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// a countdown tick (5) is no reply: it does not end a pull's refresh
			if (mPullRefreshScrollView != null && msg.what != 5) {
				if (mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
			}
			switch (msg.what) {
			case 0:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("period", res);
					// The list is cleared before parsing, so if parsing throws partway, mData
					// keeps only the entries read up to that point.
					mData.clear();
					JSONArray array = new JSONArray(res);
					// Element 0 is skipped and entries start at index 1; an array of length 3
					// gives two entries, and an array of length 1 or 0 goes to the else branch.
					if (array.length() > 1) {
						for (int i = 1; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							String rid = obj.optString("rid");
							String stime = obj.optString("stime");
							String etime = obj.optString("etime");
							String money = obj.optString("money");
							String type = obj.optString("type");
							String touxiang = obj.optString("touxiang");
							String period = obj.optString("period");
							String starttime = obj.optString("starttime");
							String endtime = obj.optString("endtime");
							String success = obj.optString("success");
							String fail = obj.optString("fail");
							int status = obj.optInt("status");
							String people = obj.optString("people");
							String lastpeople = obj.optString("lastpeople");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("money", money);
							map.put("rid", rid);
							map.put("starttime", starttime);
							map.put("endtime", endtime);
							map.put("stime", stime);
							map.put("etime", etime);
							map.put("type", type);
							map.put("touxiang", touxiang);
							map.put("period", period);
							map.put("people", people);
							map.put("lastpeople", lastpeople);
							map.put("success", success);
							map.put("fail", fail);
							// Every rebuilt entry starts unbooked; the check call just below then
							// raises the statuses for a logged-in user.
							map.put("status", 0);
							mData.add(map);
						}
						if (mData.size() > 0) {
							addView();
						}
						if (StringTools.User_ID > 0) {
							check();
						}
					} else {
						addView(); // 没有期数: 清掉旧的页面
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 1:
				AndroidTools.showLongText(mContext, (String) msg.obj);
				break;
			case 2:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("back", res);
					JSONArray array = new JSONArray(res);
					// The first element carries a "back" code; 0 means success, and any other
					// value shows that element's "msg".
					int back = array.optJSONObject(0).optInt("back");
					if (back == 0) {
						AndroidTools.showLongText(mContext, "预约打卡成功");
						// The entry is marked booked at once, then getPeriod reloads the list;
						// that reload resets statuses to 0 until a check reply raises them again.
						mData.get(mPos).put("status", 1);
						mButtonBuy[mPos].setText(StringTools.DK_STATUS[1]);
						getPeriod();
					} else {
						String msg1 = array.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 3:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("check", res);
					JSONArray array = new JSONArray(res);
					int back = array.optJSONObject(0).optInt("back");
					if (back == 0) {
						// Each later element pairs an rid with the server status and is matched
						// against every entry's rid: server 0 becomes local 1 (booked) and server
						// 1 becomes local 3.
						for (int i = 1; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							String rid = obj.optString("rid");
							int status = obj.optInt("status");
							SimpleDateFormat f = new SimpleDateFormat(
									"yyMMdd");
							Date d = new Date();
							String s = f.format(d);
							for (int k = 0; k < mData.size(); k++) {
								String data = mData.get(k).get("rid")
										.toString();
								if (rid.equals(data)) {
									MyLog.showLog("status", rid + "-" + data
											+ "-" + status);
									// only "day" entries have a page and a button
									if (status == 0) {
										mData.get(k).put("status", 1);
										if (mButtonBuy[k] != null) {
											mButtonBuy[k]
													.setText(StringTools.DK_STATUS[1]);
										}
									} else if (status == 1) {
										mData.get(k).put("status", 3);
										if (mButtonBuy[k] != null) {
											mButtonBuy[k]
													.setText(StringTools.DK_STATUS[3]);
										}
									}
								}
							}
						}
						// The pages are rebuilt so that the tip line and button label, which
						// addView reads from "status", show the new values; this also restarts the
						// ticker.
						if (mData.size() > 0) {
							addView();
						}
					} else {
						String msg1 = array.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 4:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("back", res);
					JSONArray array = new JSONArray(res);
					int back = array.optJSONObject(0).optInt("back");
					if (back == 0) {
						AndroidTools.showLongText(mContext, "打卡成功！！！");
						// Marks the tapped entry as clocked in (status 3) before the list reload
						// that getPeriod triggers.
						mData.get(mPos).put("status", 3);
						mButtonBuy[mPos].setText(StringTools.DK_STATUS[3]);
						getPeriod();
					} else {
						String msg1 = array.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 5:
				countdown();
				break;
			case 6:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("back", res);
					JSONArray array = new JSONArray(res);
					// Type "0" fills the middle slot and "1" the first, both with an amount
					// suffix; type "2" fills the third slot with a count suffix.
					if (array.length() > 1) {
						for (int i = 1; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							String nickname = obj.optString("nickname");
							String touxiang = obj.optString("touxiang");
							String info = obj.optString("info");
							String type = obj.optString("type");
							if (type.equals("0")) {
								mNickname2.setText(nickname);
								mTopInfo2.setText(info + "元");
								mTopImg2.setImageURL(touxiang);
							} else if (type.equals("1")) {
								mNickname1.setText(nickname);
								mTopInfo1.setText(info + "元");
								mTopImg1.setImageURL(touxiang);
							} else if (type.equals("2")) {
								mNickname3.setText(nickname);
								mTopInfo3.setText(info + "次");
								mTopImg3.setImageURL(touxiang);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 7:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("back", res);
					JSONArray array = new JSONArray(res);
					int back = array.optJSONObject(0).optInt("back");
					if (back == 0) {
						AndroidTools.showLongText(mContext, "预约打卡成功,请关注打卡时间和日期");
						// After joining, both the list and the user's bookings are requested
						// again, so the new booking appears once the check reply arrives.
						getPeriod();
						check();
					} else {
						String msg1 = array.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 8:
				try {
					String res = (String) msg.obj;
					MyLog.showLog("back8", res);
					JSONArray array = new JSONArray(res);
					int back = array.optJSONObject(0).optInt("back");
					if (back == 0) {
						AndroidTools.showLongText(mContext, "打卡成功");
						check();
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home3);
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(android.R.id.content), this);
		}
		mContext = this;

		// The activity must be started with an extras bundle; without one getExtras returns null
		// and this line throws.
		mStime = getIntent().getExtras().getString("stime");

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
				"下拉刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel(
				"下拉刷新...");
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在载入...");
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
				"放开刷新...");
		// Only a pull from the top starts a refresh, which re-sends both requests; the handler
		// ends the refresh indicator on any reply except a timer tick.
		mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						getPeriod();
						getTop();
					}
				});

		((ImageView) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((TextView) findViewById(R.id.menu))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a logged-in user the menu opens sign-up; otherwise it opens the
						// detail screen with a type chosen from the slot.
						if (StringTools.User_ID <= 0) {
							AndroidTools.showShortText(mContext, "当前没有登陆，请登录！");
							Intent intent = new Intent(mContext,
									SignupActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(mContext,
									DkDetailActivity.class);
							// Slot "2100" maps to 4, "1200" to 3, "0700" to 2, and anything else,
							// "0600" included, to 1.
							if (mStime.equals("2100")) {
								intent.putExtra("type", 4);
							} else if (mStime.equals("1200")) {
								intent.putExtra("type", 3);
							} else if (mStime.equals("0700")) {
								intent.putExtra("type", 2);
							} else {
								intent.putExtra("type", 1);
							}
							startActivity(intent);
						}
					}
				});

		TextView title = (TextView) findViewById(R.id.title);
		// Known slots set the title; any other value leaves the layout's own title text.
		if (mStime.equals("0700")) {
			title.setText("晨跑打卡");
		} else if (mStime.equals("0600")) {
			title.setText("早起打卡");
		} else if (mStime.equals("1200")) {
			title.setText("午饭打卡");
		} else if (mStime.equals("2100")) {
			title.setText("早睡打卡");
		}

		mNickname1 = (TextView) findViewById(R.id.top_nick1);
		mNickname2 = (TextView) findViewById(R.id.top_nick2);
		mNickname3 = (TextView) findViewById(R.id.top_nick3);
		mSpots1 = (ImageView) findViewById(R.id.spots1);
		mSpots2 = (ImageView) findViewById(R.id.spots2);
		mSpots3 = (ImageView) findViewById(R.id.spots3);
		mSpots4 = (ImageView) findViewById(R.id.spots4);
		mTopInfo1 = (TextView) findViewById(R.id.top_info1);
		mTopInfo2 = (TextView) findViewById(R.id.top_info2);
		mTopInfo3 = (TextView) findViewById(R.id.top_info3);
		mTopImg1 = (MyImageView) findViewById(R.id.top_img1);
		mTopImg2 = (MyImageView) findViewById(R.id.top_img2);
		mTopImg3 = (MyImageView) findViewById(R.id.top_img3);
		mData = new ArrayList<Map<String, Object>>();
		mTop1 = (LinearLayout) findViewById(R.id.top1);
		// Each top-list block sets Home3Activity.mTopType (1 for the first block, 0 for the
		// second, 2 for the third) before it sends the HTTP_ACTION broadcast and closes this
		// screen.
		mTop1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Home3Activity.mTopType = 1;
				Intent intent = new Intent();
				intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
				intent.setAction(StringTools.HTTP_ACTION);
				sendBroadcast(intent);

				finish();
			}
		});
		mTop2 = (LinearLayout) findViewById(R.id.top2);
		mTop2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Home3Activity.mTopType = 0;
				Intent intent = new Intent();
				intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
				intent.setAction(StringTools.HTTP_ACTION);
				sendBroadcast(intent);

				finish();
			}
		});
		mTop3 = (LinearLayout) findViewById(R.id.top3);
		mTop3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Home3Activity.mTopType = 2;
				Intent intent = new Intent();
				intent.putExtra(StringTools.MSG_UP, StringTools.MSG_TOP);
				intent.setAction(StringTools.HTTP_ACTION);
				sendBroadcast(intent);

				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.in_viewpager);
		myViewList = new ArrayList<View>();
		// The adapter wraps myViewList; addView later installs a new adapter instead of notifying
		// this one.
		viewPager.setAdapter(new MyPager(myViewList));// （这个方法是用来把要显示的View以ArrayList的方式传递进去的）给viewPager设置数据
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
					}

					// DRAGGING clears misScrolled and SETTLING sets it. If IDLE arrives while it
					// is still false, the drag ended on the same edge page: for example, dragging
					// right on page 0 settles nowhere and shows the first-page toast. Each IDLE
					// then syncs the dots and buttons to the current page.
					@Override
					public void onPageScrollStateChanged(int state) {
						switch (state) {
						case ViewPager.SCROLL_STATE_SETTLING:
							misScrolled = true;
							mCurrentPage = viewPager.getCurrentItem();
							break;
						case ViewPager.SCROLL_STATE_DRAGGING:
							misScrolled = false;
							break;
						case ViewPager.SCROLL_STATE_IDLE:
							if (viewPager.getCurrentItem() == viewPager
									.getAdapter().getCount() - 1
									&& !misScrolled) {
								AndroidTools.showShortText(mContext, "已是最后");
							}
							if (viewPager.getCurrentItem() == 0
									&& !misScrolled) {
								AndroidTools.showShortText(mContext, "已是第一页");
							}
							misScrolled = true;
							mCurrentPage = viewPager.getCurrentItem();
							showView1(mCurrentPage);
							break;

						default:
							break;
						}
					}
				});
		myViewList2 = new ArrayList<View>();

		mButton1 = (Button) findViewById(R.id.button_1);
		mButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The four buttons jump to pages 0 to 3, updating the dots and highlight before
				// scrolling; ViewPager keeps the target within its page count.
				mCurrentPage = 0;
				showView1(mCurrentPage);
				viewPager.setCurrentItem(mCurrentPage);
			}
		});

		mButton2 = (Button) findViewById(R.id.button_2);
		mButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPage = 1;
				showView1(mCurrentPage);
				viewPager.setCurrentItem(mCurrentPage);
			}
		});
		mButton3 = (Button) findViewById(R.id.button_3);
		mButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPage = 2;
				showView1(mCurrentPage);
				viewPager.setCurrentItem(mCurrentPage);
			}
		});
		mButton4 = (Button) findViewById(R.id.button_4);
		mButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentPage = 3;
				showView1(mCurrentPage);
				viewPager.setCurrentItem(mCurrentPage);
			}
		});

		// 初始化显示第一页
		showView1(0);

		// The Handler is created on the main thread, so both requests start there half a second
		// after creation.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getPeriod();
				getTop();
			}
		}, 500);

		int s = AndroidTools.getSharedPreferencesInt(mContext, "config",
				"first");
	}

	/**
	 * Resets to page 0 and swaps the adapter between the two page lists; mData is left as it is,
	 * and countdown reads mType to decide which entries it updates.
	 */
	public void type(int type) {
		mCurrentPage = 0;
		mType = type;
		if (type == 0) {
			viewPager.setAdapter(new MyPager(myViewList));
		} else {
			viewPager.setAdapter(new MyPager(myViewList2));
		}
	}

	// 设置点击效果
	public void bt(Button button, int type) {
		// Type 0 gives the selected look with the drawable background and dark text; any other
		// value removes the background and uses white text.
		if (type == 0) {
			// 点击后
			button.setBackgroundResource(R.drawable.home_btn);
			button.setTextColor(Color.parseColor("#272727"));
		} else {
			// 点击前
			button.setBackground(null);
			button.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	// 切换页面
	public void showView1(int i) {
		// For i from 0 to 3, exactly one dot gets spots1 and one button gets the selected look;
		// any other value changes nothing.
		if (i == 0) {
			mSpots1.setImageResource(R.drawable.spots1);
			mSpots2.setImageResource(R.drawable.spots2);
			mSpots3.setImageResource(R.drawable.spots2);
			mSpots4.setImageResource(R.drawable.spots2);
			bt(mButton1, 0);
			bt(mButton2, 1);
			bt(mButton3, 1);
			bt(mButton4, 1);
		} else if (i == 1) {
			mSpots2.setImageResource(R.drawable.spots1);
			mSpots1.setImageResource(R.drawable.spots2);
			mSpots3.setImageResource(R.drawable.spots2);
			mSpots4.setImageResource(R.drawable.spots2);
			bt(mButton2, 0);
			bt(mButton1, 1);
			bt(mButton3, 1);
			bt(mButton4, 1);
		} else if (i == 2) {
			mSpots3.setImageResource(R.drawable.spots1);
			mSpots1.setImageResource(R.drawable.spots2);
			mSpots2.setImageResource(R.drawable.spots2);
			mSpots4.setImageResource(R.drawable.spots2);
			bt(mButton3, 0);
			bt(mButton1, 1);
			bt(mButton2, 1);
			bt(mButton4, 1);
		} else if (i == 3) {
			mSpots4.setImageResource(R.drawable.spots1);
			mSpots1.setImageResource(R.drawable.spots2);
			mSpots2.setImageResource(R.drawable.spots2);
			mSpots3.setImageResource(R.drawable.spots2);
			bt(mButton4, 0);
			bt(mButton1, 1);
			bt(mButton2, 1);
			bt(mButton3, 1);
		}
	}

	/**
	 * The confirm dialog shows the amount; only "sure" sends joinChallenge, while cancel, back or
	 * an outside touch just dismiss it. The parameters are final because the listeners capture
	 * them.
	 */
	public void setChooseDialog(final String money, final String rid) {
		View view = getLayoutInflater().inflate(R.layout.dialog_touzhu2, null);
		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		TextView tv2 = (TextView) view.findViewById(R.id.tv2);
		tv1.setText(money + "元");
		tv2.setText("单日打卡");
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();

		TextView tv3 = (TextView) view.findViewById(R.id.sure);
		tv3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				joinChallenge(rid, money);
				dialog.dismiss();
			}
		});
		TextView tv4 = (TextView) view.findViewById(R.id.cancel);
		tv4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bookings are re-checked every time the screen returns, for example from payment or
		// sign-up, and the reply rebuilds the pages.
		if (StringTools.User_ID > 0) {
			check();
		}
	}

	private void getTop() {
		try {
			// The request has no parameters; codes 1 and 6 match the handler's error-text case and
			// its top-list case.
			HttpConnUtil.okHttpGet("https://www.server.example/zq/a4_dk_topone.php", mHandler, 1, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getPeriod() {
		// The JSON carries the slot and "time", the current epoch seconds minus StringTools.DELAY.
		// The same plaintext is both encrypted into "json" and hashed into "sign", so both must
		// come from one unchanged string. Codes 1 and 0 match the error and list cases.
		try {
			JSONObject obj = new JSONObject();
			obj.put("stime", mStime);
			obj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String data = obj.toString();
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("json", CryptAES.AES_Encrypt(data));
			builder.add("sign", AndroidTools.setMd5(data));
			HttpConnUtil.okHttpPost("https://www.server.example/zq/a4_dk_list.php", builder, mHandler,
					1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void check() {
		// Sends the stored uid, token and sid, so callers only run it when User_ID is above 0; the
		// reply goes to case 3.
		try {
			JSONObject obj = new JSONObject();
			obj.put("uid", StringTools.User_ID);
			obj.put("token", StringTools.TOKEN);
			obj.put("sid", StringTools.SID);
			obj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String data = obj.toString();
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("json", CryptAES.AES_Encrypt(data));
			builder.add("sign", AndroidTools.setMd5(data));
			HttpConnUtil.okHttpPost("https://www.server.example/zq/a4_dk_check.php", builder, mHandler,
					1, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void countdown() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY); // 24小时制
		// Each tick walks all entries, skipping those filtered out by mType or lacking views. Only
		// booked entries change: "day" with status 1, and "week" with status 1 or 3.
		for (int i = 0; i < mData.size(); i++) {
			int status = (Integer) mData.get(i).get("status");
			String type = mData.get(i).get("type").toString();
			if (!(mType == 0 && type.equals("week"))
					&& !(mType == 1 && type.equals("day"))) {
				if (mButtonBuy[i] != null && mCountdownView[i] != null
						&& mCountdownText[i] != null) {
					if ((type.equals("day") && status == 1)
							|| (type.equals("week") && (status == 1 || status == 3))) {
						try {
							String starttime = mData.get(i).get("starttime")
									.toString();
							String stime = mData.get(i).get("stime").toString();
							String etime = mData.get(i).get("etime").toString();
							SimpleDateFormat f = new SimpleDateFormat(
									"yyMMddHHmm", Locale.CHINA);
							TimeZone t = TimeZone.getTimeZone("GMT+8:00");
							f.setTimeZone(t);
							// "starttime" is read as yyMMddHHmm in GMT+8, and count is the start
							// minus the current time minus DELAY, in seconds.
							Date d = f.parse(starttime);
							System.out.println(d);

							long mEpoch = d.getTime() / 1000;
							long cEpoch = System.currentTimeMillis() / 1000 - StringTools.DELAY;
							SimpleDateFormat f3 = new SimpleDateFormat(
									"yyMMdd");
							Date d3 = new Date();
							String s3 = f3.format(d3);

							long count = mEpoch - cEpoch;
							long sTime = System.currentTimeMillis() - StringTools.DELAY * 1000;
							SimpleDateFormat f2 = new SimpleDateFormat("HHmm");
							TimeZone t2 = TimeZone.getTimeZone("GMT+8:00");
							f2.setTimeZone(t2);
							int cTime = Integer.parseInt(f2.format(sTime));

							// Worked example: count 93784 gives day 1, then 7384 s left gives
							// hour2 2, then 184 s gives min 3 and sec 4, so the text reads 1 day
							// 02 h 03 min 04 s; with day 0 the day part is left out.
							if (count > 0) {
								mButtonBuy[i].setVisibility(View.GONE);
								mCountdownView[i].setVisibility(View.VISIBLE);
								long day = count / 24 / 60 / 60;
								long hour2 = (count - day * 24 * 60 * 60) / 60
										/ 60;
								long min = (count - day * 24 * 60 * 60 - hour2
										* 60 * 60) / 60;
								long sec = count - day * 24 * 60 * 60 - hour2
										* 60 * 60 - min * 60;
								DecimalFormat df = new DecimalFormat("00");
								if (day > 0) {
									
									mCountdownText[i].setText("打卡倒计时："+day+"天"+df.format(hour2)+"小时"+df.format(min)+"分"+df.format(sec)+"秒");
								} else {
									mCountdownText[i].setText("打卡倒计时："+df.format(hour2)+"小时"+df.format(min)+"分"+df.format(sec)+"秒");
								}
							} else {
								// Once the start has passed, the button reappears only while the
								// GMT+8 time as an HHmm integer lies in [stime, etime], for
								// example 605 between 600 and 630. Outside that window the views
								// keep their last state.
								if (cTime >= Integer.parseInt(stime)
										&& cTime <= Integer.parseInt(etime)) {
									mButtonBuy[i].setVisibility(View.VISIBLE);
									mCountdownView[i].setVisibility(View.GONE);
									mButtonBuy[i].setText("点击打卡");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void addView() {
		try {
			// The old ticker is stopped first, because its ticks would index the arrays that are
			// about to be replaced.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			myViewList.clear();
			myViewList2.clear();
			// Arrays are sized to mData so that index i matches entry i. Only "day" entries get a
			// page, so a page's position equals its mData index only while every earlier entry is
			// "day"; the button stores the mData index in its tag.
			mHead = new TextView[mData.size()];
			mTextFail = new TextView[mData.size()];
			mTextPeople = new TextView[mData.size()];
			mTextSuccess = new TextView[mData.size()];
			mTextLastMoney = new TextView[mData.size()];
			mTextLastPeriod = new TextView[mData.size()];
			mTextTag = new TextView[mData.size()];
			mTextMoney = new TextView[mData.size()];
			mTextHelp = new TextView[mData.size()];
			mTextTime = new TextView[mData.size()];
			mCountdownText = new TextView[mData.size()];
			mCountdownView = new LinearLayout[mData.size()];
			mButtonBuy = new Button[mData.size()];
			mImage = new MyImageView[mData.size()][8];
			for (int i = 0; i < mData.size(); i++) {
				String type = mData.get(i).get("type").toString();
				String money = mData.get(i).get("money").toString();
				getLayoutInflater();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View layout;
				layout = inflater.inflate(R.layout.view_home_day, null);

				String fail = mData.get(i).get("fail").toString();
				String touxiang = mData.get(i).get("touxiang").toString();
				// The avatar list is split on ';', and at most the first eight URLs fill img1 to
				// img8, so "a;b;c" fills three views.
				String arrays[] = touxiang.split(";");
				String success = mData.get(i).get("success").toString();
				String people = mData.get(i).get("people").toString();
				String stime = mData.get(i).get("stime").toString();
				String etime = mData.get(i).get("etime").toString();
				String lastpeople = mData.get(i).get("lastpeople").toString();
				String starttime = mData.get(i).get("starttime").toString();
				int status = (Integer) mData.get(i).get("status");
				DecimalFormat df = new DecimalFormat("0.00");
				SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
				// Any entry whose "starttime" or number fields fail to parse throws here or below,
				// and the rest of the rebuild is abandoned with the lists already cleared.
				Date d = f.parse(starttime);
				SimpleDateFormat f2 = new SimpleDateFormat("yy-MM-dd");
				final String s = f2.format(d);
				if (type.equals("day")) {
					layout = inflater.inflate(R.layout.view_home_day, null);
					mHead[i] = (TextView) layout.findViewById(R.id.t1);
					mTextFail[i] = (TextView) layout.findViewById(R.id.fail);
					mTextHelp[i] = (TextView) layout.findViewById(R.id.gz);
					mTextHelp[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(mContext,
									AlertDialog.THEME_HOLO_LIGHT)
									.setTitle("打卡说明")
									.setMessage(
											"1、每天支付对应金额预约早起打卡挑战，放入打卡挑战金奖池内。\n\n"
													+ "2、预约打卡时间段，您在此时间段参与打卡，视为打卡成功；"
													+ "打卡成功不仅可以领回您所投入的打卡挑战金，还能随机瓜分当天打卡失败者的所有挑战金。\n\n"
													+ "3、未在预约时间段内进行打卡（例如：打卡时间已过），视为打卡失败；"
													+ "打卡失败后您所投入的打卡挑战金将不予退回，也不可参与瓜分当天打卡失败者的挑战金，不支持退款退赛。\n\n"
													+ "4、  打卡成功后获得奖金将在当天23:00前发放到您账户余额， "
													+ "奖金派发时，精确到小数点后两位，您可随时提现。\n\n"
													+ "5、每日23:50-24:00为系统结算时间，不可进行参与支付操作；"
													+ "预约第二天打卡挑战，需在当日23:50前支付打卡挑战金。\n\n"
													+ "注意事项：\n\n"
													+ "一、66打卡提倡公平竞争、作弊行为或不正常操作行为将取消比赛资格，扣除挑战金。\n\n"
													+ "二、由于个人设备缺乏可靠性导致打卡失败，平台不予处理。\n\n"
													+ "三、由于不可抗力因素导致当期比赛因故无法正常进行、平台有权取消当期比赛、"
													+ "并将在指定时间内将预约打卡金额退还给用户")
									.setNegativeButton("我知道了", null)
									.show();
						}
					});
					mTextFail[i].setText(fail + "人");
					mCountdownText[i] = (TextView) layout
							.findViewById(R.id.countdowntext);
					mCountdownView[i] = (LinearLayout) layout
							.findViewById(R.id.countdown);
					mCountdownView[i].setVisibility(View.GONE);
					mTextSuccess[i] = (TextView) layout
							.findViewById(R.id.success);
					mTextLastPeriod[i] = (TextView) layout
							.findViewById(R.id.last_period);
					mTextLastPeriod[i].setText(lastpeople + "");
					mTextLastMoney[i] = (TextView) layout
							.findViewById(R.id.last_money);
					// Last-period total is lastpeople times money as integers, for example 12 × 5
					// gives "60".
					mTextLastMoney[i].setText((Integer.parseInt(lastpeople)
							* Integer.parseInt(money))
							+ "");
					mTextSuccess[i].setText(success + "人");
					mTextPeople[i] = (TextView) layout.findViewById(R.id.people);
					mTextTag[i] = (TextView) layout.findViewById(R.id.tig);
					mTextTag[i].setText("温馨提示：您还没有预约打卡，现在就预约吧！");
					// The tip line changes to the booked wording only for status 1.
					if (status == 1) {
						mTextTag[i].setText("温馨提示：您已预约明日打卡，记得打卡哦！");
					}
					mTextPeople[i].setText("当前 " + people + " 人参与" + money
							+ "元挑战");

					mImage[i][0] = (MyImageView) layout.findViewById(R.id.img1);
					mImage[i][1] = (MyImageView) layout.findViewById(R.id.img2);
					mImage[i][2] = (MyImageView) layout.findViewById(R.id.img3);
					mImage[i][3] = (MyImageView) layout.findViewById(R.id.img4);
					mImage[i][4] = (MyImageView) layout.findViewById(R.id.img5);
					mImage[i][5] = (MyImageView) layout.findViewById(R.id.img6);
					mImage[i][6] = (MyImageView) layout.findViewById(R.id.img7);
					mImage[i][7] = (MyImageView) layout.findViewById(R.id.img8);
					for (int k = 0; k < arrays.length && k <= 7; k++) {
						mImage[i][k].setImageURL(arrays[k]);
					}
					mTextMoney[i] = (TextView) layout.findViewById(R.id.money);
					// Current pool is people times money, for example 30 × 2 gives "60".
					mTextMoney[i].setText((Integer.parseInt(people)
							* Integer.parseInt(money))
							+ "");
					mTextTime[i] = (TextView) layout.findViewById(R.id.time);
					// Shows the window as HH:mm, so "0600" and "0630" become 06:00-06:30.
					Date d1 = mFormat4.parse(stime);
					String s1 = mFormat3.format(d1);
					Date d2 = mFormat4.parse(etime);
					String s2 = mFormat3.format(d2);
					mTextTime[i].setText("打卡时间" + s1 + "-" + s2);
					mButtonBuy[i] = (Button) layout.findViewById(R.id.bt1);
					// Status 0 shows a pay label with the amount; any other status is used as an
					// index into DK_STATUS, so it must be a valid index.
					if (status == 0) {
						mButtonBuy[i].setText("支付" + money + "元参与打卡");
					} else {
						mButtonBuy[i].setText(StringTools.DK_STATUS[status]);
					}
					// The tag holds this entry's mData index, which the click reads back into
					// mPos.
					mButtonBuy[i].setTag(i);
					mButtonBuy[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (StringTools.User_ID <= 0) {
								AndroidTools.showShortText(mContext,
										"当前没有登陆，需要登录！");
								Intent intent = new Intent(mContext,
										SignupActivity.class);
								startActivity(intent);
							} else {
								// The stime and etime used below are this entry's loop values,
								// captured by the listener; they match mPos because the tag equals
								// the entry's own index.
								mPos = (Integer) v.getTag();
								int status = (Integer) mData.get(mPos).get(
										"status");
								MyLog.showLog("status", status + "");
								if (status == 0) {
									String money = mData.get(mPos).get("money")
											.toString();
									// The balance is User_SCORE plus User_SCORE2; if it is below
									// the integer amount, the user is sent to payment instead.
									if (StringTools.User_SCORE
											+ StringTools.User_SCORE2 < Integer
											.parseInt(money)) {
										AndroidTools
												.showShortText(
														mContext,
														"当前账户总额"
																+ (StringTools.User_SCORE + StringTools.User_SCORE2)
																+ "元,余额不足，需要充值了");
										Intent intent = new Intent(mContext,
												PayActivity.class);
										startActivity(intent);
									} else {
										try {
											String endtime = mData.get(mPos)
													.get("endtime").toString();
											SimpleDateFormat f = new SimpleDateFormat(
													"yyMMddHHmmss");
											TimeZone t = TimeZone
													.getTimeZone("GMT+8:00");
											f.setTimeZone(t);
											Date d = f.parse(endtime);
											Date date = new Date();
											// Milliseconds left until "endtime" (yyMMddHHmmss,
											// GMT+8) by the same now-minus-DELAY clock; with 5000
											// left, 5000 ≤ 6000, so booking is refused.
											long s = d.getTime()
													- date.getTime()
													+ StringTools.DELAY
													* 1000;
											if (s <= 6000) {
												AndroidTools.showShortText(
														mContext, "预约时间已经截止，下次再来吧");
												return;
											}
										} catch (Exception e) {
											// an unreadable end time still lets the user book
										}
										setChooseDialog(money, mData
												.get(mPos).get("rid")
												.toString());
									}
								} else if (status == 1) {
									// Clock-in is allowed only while the GMT+8 HHmm integer lies
									// in the entry's [stime, etime]; status 3 falls through both
									// branches and does nothing.
									long s = (System
											.currentTimeMillis() - StringTools.DELAY * 1000);
									SimpleDateFormat f = new SimpleDateFormat(
											"HHmm");
									TimeZone t = TimeZone
											.getTimeZone("GMT+8:00");
									f.setTimeZone(t);
									int cTime = Integer.parseInt(f.format(s));
									if (cTime >= Integer.parseInt(stime)
											&& cTime <= Integer
													.parseInt(etime)) {
										clockIn(mData.get(mPos).get("rid")
												.toString());
									} else {
										AndroidTools.showLongText(mContext,
												"不在打卡时间哦。");
									}
								}
							}
						}
					});
					myViewList.add(layout);
				}
			}
			// A new adapter is installed over the rebuilt list, then the saved page is restored
			// and a fresh ticker starts.
			if (mType == 0) {
				viewPager.setAdapter(new MyPager(myViewList));
			} else {
				viewPager.setAdapter(new MyPager(myViewList2));
			}
			viewPager.setCurrentItem(mCurrentPage);
			startTime();
		} catch (Exception e) {
			e.printStackTrace();
			AndroidTools.showLongText(mContext, "请求异常");
		}
	}

	public void startTime() {
		// The first tick fires at once (delay 0) and then every second. TimerTask runs off the
		// main thread, so it only posts code 5, and the handler runs countdown where the views can
		// be touched.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 5;
				mHandler.sendMessage(message);
			}
		}, 0, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the ticker here ends the code-5 messages once the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void joinChallenge(String rid, String money) {
		try {
			// The payload adds the profile fields, app version, channel, amount and
			// StringTools.setDid() to the login fields; it is encrypted and signed like the other
			// requests, and the reply goes to case 7.
			JSONObject obj = new JSONObject();
			obj.put("uid", StringTools.User_ID);
			obj.put("token", StringTools.TOKEN);
			obj.put("sid", StringTools.SID);
			obj.put("rid", rid);
			obj.put("touxiang", StringTools.User_TOUXIANG);
			obj.put("nickname", StringTools.User_NICKNAME);
			obj.put("version", AndroidTools.getVersionName(mContext));
			obj.put("channel", "android");
			obj.put("money", money);
			obj.put("did", StringTools.setDid());
			obj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String data = obj.toString();
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("json", CryptAES.AES_Encrypt(data));
			builder.add("sign", AndroidTools.setMd5(data));
			HttpConnUtil.okHttpPost("https://www.server.example/zq/a4_dk_add.php", builder, mHandler,
					1, 7);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clockIn(String rid) {
		try {
			// Sends the login fields and the entry's rid, signed the same way; the reply goes to
			// case 8, which re-checks bookings on success.
			JSONObject obj = new JSONObject();
			obj.put("uid", StringTools.User_ID);
			obj.put("token", StringTools.TOKEN);
			obj.put("sid", StringTools.SID);
			obj.put("rid", rid);
			obj.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String data = obj.toString();
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("json", CryptAES.AES_Encrypt(data));
			builder.add("sign", AndroidTools.setMd5(data));
			HttpConnUtil.okHttpPost("https://www.server.example/zq/v3_dk_go.php", builder, mHandler,
					1, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
