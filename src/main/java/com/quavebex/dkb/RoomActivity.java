/*
 * Shows a paged, filterable list of rooms fetched from a server, with pull-down to reload and
 * pull-up to load the next page. Sort and filter choices made in two dialogs are kept in fields
 * (mChoice, the status arrays and the mHttp strings), and every fetch reads those fields to build
 * a JSON query that is posted as an AES-encrypted "json" form field plus a "sign" field computed
 * over the same plain JSON. OkHttp answers on a background thread, so each reply is forwarded as a
 * Message to mHandler, which parses rows into mData, refreshes the adapter and ends the refresh on
 * the main thread. Paging is mStart plus mLimit: a reset clears mData and sets mStart to 0, and
 * each full page advances mStart. Tapping a row opens the detail screen with that row's fields as
 * extras.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.user.AddRoomActivity;
import com.quavebex.dkb.user.LoginActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomActivity extends Activity {
	private Context mContext;
	private TextView mTextSort1, mTextSort2;
	private EditText mEditText1;
	private Button mButton1;
	private LotteryAdapter mAdapter;
	private Timer mTimer = null;
	private List<Map<String, Object>> mData;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mList;
	/**
	 * mLimit is the page size sent as "limit"; mStart is the row offset sent as "start", reset to
	 * 0 on every fresh load and advanced only when a full page comes back.
	 */
	private int mLimit = 20, mStart = 0;
	/**
	 * Sort labels; mChoice indexes this array, and that index is what the query sends as "sort".
	 */
	String items[] = new String[] { "综合排序", "人气最高", "周期最短", "打卡金最多",
			"打卡金最少", "房主提成最少", "打卡时间最早", "打卡时间最晚" };
	int mChoice = 0;
	private Spinner mSpinner1, mSpinner2;
	private List<String> mDataList1, mDataList2;
	private ArrayAdapter<String> mAdapter1, mAdapter2;
	/**
	 * Each button array has a parallel status array (1 selected, 0 not) and a value array at the
	 * same index; the status arrays outlive the filter dialog, so reopening it repaints the
	 * earlier toggles. By default only the first day, money and deposit options are selected.
	 */
	private Button mDay[] = new Button[6];
	private int mDayStatus[] = new int[] { 1, 0, 0, 0, 0, 0 };
	private Button mMoney[] = new Button[6];
	private Button mDeposit[] = new Button[3];
	/**
	 * Spinner positions from the filter dialog; 0 means the "all" entry, so no date or time filter
	 * is sent.
	 */
	private int mDate = 0, mTime = 0;
	private int mDepositStatus[] = new int[] { 1, 0, 0 };
	/**
	 * Deposit options are percentages: the deposit filter sent is money times percent divided by
	 * 100, in integer arithmetic.
	 */
	private int mDepositString[] = new int[] { 10, 20, 30 };
	private int mMoneyStatus[] = new int[] { 1, 0, 0, 0, 0, 0 };
	private int mMoneyString[] = new int[] { 50, 100, 200, 500, 800, 1000 };
	private int mDayString[] = new int[] { 5, 10, 15, 20, 25, 30 };

	/**
	 * Comma-joined filter values sent with every fetch, including pull-up pages, so paging keeps
	 * the current filter; an empty string sends no value for that field.
	 */
	private String mHttpMoney = "";
	private String mHttpTime = "";
	private String mHttpDay = "";
	private String mHttpDate = "";
	private String mHttpDeposit = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws because content
		// has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_room);
		mContext = this;
		((TextView) findViewById(R.id.title)).setText("房间");
		((TextView) findViewById(R.id.gift))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A User_ID of zero or below is treated as not logged in, so the user is
						// sent to the login screen instead.
						if (StringTools.User_ID <= 0) {
							AndroidTools.showShortText(mContext,
									"当前没有登陆，请登录！");
							Intent intent = new Intent(mContext,
									LoginActivity.class);
							startActivity(intent);

						} else {
							// 发布房间
							Intent intent = new Intent(mContext,
									AddRoomActivity.class);
							startActivity(intent);
						}

					}
				});
		((TextView) findViewById(R.id.tikuan))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (StringTools.User_ID <= 0) {
							AndroidTools.showShortText(mContext,
									"当前没有登陆，请登录！");
							Intent intent = new Intent(mContext,
									LoginActivity.class);
							startActivity(intent);

						} else {
							Intent intent = new Intent(mContext,
									DkInfoActivity.class);
							startActivity(intent);
						}

					}
				});
		mEditText1 = (EditText) findViewById(R.id.rid);
		// Because the field cannot take focus, a tap fires the click listener below and opens the
		// search screen instead of the keyboard.
		mEditText1.setFocusable(false);// 这句就是设置EditText不可获得焦点的
		mEditText1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RoomSearchActivity.class);
				startActivity(intent);
			}
		});
		mButton1 = (Button) findViewById(R.id.search);
		mButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		mTextSort1 = (TextView) findViewById(R.id.sort1);
		mTextSort1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSingleChoiceDialog();
			}
		});
		mTextSort1.setText(items[mChoice] + "↓");
		mTextSort2 = (TextView) findViewById(R.id.sort2);
		mTextSort2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setChooseDialog();

			}
		});

		mData = new ArrayList<Map<String, Object>>();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_1);
		// 设置上拉加载还是下拉加载还是都加载
		mPullToRefreshListView.setMode(Mode.BOTH);
		// 可以在此设置上拉下拉的加载标签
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
		mPullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down starts over: offset 0, old rows cleared and shown cleared
						// before the request, and mode set back to BOTH because a short page
						// earlier switched pull-up off.
						mStart = 0;
						mData.clear();
						mAdapter.notifyDataSetChanged();
						// 设置上拉加载还是下拉加载还是都加载
						mPullToRefreshListView.setMode(Mode.BOTH);
						pullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-up keeps mData and mStart as they are, so the reply's rows are
						// appended after the current ones.
						pullDownToRefresh();
					}
				});

		mList = mPullToRefreshListView.getRefreshableView();
		mAdapter = new LotteryAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MyLog.showLog("sfds", "sfddsfsd");
				Intent intent = new Intent(mContext, RoomDetailActivity.class);
				intent.putExtra("type", 0);
				// Positions are shifted by one because the pull-to-refresh list places its own
				// header row at position 0 of the inner ListView, so data row i sits at position i
				// + 1.
				intent.putExtra("sdate", mData.get(position - 1).get("sdate")
						.toString());
				intent.putExtra("edate", mData.get(position - 1).get("edate")
						.toString());
				intent.putExtra("stime", mData.get(position - 1).get("stime")
						.toString());
				intent.putExtra("etime", mData.get(position - 1).get("etime")
						.toString());
				// Numeric fields are parsed here; an empty or non-numeric value from the server
				// throws NumberFormatException inside this click handler.
				intent.putExtra("money",
						Integer.parseInt(mData.get(position - 1).get("money")
								.toString()));
				intent.putExtra("day",
						Integer.parseInt(mData.get(position - 1).get("day")
								.toString()));
				intent.putExtra("people",
						Integer.parseInt(mData.get(position - 1).get("people")
								.toString()));
				intent.putExtra("rid", mData.get(position - 1).get("rid")
						.toString());
				intent.putExtra("hundred",
						Integer.parseInt(mData.get(position - 1).get("hundred")
								.toString()));
				intent.putExtra("deposit",
						Integer.parseInt(mData.get(position - 1).get("deposit")
								.toString()));
				intent.putExtra("touxiang",
						mData.get(position - 1).get("touxiang").toString());
				intent.putExtra("nickname",
						mData.get(position - 1).get("nickname").toString());
				intent.putExtra("touxiang2",
						mData.get(position - 1).get("touxiang2").toString());
				intent.putExtra("nickname2",
						mData.get(position - 1).get("nickname2").toString());
				intent.putExtra("status",
						Integer.parseInt(mData.get(position - 1).get("status")
								.toString()));
				startActivity(intent);
			}
		});

		// The first load goes through setRefreshing, which calls onPullDownToRefresh, so it uses
		// the same reset path as a manual pull-down.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshListView.setRefreshing();
			}
		}, 500);
	}

	/**
	 * Builds the filter dialog anew on every call; only the button states carry over, from the
	 * status arrays. Confirming turns the current selections into the mHttp strings and reloads
	 * from offset 0.
	 */
	public void setChooseDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_room_choose,
				null);

		mSpinner1 = (Spinner) view.findViewById(R.id.date);
		mDataList1 = new ArrayList<String>();
		// The date spinner's index doubles as the day offset: positions 1 and 2 are later passed
		// to dayChange with "yyMMdd", matching the offsets 1 and 2 used for these labels.
		String day1 = AndroidTools.dayChange(1, "MM-dd");
		String day2 = AndroidTools.dayChange(2, "MM-dd");
		mDataList1.add("所有日期");
		mDataList1.add("明天(" + day1 + ")");
		mDataList1.add("后天(" + day2 + ")");
		mAdapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mDataList1);
		mSpinner1.setAdapter(mAdapter1);
		mSpinner1
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View itemView, int position, long id) {
						mDate = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		mSpinner2 = (Spinner) view.findViewById(R.id.time);
		mDataList2 = new ArrayList<String>();
		// Position 0 means any time; position n of 1 or more is passed as n - 1 to hourChange on
		// confirm, so position 3 becomes hourChange(2, "HHmm").
		mDataList2.add("所有时间段");
		mDataList2.add("06:00--07:00");
		mDataList2.add("07:00--08:00");
		mDataList2.add("08:00--09:00");
		mDataList2.add("09:00--10:00");
		mDataList2.add("10:00--11:00");
		mDataList2.add("11:00--12:00");
		mDataList2.add("12:00--13:00");
		mDataList2.add("13:00--14:00");
		mDataList2.add("14:00--15:00");
		mDataList2.add("15:00--16:00");
		mDataList2.add("16:00--17:00");
		mDataList2.add("17:00--18:00");
		mDataList2.add("18:00--19:00");
		mDataList2.add("19:00--20:00");
		mDataList2.add("20:00--21:00");
		mDataList2.add("21:00--22:00");
		mDataList2.add("22:00--23:00");
		mAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mDataList2);
		mSpinner2
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View itemView, int position, long id) {
						mTime = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		mSpinner2.setAdapter(mAdapter2);

		mDay[0] = (Button) view.findViewById(R.id.day1);
		mDay[1] = (Button) view.findViewById(R.id.day2);
		mDay[2] = (Button) view.findViewById(R.id.day3);
		mDay[3] = (Button) view.findViewById(R.id.day4);
		mDay[4] = (Button) view.findViewById(R.id.day5);
		mDay[5] = (Button) view.findViewById(R.id.day6);
		// The tag holds the array index so one shared listener can find the matching status entry;
		// btnSelect paints the stored state.
		for (int i = 0; i < mDay.length; i++) {
			mDay[i].setTag(i);
			btnSelect(mDay[i], mDayStatus[i]);
			mDay[i].setOnClickListener(mClickListener);
		}

		mMoney[0] = (Button) view.findViewById(R.id.money1);
		mMoney[1] = (Button) view.findViewById(R.id.money2);
		mMoney[2] = (Button) view.findViewById(R.id.money3);
		mMoney[3] = (Button) view.findViewById(R.id.money4);
		mMoney[4] = (Button) view.findViewById(R.id.money5);
		mMoney[5] = (Button) view.findViewById(R.id.money6);
		for (int i = 0; i < mMoney.length; i++) {
			mMoney[i].setTag(i);
			btnSelect(mMoney[i], mMoneyStatus[i]);
			mMoney[i].setOnClickListener(mClickListener2);
		}

		mDeposit[0] = (Button) view.findViewById(R.id.deposit1);
		mDeposit[1] = (Button) view.findViewById(R.id.deposit2);
		mDeposit[2] = (Button) view.findViewById(R.id.deposit3);
		for (int i = 0; i < mDeposit.length; i++) {
			mDeposit[i].setTag(i);
			btnSelect(mDeposit[i], mDepositStatus[i]);
			mDeposit[i].setOnClickListener(mClickListener3);
		}

		Button mSure = (Button) view.findViewById(R.id.sure);
		Button mCancel = (Button) view.findViewById(R.id.cancel);

		// 自定义布局弹出框
		final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true); // Sets whether this dialog is
		// canceled when touched outside
		// the window's bounds. If setting
		// to true, the dialog is set to be
		// cancelable if not already set.
		dialog.setCancelable(true); // Sets whether this dialog is cancelable
		// with the BACK key.
		dialog.show();
		mSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every filter string is rebuilt from scratch on confirm, so options switched off
				// since the last confirm drop out.
				mHttpMoney = "";
				mHttpTime = "";
				mHttpDay = "";
				mHttpDate = "";
				mHttpDeposit = "";
				for (int i = 0; i < mMoneyStatus.length; i++) {
					if (mMoneyStatus[i] == 1) {
						// The first selected value goes in without a leading comma; each later one
						// is appended after a comma, in array order.
						if (mHttpMoney == null || mHttpMoney.equals("")
								|| mHttpMoney.length() == 0) {
							mHttpMoney = "" + mMoneyString[i];
						} else {
							mHttpMoney = mHttpMoney + "," + mMoneyString[i];
						}
						// 每个选中的钱数与每个选中的保证金比例相乘，去重后拼接
						for (int j = 0; j < mDepositStatus.length; j++) {
							if (mDepositStatus[j] == 1) {
								if (mHttpDeposit == null
										|| mHttpDeposit.equals("")
										|| mHttpDeposit.length() == 0) {
									mHttpDeposit = ""
											+ mMoneyString[i]
											* mDepositString[j] / 100;
								} else {
									// Duplicates are found by splitting the string built so far
									// and comparing each part as an integer with the new amount.
									String temp[] = mHttpDeposit.split(",");
									boolean containFlag = false;
									for (int k = 0; k < temp.length; k++) {
										if (Integer.parseInt(temp[k]) == mMoneyString[i]
												* mDepositString[j] / 100) {
											containFlag = true;
										}
									}
									if (!containFlag) {
										mHttpDeposit = mHttpDeposit
												+ ","
												+ mMoneyString[i]
												* mDepositString[j] / 100;
									}
								}
							}
						}
					}
				}
				// Selected durations are joined the same way; with the defaults this gives "5".
				for (int i = 0; i < mDayStatus.length; i++) {
					if (mDayStatus[i] == 1) {
						if (mHttpDay == null || mHttpDay.equals("")
								|| mHttpDay.length() == 0) {
							mHttpDay = "" + mDayString[i];
						} else {
							mHttpDay = mHttpDay + "," + mDayString[i];
						}
					}
				}
				// With mDate or mTime at 0 the strings stay empty after the reset above, so no
				// date or time filter is sent.
				if (mDate > 0) {
					mHttpDate = AndroidTools.dayChange(mDate, "yyMMdd");
				}
				if (mTime > 0) {
					mHttpTime = AndroidTools.hourChange(mTime - 1, "HHmm");
				}
				// Same reset as a pull-down, so the filtered result replaces the list instead of
				// being appended.
				mStart = 0;
				mData.clear();
				mAdapter.notifyDataSetChanged();
				// 设置上拉加载还是上拉加载还是都加载
				mPullToRefreshListView.setMode(Mode.BOTH);
				pullDownToRefresh();
				dialog.dismiss();
			}
		});
		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancel empties the filter strings but leaves the status arrays and the shown
				// rows alone, so the next fetch, including a pull-up, is sent with no money, day,
				// deposit, date or time filter.
				mHttpMoney = "";
				mHttpTime = "";
				mHttpDay = "";
				mHttpDate = "";
				mHttpDeposit = "";
				dialog.dismiss();
			}
		});

	}

	/**
	 * A flag of 0 paints the unselected style; any other value paints the selected style.
	 */
	public void btnSelect(Button btn, int flag) {

		if (flag == 0) {
			btn.setBackgroundResource(R.drawable.roomaddbtnbg1);
			btn.setTextColor(Color.parseColor("#272727"));
		} else {
			btn.setBackgroundResource(R.drawable.roomaddbtnbg2);
			btn.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	/**
	 * Flips one day option between 0 and 1 and repaints it; nothing is sent until the dialog is
	 * confirmed. The two listeners below do the same for money and deposit.
	 */
	private android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			if (mDayStatus[tag] == 0) {
				mDayStatus[tag] = 1;
			} else {
				mDayStatus[tag] = 0;
			}
			btnSelect(mDay[tag], mDayStatus[tag]);
		}
	};
	private android.view.View.OnClickListener mClickListener2 = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			if (mMoneyStatus[tag] == 0) {
				mMoneyStatus[tag] = 1;
			} else {
				mMoneyStatus[tag] = 0;
			}
			btnSelect(mMoney[tag], mMoneyStatus[tag]);
		}
	};
	private android.view.View.OnClickListener mClickListener3 = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			if (mDepositStatus[tag] == 0) {
				mDepositStatus[tag] = 1;
			} else {
				mDepositStatus[tag] = 0;
			}
			btnSelect(mDeposit[tag], mDepositStatus[tag]);
		}
	};

	/**
	 * Rows come from mData, not from the adapter's own list: getCount returns mData.size() and
	 * getView reads mData by position.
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
		public View getView(final int position, final View convertView,
							final ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// A new row view is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.list_room_info2, null);
			TextView nickname = (TextView) view.findViewById(R.id.nickname);
			TextView money = (TextView) view.findViewById(R.id.money);
			TextView people = (TextView) view.findViewById(R.id.people);
			TextView rid = (TextView) view.findViewById(R.id.rid);
			TextView date = (TextView) view.findViewById(R.id.date);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView day = (TextView) view.findViewById(R.id.day);
			// The row shows the second nickname and avatar fields, while the detail screen also
			// gets the first ones.
			String nickname1 = mData.get(position).get("nickname2").toString();
			String rid1 = mData.get(position).get("rid").toString();
			int money1 = Integer.parseInt(mData.get(position).get("money")
					.toString());
			int day1 = Integer.parseInt(mData.get(position).get("day")
					.toString());
			String date1 = mData.get(position).get("sdate").toString();
			Integer.parseInt(mData.get(position).get("status")
					.toString());
			String stime = mData.get(position).get("stime").toString();
			String etime = mData.get(position).get("etime").toString();
			int people1 = Integer.parseInt(mData.get(position).get("people")
					.toString());
			String touxiang2 = mData.get(position).get("touxiang2").toString();
			MyImageView touxiang = (MyImageView) view
					.findViewById(R.id.touxiang);
			money.setText(money1 + "元");
			people.setText(people1 + "人");
			nickname.setText(nickname1);
			day.setText(day1 + "天");
			rid.setText(rid1);
			touxiang.setImageURL(touxiang2);
			// sdate arrives as "yyMMdd" and is shown as "MM.dd"; times arrive as "HHmm", so "0630"
			// shows as "06:30". A parse failure is caught, and since one try covers both, a bad
			// date also leaves the time text unset.
			try {
				SimpleDateFormat sdf    = new SimpleDateFormat("MM.dd", Locale.CHINA);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMdd", Locale.CHINA);
				SimpleDateFormat sdf3  = new SimpleDateFormat("HH:mm", Locale.CHINA);
				SimpleDateFormat sdf4 = new SimpleDateFormat("HHmm", Locale.CHINA);
				String date5=sdf.format(sdf2.parse(date1));
				date.setText(date5);
				String stime5=sdf3.format(sdf4.parse(stime));
				String etime5=sdf3.format(sdf4.parse(etime));
				time.setText(stime5 + "-" + etime5);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	/**
	 * Builds the query from the current filter fields, sort index and paging offset; "time" is the
	 * current epoch seconds minus StringTools.DELAY. Any exception while building is printed and
	 * no request is sent.
	 */
	private void pullDownToRefresh() {
		try {
			FormBody.Builder builder = new FormBody.Builder();
			JSONObject json = new JSONObject();
			json.put("sdate", mHttpDate);
			json.put("day", mHttpDay);
			json.put("stime", mHttpTime);
			json.put("money", mHttpMoney);
			json.put("deposit", mHttpDeposit);
			json.put("sort", mChoice);
			json.put("limit", mLimit);
			json.put("start", mStart);
			json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String str_json = json.toString();
			MyLog.showLog("list", str_json);
			// The encrypted JSON and the sign are both derived from the same plain string, so the
			// two fields must be computed from the same str_json.
			builder.add("json", CryptAES.AES_Encrypt(str_json));
			builder.add("sign", AndroidTools.setMd5(str_json));
			Request request = new Request.Builder().url(
					"https://www.roomapp.example/zq/a4_room_list.php").post(
					builder.build()).build();
			OkHttpClient mOk = new OkHttpClient();
			Call call = mOk.newCall(request);
			// enqueue runs the call off the main thread; both callbacks only hand a Message to
			// mHandler, with what 0 carrying the body and what 1 the error text.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call requestCall, IOException e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}

				// 在里面操作UI的话，必须在主线程中运行
				@Override
				public void onResponse(Call requestCall, Response response)
						throws IOException {
					Message msg = new Message();
					msg.what = 0;
					// body().string() reads the whole reply into memory before it is passed on.
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created in a field initializer on the main thread, so the handler is bound to the main
	 * looper and handleMessage can touch the views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					try {
						String result = (String) msg.obj;
						MyLog.showLog("back", result);
						// 解析更新好的json字符串
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 1; i < jsonArray.length(); i++) {
							JSONObject ob = jsonArray.optJSONObject(i);
							String nickname = ob.optString("nickname");
							String touxiang = ob.optString("touxiang");
							String nickname2 = ob.optString("nickname2");
							String touxiang2 = ob.optString("touxiang2");
							String hundred = ob.optString("hundred");
							String deposit = ob.optString("deposit");
							String stime = ob.optString("stime");
							String etime = ob.optString("etime");
							String sdate = ob.optString("sdate");
							String edate = ob.optString("edate");
							String rid = ob.optString("rid");
							String day = ob.optString("day");
							String people = ob.optString("people");
							String success = ob.optString("success");
							String fail = ob.optString("fail");
							String status = ob.optString("status");
							String money = ob.optString("money");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("nickname", nickname);
							map.put("nickname2", nickname2);
							map.put("touxiang2", touxiang2);
							map.put("stime", stime);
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
							map.put("day", day);
							map.put("money", money);
							map.put("rid", rid);
							map.put("id", i);
							mData.add(map);
						}
						mAdapter.notifyDataSetChanged();
						mPullToRefreshListView.onRefreshComplete();
						// The row count is length - 1. Example: 21 elements give 20 rows, equal to
						// mLimit, so mStart goes from 0 to 20; 8 elements give 7 rows, so pull-up
						// is switched off until a reset sets the mode back to BOTH.
						if (jsonArray.length() - 1 >= mLimit) {
							mStart += jsonArray.length() - 1;
						} else {
							mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mPullToRefreshListView.onRefreshComplete();
						AndroidTools.showLongText(mContext, "请求异常");
					}
					break;
				case 1:
					mPullToRefreshListView.onRefreshComplete();
					AndroidTools.showLongText(mContext, (String) msg.obj);
					break;
				// Only redraws the list from the current mData without fetching.
				case 2:
					mAdapter.notifyDataSetChanged();
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Tapping a choice writes mChoice right away, so even if the dialog is closed without
	 * confirming, the next fetch uses the new sort index while the label still shows the old one.
	 */
	private void showSingleChoiceDialog() {

		AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(
				mContext, R.style.Dialog_Fullscreen2);
		singleChoiceDialog.setTitle("选择排序方式");
		// 第二个参数是默认选项
		singleChoiceDialog.setSingleChoiceItems(items, mChoice,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mChoice = which;
					}
				});
		singleChoiceDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On confirm the label is updated and the list reloads from offset 0 with
						// the new sort index, using the same reset as a pull-down.
						if (mChoice != -1) {
							mTextSort1.setText(items[mChoice] + "↓");
							Toast.makeText(mContext,
									"你选择了" + items[mChoice], Toast.LENGTH_SHORT)
									.show();
							mStart = 0;
							mData.clear();
							mAdapter.notifyDataSetChanged();
							// 设置上拉加载还是上拉加载还是都加载
							mPullToRefreshListView.setMode(Mode.BOTH);
							pullDownToRefresh();
						}

					}
				});
		singleChoiceDialog.show();

	}
}
