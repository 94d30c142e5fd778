/*
 * Runs the splash and consent screen, then signs the user back in before opening MainTabActivity.
 * onCreate asks the server for its clock in the background, sets up the views, and checks the
 * "first2" flag: when it is 0 the agreement dialog is shown, and otherwise start() waits and hands
 * off to init() through mHandler. init() reads the stored uid, sid and token and either skips
 * straight ahead or posts an encrypted login. Its reply fills StringTools' static user fields.
 * Every path, whether success, server rejection, parse error or network failure, ends by starting
 * MainTabActivity and finishing this screen.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private Context mContext;
	private String mPhone;
	private CheckBox mCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash2);
		SimpleDateFormat formatTime = new SimpleDateFormat("yyMMdd", Locale.CHINA);
		String curTime = formatTime.format(new Date());// 获取当前时间
		mContext = this;
		// The request is asynchronous, so StringTools.DELAY only changes once the reply arrives; a
		// login sent earlier uses whatever DELAY holds at that moment.
		serviceTime();
		initViews();
		
		// The flag stays 0 until one of the two acceptance paths stores 1 under "config"/"first2".
		if(AndroidTools.getSharedPreferencesInt(mContext, "config", "first2") ==0){
			DialogYfxy("https://www.appserver.example/zq/ys.html", "用户协议与隐私政策");
		}else{
			start();
		}
		
	}
	
	/**
	 * Shows the page at url in a full-screen, cancelable dialog with the given title. tv1
	 * (decline) ends the whole process, and tv2 (accept) records consent and moves on to
	 * MainTabActivity.
	 */
	public void DialogYfxy(final String url, String title){
		View yanzhengView = getLayoutInflater().inflate(R.layout.dialog_web, null);
		WebView webview = (WebView) yanzhengView.findViewById(R.id.webview);
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);//允许js脚本运行
		// 设置混合内容模式
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			// The second call replaces the first, so the mode that takes effect is compatibility
			// mode.
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) { //加载页面失败
				view.stopLoading();
				view.clearView();
				// The page is cleared and only a toast is shown; the dialog stays open, so the
				// user can still decline or accept.
				Toast.makeText(mContext , "连接错误，请确认是否已经连接网络", Toast.LENGTH_SHORT).show();
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel(); //证书错误时停止加载
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);//开始加载网页
				return false;
			}
		});
		TextView txt = (TextView) yanzhengView.findViewById(R.id.title);
		txt.setText(title);
		final Dialog dialog = new Dialog(mContext,R.style.Dialog_Fullscreen);
		dialog.setContentView(yanzhengView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
		
		//不同意
		TextView tv1 = (TextView) yanzhengView.findViewById(R.id.tv1);
		tv1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				MainActivity.this.finish();
				
				// Finishing the activity alone would leave the process alive; killing it makes
				// declining end the app entirely.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		//同意
		TextView tv2 = (TextView) yanzhengView.findViewById(R.id.tv2);
		tv2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(mContext, MainTabActivity.class);
				startActivity(intent);
				MainActivity.this.finish();
				// This still runs after finish(), because finish() only schedules the activity's
				// teardown and does not leave this method.
				AndroidTools.setSharedPreferencesInt(mContext, "config", "first2", 1);//设置第一次登录
			}
		});
	}

	/**
	 * Wires the inline agreement link and confirm button, which are shown only while the "first2"
	 * flag is 0.
	 */
	private void initViews() {
		mCheckBox = (CheckBox) findViewById(R.id.cb_xieyi);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.xieyi);
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, WebActivity.class);
				it.putExtra("url", "https://www.appserver.example/zq/ys.html");
				it.putExtra("title", "用户协议");
				startActivity(it);
			}
		});
		
		final Button btn  = (Button) findViewById(R.id.sure);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With the box unchecked the click only shows a hint; the flag stays 0 and no
				// screen change happens.
				if(!mCheckBox.isChecked()){
					AndroidTools.showLongText(mContext, "请先勾选同意用户协议!");
					return;
				}
				// The flag is stored before navigating, so on the next launch onCreate takes the
				// start() path instead of showing the agreement again.
				AndroidTools.setSharedPreferencesInt(mContext, "config", "first2", 1);
				Intent intent = new Intent(mContext, MainTabActivity.class);
				startActivity(intent);
				MainActivity.this.finish();
			}
		});
				
		//判断是否为第一次运行
		if(AndroidTools.getSharedPreferencesInt(mContext, "config", "first2") ==0){
			btn.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);
		}else{
			btn.setVisibility(View.GONE);
			rl.setVisibility(View.GONE);
		}		
	}
	
	
	/**
	 * The sleep runs on a worker thread so the splash stays responsive. Message 1 brings control
	 * back to the main thread, where mHandler calls init().
	 */
	private void start() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	private void init(){
		int uid = AndroidTools.getSharedPreferencesInt(mContext, "user", "uid");
	    String sid = AndroidTools.getSharedPreferences(mContext, "user", "sid");
	    String token = AndroidTools.getSharedPreferences(mContext, "user", "token");
	    // If any credential is missing, for example uid 0 or an empty token, no login request is
	    // made and the user goes straight to MainTabActivity.
	    if (uid <= 0 || sid.length() <= 0 || token.length() <=0) {
	    	startActivity(new Intent(mContext, MainTabActivity.class));
			finish();
	        return;
	    }
		int version = AndroidTools.getVersionCode(mContext);
		// The navigation for this path happens later, in mHandler, once the login call completes
		// or fails.
		startLogin(uid, sid, token, version);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);  //强制调this.getIntent()时  获取最新的 而不是已有的
	}
	
	/**
	 * Stores the clock offset in seconds as local minus server time. For example, local 1000 and
	 * server 990 give DELAY 10. A failure or a nonzero "back" leaves DELAY unchanged.
	 */
	private void serviceTime(){
		try {
			String url = "https://www.appserver.example/zq/servicetime.php";
			FormBody.Builder builder = new FormBody.Builder();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
					.url(url)
					.post(builder.build())
					.build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call arg0, IOException arg1) {}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						JSONArray array = new JSONArray(response.body().string());
						int backuid = array.optJSONObject(0).optInt("back");
						MyLog.showLog("error",""+backuid);
						if (backuid == 0) { 
							long currentTime = System.currentTimeMillis()/1000;
							long severTime = array.optJSONObject(0).optLong("time2");
							StringTools.DELAY = currentTime - severTime;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the credentials as an AES-encrypted JSON form field. "sign" is AndroidTools.setMd5 of
	 * the same JSON before encryption. OkHttp calls back on its own thread, so results are
	 * forwarded to mHandler: what 0 carries the body text and what 2 carries the error text.
	 */
	private void startLogin(int uid,String sid,String token,int version){	
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", uid);
			jsonObject.put("sid", sid);
			jsonObject.put("token", token);
			jsonObject.put("version", version);
			long currentTime = System.currentTimeMillis()/1000 ;
			// With DELAY 10 and a local time of 1000, this sends 990, which approximates the
			// server's clock.
			jsonObject.put("time", currentTime - StringTools.DELAY);     //增加时间减加本地时间与服务器时间差
			String json = jsonObject.toString();
			String url = "https://www.appserver.example/zq/a4_userinfo.php";
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("json", CryptAES.AES_Encrypt(json));
			builder.add("sign", AndroidTools.setMd5(json));
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
					.url(url)
					.post(builder.build())
					.build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call arg0, IOException e) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call arg0, Response response) throws IOException {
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


	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this activity, so
	 * handleMessage runs on the main thread and may start activities and touch fields.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("static-access")
		public void handleMessage(android.os.Message msg) {
			Intent intent;
			switch (msg.what) {
			case 0: 
				try {
					String json = (String) msg.obj;
					// The reply is expected as an array whose element 0 holds the status "back"
					// and whose element 1 holds the user record.
					JSONArray array = new JSONArray(json);
					int backuid = array.optJSONObject(0).optInt("back");
					// On any nonzero status the StringTools fields keep their previous values, but
					// navigation still happens below.
					if (backuid == 0) {                                 // 0 成功
						StringTools.TOKEN = array.optJSONObject(1).optString("token");
						StringTools.SID = array.optJSONObject(1).optString("sid");
						StringTools.User_ID = array.optJSONObject(1).optInt("uid");
						mPhone = array.optJSONObject(1).optString("username");
						StringTools.USER_PHONE = mPhone;
						StringTools.User_SCORE =  array.optJSONObject(1).optDouble("score");    //积分
						StringTools.User_OPENID =  array.optJSONObject(1).optString("openid");  //openid 
						StringTools.User_CHONGZHI  =  array.optJSONObject(1).optDouble("chongzhi");
						StringTools.User_VIP =  array.optJSONObject(1).optInt("vip");  //vip
						StringTools.User_STAR =  array.optJSONObject(1).optInt("star");
						StringTools.User_COUNT =  array.optJSONObject(1).optInt("count");
						StringTools.User_REWARD =  array.optJSONObject(1).optDouble("reward");
						StringTools.User_EXPANDID =  array.optJSONObject(1).optInt("expand");
						StringTools.User_NICKNAME =  array.optJSONObject(1).optString("nickname");//昵称
						StringTools.User_TOUXIANG =  array.optJSONObject(1).optString("touxiang");  //头像
						StringTools.User_NAME =  array.optJSONObject(1).optString("name");  //姓名
						StringTools.User_IDCARD =  array.optJSONObject(1).optString("idcard");  //身份证
						StringTools.User_SCORE2 =  array.optJSONObject(1).optDouble("money");    
						StringTools.User_TIKUAN =  array.optJSONObject(1).optDouble("tikuan");
						
					} 
					intent = new Intent(mContext, MainTabActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Intent intent2 = new Intent(mContext, MainTabActivity.class);
					startActivity(intent2);
					finish();
				}
				break;
			case 1:
				init();
				break;
			case 2:
				// The error text in msg.obj is not used; a network failure simply continues
				// without a signed-in session.
				Intent intent2 = new Intent(mContext, MainTabActivity.class);
				startActivity(intent2);
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
