/*
 * Builds a five-tab main screen in which a bottom RadioGroup drives a TabHost whose tabs each host
 * a separate activity. chooseTab switches the tab and swaps every button's top icon between its
 * pressed and normal drawable. A registered broadcast receiver can jump to the second or third tab
 * by clicking a button, which routes back through onCheckedChanged. The Back key is intercepted to
 * confirm exiting. A version check runs asynchronously with OkHttp, and its callbacks post results
 * to a main-thread Handler that parses the JSON and may show an update dialog.
 */
package com.quavebex.dkb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.quavebex.dkb.tbk.TaobaoActivity;
import com.quavebex.dkb.update.checkVer;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Set to this activity in onCreate; used for intents, receiver registration and inside the
	 * handler and click listeners.
	 */
	Context mContext;

	/** 底部标签资源 */
	RadioGroup mMainTab;
	RadioButton mButton1;
	RadioButton mButton2;
	RadioButton mButton3;
	RadioButton mButton4;
	RadioButton mButton5;
	TabHost mTabHost;
	// 底部标签图片（_1 未选中，_2 选中）
	Drawable mDrawable1_1;
	Drawable mDrawable1_2;
	Drawable mDrawable2_1;
	Drawable mDrawable2_2;
	Drawable mDrawable3_1;
	Drawable mDrawable3_2;
	Drawable mDrawable4_1;
	Drawable mDrawable4_2;
	Drawable mDrawable5_1;
	Drawable mDrawable5_2;

	/** 广播事件 **/
	private Receiver mReceiver;
	/** 对话框 **/
	AlertDialog builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);

		mContext = this;

		// initViews must run before init, because chooseTab(0) inside init dereferences the five
		// buttons.
		initViews();
		init();
		// Returns at once; the version result arrives later through mHandler.
		checkVersion();

		// Registered after the tabs and buttons exist, so a broadcast arriving now can click a
		// button.
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(StringTools.HTTP_ACTION);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		mContext.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void initViews() {

		// 底部标签资源
		mMainTab = (RadioGroup) this.findViewById(R.id.main_tab);

		mButton1 = (RadioButton) this.findViewById(R.id.radio_button0);
		mButton2 = (RadioButton) this.findViewById(R.id.radio_button1);
		mButton3 = (RadioButton) this.findViewById(R.id.radio_button2);
		mButton4 = (RadioButton) this.findViewById(R.id.radio_button3);
		mButton5 = (RadioButton) this.findViewById(R.id.radio_button4);

	}

	private void init() {

		// 底部标签图片
		mDrawable1_2 = getResources().getDrawable(R.drawable.tab_hall_pressed);
		mDrawable1_1 = getResources().getDrawable(R.drawable.tab_hall_normal);
		mDrawable2_2 = getResources()
				.getDrawable(R.drawable.tab_award_pressed);
		mDrawable2_1 = getResources().getDrawable(R.drawable.tab_award_normal);
		mDrawable3_2 = getResources().getDrawable(
				R.drawable.tab_discover_pressed);
		mDrawable3_1 = getResources()
				.getDrawable(R.drawable.tab_discover_normal);
		mDrawable4_2 = getResources().getDrawable(R.drawable.tab_mine_pressed);
		mDrawable4_1 = getResources().getDrawable(R.drawable.tab_mine_normal);
		mDrawable5_2 = getResources().getDrawable(R.drawable.tab_fuli_press);
		mDrawable5_1 = getResources().getDrawable(R.drawable.tab_fuli_normal);

		// 底部标签导航
		mTabHost = getTabHost();
		mTabHost.setup();
		mTabHost.getTabWidget();

		// 各标签页对应的Activity
		Intent intentA = new Intent(mContext, Home2Activity.class);

		// Tags A to E are the keys chooseTab switches by, in the same order as radio_button0 to
		// radio_button4. Indicators are empty because the RadioGroup serves as the visible tab
		// bar.
		mTabHost.addTab(mTabHost.newTabSpec("A").setIndicator("")
				.setContent(intentA));

		Intent intentB = new Intent(mContext, Top2Activity.class);

		mTabHost.addTab(mTabHost.newTabSpec("B").setIndicator("")
				.setContent(intentB));

		Intent intentC = new Intent(mContext, RoomActivity.class);

		mTabHost.addTab(mTabHost.newTabSpec("C").setIndicator("")
				.setContent(intentC));

		Intent intentD = new Intent(mContext, MineActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec("D").setIndicator("")
				.setContent(intentD));

		Intent intentE = new Intent(mContext, TaobaoActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec("E").setIndicator("")
				.setContent(intentE));

		// 默认选中第一个标签
		chooseTab(0);

		/***** 监听底部标签的變化 *****/
		mMainTab.setOnCheckedChangeListener(this);

	}

	/**
	 * Called whenever a button becomes checked, by the user or by performClick from Receiver; ids
	 * outside the five radio buttons are ignored.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		case R.id.radio_button0:
			chooseTab(0);
			break;
		case R.id.radio_button1:
			chooseTab(1);
			break;
		case R.id.radio_button2:
			chooseTab(2);
			break;
		case R.id.radio_button3:
			chooseTab(3);
			break;
		case R.id.radio_button4:
			chooseTab(4);
			break;

		default:
			break;
		}

	}

	/**
	 * Selects tag A to E for index 0 to 4 and gives button i+1 its _2 drawable and the others
	 * their _1 drawable. For example, i=2 shows tab C, puts mDrawable3_2 on mButton3 and resets
	 * the other four. Other indexes change nothing, and the RadioGroup's checked state is never
	 * touched here.
	 */
	public void chooseTab(int i) {

		switch (i) {
		case 0:
			mTabHost.setCurrentTabByTag("A");
			mButton1.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable1_2,
					null, null);
			mButton2.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable2_1,
					null, null);
			mButton3.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable3_1,
					null, null);
			mButton4.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable4_1,
					null, null);
			mButton5.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable5_1,
					null, null);
			break;
		case 1:
			mTabHost.setCurrentTabByTag("B");
			mButton1.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable1_1,
					null, null);
			mButton2.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable2_2,
					null, null);
			mButton3.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable3_1,
					null, null);
			mButton4.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable4_1,
					null, null);
			mButton5.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable5_1,
					null, null);
			break;
		case 2:
			mTabHost.setCurrentTabByTag("C");
			mButton1.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable1_1,
					null, null);
			mButton2.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable2_1,
					null, null);
			mButton3.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable3_2,
					null, null);
			mButton4.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable4_1,
					null, null);
			mButton5.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable5_1,
					null, null);
			break;
		case 3:
			mTabHost.setCurrentTabByTag("D");
			mButton1.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable1_1,
					null, null);
			mButton2.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable2_1,
					null, null);
			mButton3.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable3_1,
					null, null);
			mButton4.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable4_2,
					null, null);
			mButton5.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable5_1,
					null, null);
			break;
		case 4:
			mTabHost.setCurrentTabByTag("E");
			mButton1.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable1_1,
					null, null);
			mButton2.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable2_1,
					null, null);
			mButton3.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable3_1,
					null, null);
			mButton4.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable4_1,
					null, null);
			mButton5.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable5_2,
					null, null);
			break;

		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Back is intercepted; every other key goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Keeps a second exit dialog from being stacked on one that is already visible.
			if (builder != null && builder.isShowing()) {
				return false;
			}
			// QQ 登录返回时只重置标记，不弹出退出对话框
			if (StringTools.QQ_BACK == 1) {
				// Resetting the flag makes the next Back press show the exit dialog.
				StringTools.QQ_BACK = 0;
				return false;
			}
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
					.setMessage("您确定要退出软件？")
					.setPositiveButton("退出", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the shared user id before the process ends.
							StringTools.User_ID = 0;

							// The home screen is launched first so the task leaves the foreground,
							// then the own process is killed.
							Intent home = new Intent(Intent.ACTION_MAIN);
							home.addCategory(Intent.CATEGORY_HOME);
							home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(home);
							int pid = android.os.Process.myPid();
							android.os.Process.killProcess(pid);

						}
					}).setNegativeButton("取消", null).show();
			// Returns without calling super, so the default Back handling never finishes the
			// activity.
			return false;

		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	/**
	 * Reads the MSG_UP int from the extras: MSG_ROOM clicks the third button (tab C) and MSG_TOP
	 * clicks the second (tab B), while any other value does nothing. performClick checks the
	 * button, so the switch happens through onCheckedChanged and chooseTab.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int up = bundle.getInt(StringTools.MSG_UP);
			if (up == StringTools.MSG_ROOM) {
				mButton3.performClick();
			} else if (up == StringTools.MSG_TOP) {
				mButton2.performClick();
			}

		}
	}

	/**
	 * 检查版本
	 *
	 */
	public void checkVersion() {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url("https://updates.example/json/version.json").build();
			// enqueue runs the call off the main thread, so neither callback touches views; both
			// hand their result to mHandler instead.
			client.newCall(request).enqueue(new okhttp3.Callback() {

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					Message msg = new Message();
					// what 0 carries the body text, read here on the background thread whatever
					// the HTTP status.
					msg.what = 0;
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);

				}

				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = new Message();
					// what 1 carries the exception text, which the handler shows as a long toast.
					msg.what = 1;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and show dialogs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						String object = (String) msg.obj;
						// Expects a JSON array and reads only its first object. For example,
						// remote version_code 12 against installed 11 shows the dialog, while 11
						// or lower does nothing. A malformed body or missing first element ends in
						// the catch below.
						JSONArray array = new JSONArray(object);

						int versioncode = array.optJSONObject(0).optInt("version_code");
						int appVersionCode = AndroidTools.getVersionCode(mContext);
						if (versioncode > appVersionCode) {
							String info = array.optJSONObject(0).optString("version_info");
							String name = array.optJSONObject(0).optString("version_name");
							String size = array.optJSONObject(0).optString("version_size");
							String url = array.optJSONObject(0).optString("url");// 更新的连接
							// Kept in a shared static so the link in the update dialog can open it
							// later.
							StringTools.APK_DOWNLOAD = array.optJSONObject(0).optString("siteweb");

							boolean force = array.optJSONObject(0).optBoolean("force");// 是否强制更新
							showUpDialog(name, info, size, url, force);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case 1:

					AndroidTools.showLongText(mContext, "网络连接失败：" + (String) msg.obj);

					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 显示更新Dialog
	 *
	 * @param version 最新版本名
	 * @param desc 更新内容
	 * @param size 更新大小
	 * @param url 下载地址
	 * @param force 是否强制更新
	 */
	private void showUpDialog(String version, String desc, String size, String url, final boolean force) {
		// Fills a full-screen dialog with version, size and change text, warns when not on Wi-Fi,
		// and wires a download button, an optional cancel button and a web link.
		View view = getLayoutInflater().inflate(R.layout.bmob_update_dialog, null);
		boolean isWifi = AndroidTools.isWifi(mContext);// 是否是wifi环境
		ImageView ivWifi = (ImageView) view.findViewById(R.id.bmob_update_wifi_indicator);
		TextView tvDesc = (TextView) view.findViewById(R.id.bmob_update_content);
		Button btOk = (Button) view.findViewById(R.id.bmob_update_id_ok);
		Button btCancel = (Button) view.findViewById(R.id.bmob_update_id_cancel);
		TextView tvSite = (TextView) view.findViewById(R.id.bmob_update_link);
		tvSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidTools.openSystemWeb(mContext, StringTools.APK_DOWNLOAD);

			}
		});
		// Off Wi-Fi the text gains a data-usage warning and the Wi-Fi indicator is shown; on Wi-Fi
		// the indicator is removed from layout.
		if (!isWifi) {
			tvDesc.setText("当前为非wifi环境,请确保流量是否足够更新 \n\n最新版本:" + version + "\n更新大小:" + size + " \n\n"
					+ "更新内容:\n" + desc);
			ivWifi.setVisibility(View.VISIBLE);
		} else {
			tvDesc.setText("最新版本:" + version + "\n更新大小:" + size + " \n\n"
					+ "更新内容:\n" + desc);
			ivWifi.setVisibility(View.GONE);
		}

		// This local builder shadows the field, so the exit-dialog check in dispatchKeyEvent does
		// not see it.
		final Dialog builder = new Dialog(mContext, R.style.Dialog_Fullscreen);
		builder.setContentView(view);

		// In forced mode the cancel button is hidden and Back cannot close the dialog, leaving
		// download as the only action.
		if (force) {// 强制更新
			btCancel.setVisibility(View.GONE);
			builder.setCancelable(false);// 强制更新屏蔽返回键
		}

		builder.show();

		btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts the download from the dialog's url; in forced mode the dialog stays open
				// afterwards.
				checkVer.download(mContext, v, url);
				if (!force) {
					builder.dismiss();
				}
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reachable only when not forced, since the button is hidden otherwise.
				builder.dismiss();
			}
		});

	}

}
