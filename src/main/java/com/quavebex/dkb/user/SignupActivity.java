/*
 * Runs the sign-up screen: the click handlers check the phone, code, password and promo-code
 * fields, then sendSMS or startSignup posts an encrypted JSON form with OkHttp. Both requests
 * answer on a background thread by posting a Message to mHandler, which runs on the main thread,
 * closes the progress dialog and branches on msg.what: 0 for the sign-up reply, 1 for a network
 * failure from either request, 2 for the SMS reply. On a successful sign-up the user fields are
 * copied into StringTools statics, the phone is saved to preferences and the screen closes. mCheck
 * blocks a second SMS request while one is pending.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.util.TimeCountUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupActivity extends Activity {
	private Context mContext;
	private ImageView mBack;
	private TextView mXieyi;

	private EditText mPhone;//手机号

	private EditText mCode;//验证码
	private EditText mPassword;
	private EditText mPassword2;
	private EditText mTg;
	
	private Button mSendCode;
	
	private TextView mTextViewCode;
	private Button mSignup;
	private CheckBox mCheckBox;
	
	private ProgressDialog mDialog;
	
	/**
	 * True from the send-code click until that request's callback fires; while true, further
	 * send-code clicks only show a toast.
	 */
	private boolean mCheck = false;

	/**
	 * Channel value read from the manifest meta-data in onCreate and sent as "source" in the
	 * sign-up JSON.
	 */
	private String mSource;

	//注册
	private String mPasswordString;

	/**
	 * Set by startSignup just before the request, so the handler can store the phone that was
	 * actually submitted once the reply arrives.
	 */
	private String mPhoneString;
	
	/**
	 * Receives the results of both network calls on the main thread, because the OkHttp callbacks
	 * run off the UI thread and cannot touch views or show toasts there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed for every message type, so the dialog from the sign-up click never stays
			// open, whichever way the request ends.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			switch (msg.what) {
			case 0:
				try {
					String result = (String) msg.obj;
					JSONArray array = new JSONArray(result);
					
					// The reply is a JSON array: element 0 holds "back" and "msg", and element 1
					// holds the account fields. A "back" of 0 means success; any other value shows
					// element 0's "msg".
					int back = array.optJSONObject(0).optInt("back");
					String msgInfo;
					if (0 == back) {
						
						// Each account field is copied into a StringTools static. The opt* getters
						// fall back to empty, 0 or NaN when a key is missing.
						StringTools.TOKEN = array.optJSONObject(1).optString("token");
						StringTools.SID = array.optJSONObject(1).optString("sid");
						StringTools.User_ID = array.optJSONObject(1).optInt("id");
						StringTools.USER_PHONE = mPhoneString;
						StringTools.User_SCORE = array.optJSONObject(1).optDouble("score");
						StringTools.User_COUNT = array.optJSONObject(1).optInt("count");
						StringTools.User_REWARD = array.optJSONObject(1).optDouble("reward");
						StringTools.User_CHONGZHI = array.optJSONObject(1).optDouble("chongzhi");
						StringTools.User_OPENID = array.optJSONObject(1).optString("openid");
						StringTools.User_EXPANDID = array.optJSONObject(1).optInt("expand");
						StringTools.User_VIP = array.optJSONObject(1).optInt("vip");
						StringTools.User_STAR = array.optJSONObject(1).optInt("star");
						StringTools.User_SCORE2 = array.optJSONObject(1).optDouble("money");
						
						StringTools.User_NICKNAME = array.optJSONObject(1).optString("nickname");
						StringTools.User_TOUXIANG = array.optJSONObject(1).optString("touxiang");
						StringTools.User_TIKUAN= array.optJSONObject(1).optDouble("tikuan");
						StringTools.User_NAME= array.optJSONObject(1).optString("name");
						StringTools.User_IDCARD= array.optJSONObject(1).optString("idcard");
						
						// The phone is saved under preferences file "user", key "phone", and then
						// finish() returns to the previous screen.
						AndroidTools.setSharedPreferences(mContext, "user", "phone", mPhoneString);
						AndroidTools.showLongText(mContext,"注册成功！");
						finish();
					} else {
						msgInfo = array.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, msgInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			// A network failure from sendSMS or startSignup ends up here, with the IOException
			// text as msg.obj.
			case 1:
				String errorInfo = (String) msg.obj;
				AndroidTools.showLongText(mContext, "网络连接失败：" + errorInfo);
				break;
			case 2:
				try {
					String result = (String) msg.obj;
					
					// A reply containing "OK" counts as sent and starts a 60-second countdown with
					// 1-second ticks on mSendCode. Any other reply is parsed as the same back/msg
					// array. A non-zero back shows its message, and a back of 0 without "OK" shows
					// nothing.
					if(result.contains("OK")){
						new TimeCountUtil(SignupActivity.this, 1000L * 60, 1000L, mSendCode).start();
						AndroidTools.showLongText(mContext, "验证码发送成功，请查收");
					}else{
						JSONArray array = new JSONArray(result);
						int back = array.optJSONObject(0).optInt("back");
						String msgInfo;
						if (0 != back) {
							msgInfo = array.optJSONObject(0).optString("msg");
							AndroidTools.showLongText(mContext, msgInfo);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "验证码发送失败,请稍后重试");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		mContext = this;
		// Read once at creation and used later by startSignup.
		mSource = AndroidTools.getMetaData(this,"UMENG_CHANNEL");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("登录");

		initViews();
		init();

	}

	private void initViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mXieyi = (TextView) findViewById(R.id.tv_xieyi);
		mXieyi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//用户协议
				Intent intent = new Intent(mContext, WebActivity.class);
				String myurl = "http://mp.weixin.qq.com/s?__biz=MzU1NzgxOTUyOA==&mid=100000009&idx=1&sn=0a1abbb1545c6564db19546982f29b46&chksm=7c2eb2ee4b593bf80fcb7a01128550bb21c2aa59748da2f493a3b8b5dde772c6e30d6a7a84b1#rd";
				intent.putExtra("url", myurl);
				startActivity(intent);
			}
		});

		mPhone = (EditText) findViewById(R.id.phone);
		mCode = (EditText) findViewById(R.id.code);
		mTg = (EditText) findViewById(R.id.tg);
		mCheckBox = (CheckBox) findViewById(R.id.cb_xieyi);
		mPassword = (EditText) findViewById(R.id.pass);
		mPassword2 = (EditText) findViewById(R.id.pass2);
		mSendCode = (Button) findViewById(R.id.send_code);
		mTextViewCode = (TextView) findViewById(R.id.tv_code);
		mTextViewCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the support chat through an ACTION_VIEW intent whose account number comes
				// from R.string.qq. It does this only when AndroidTools reports the client app
				// installed, and otherwise shows a prompt.
				if (AndroidTools.isQQClientAvailable(mContext)) {
					final String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + getString(R.string.qq) + "&version=1&src_type=web&web_src=oicqzone.com";
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(qqUrl));
					startActivity(intent);
				} else {
					AndroidTools.showLongText(mContext, "请先安装QQ客户端");
				}
			}
		});
		mSendCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCheck == true){
					AndroidTools.showShortText(mContext, "喝口茶，休息下再点击");
					return;
				}
				String phone = mPhone.getText().toString().trim();
				// Only the trimmed length is checked here. mCheck is set before sendSMS, and the
				// request callbacks clear it again.
				if (11 == phone.length()) {
					mCheck = true;
					sendSMS(phone);
				} else {
					AndroidTools.showLongText(mContext, "请输入11位手机号码！");
				}
			}
		});

		mSignup = (Button) findViewById(R.id.signup);
		mSignup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in a fixed order: agreement box, 11-character phone, 4- or
				// 6-character code, the derived check code, then the passwords, the password
				// pattern and the promo code. The first failure shows a toast and stops.
				if (!mCheckBox.isChecked()) {
					AndroidTools.showLongText(mContext, "请先勾选同意用户协议,不同意用户协议无法注册");
					return;
				}

				String phone = mPhone.getText().toString().trim();
				if (11 != phone.length()) {
					AndroidTools.showLongText(mContext, "请输入11位手机号码！");
					return;
				}

				String code = mCode.getText().toString().trim();
				int codeLength = code.length();

				//验证码
				if(4 == codeLength || 6 == codeLength){
				}else{
					AndroidTools.showLongText(mContext, "请输入验证码！");
					return;
				}

				// Each of the 11 phone characters is parsed as a single digit, to build the local
				// check code below.
				int aa = Integer.parseInt(phone.substring(0, 1));
				int bb = Integer.parseInt(phone.substring(1, 2));
				int cc = Integer.parseInt(phone.substring(2, 3));
				int dd = Integer.parseInt(phone.substring(3, 4));
				int ee = Integer.parseInt(phone.substring(4, 5));
				int ff = Integer.parseInt(phone.substring(5, 6));
				int gg = Integer.parseInt(phone.substring(6, 7));
				int hh = Integer.parseInt(phone.substring(7, 8));
				int ii = Integer.parseInt(phone.substring(8, 9));
				int jj = Integer.parseInt(phone.substring(9, 10));
				int kk = Integer.parseInt(phone.substring(10, 11));

				//加法合成
				int ll = aa+bb+cc+dd+ee+ff+gg+hh+ii+jj+kk;
				String llString = ""+ll;
				String llString2 = llString.substring(llString.length() - 1, llString.length());
				if(llString2.equals("0")){
					llString2 = "1";
				}
				// 校验码由各位数字拼接而成
				String checkCode = llString2+jj+cc+ff+bb+hh;

				String password = mPassword.getText().toString().trim();
				// Both fields must be 6 to 20 characters after trimming, and they must be equal.
				if (6 > password.length() || 20 < password.length()) {
					AndroidTools.showLongText(mContext, "请输入6-20位密码！");
					return;
				}
				String password2 = mPassword2.getText().toString().trim();
				if (6 > password2.length() || 20 < password2.length()) {
					AndroidTools.showLongText(mContext, "请确认密码二次输入6-20位密码！");
					return;
				}
				if(!password.equals(password2)){
					AndroidTools.showLongText(mContext, "请确认俩次密码是否输入一致！");
					return;
				}
				
				// Only letters, digits, underscore and the two CJK ideograph ranges pass. The
				// {1,20} bound never rejects anything here, because the length was already limited
				// to 6–20.
				Pattern p = Pattern.compile("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{1,20}$");
				Matcher m = p.matcher(password);
				boolean b = m.matches();
				if(!b){
					AndroidTools.showShortText(mContext, "密码不可以有特殊符号!");
					return ;
				}

				// The promo code defaults to "0" when fewer than 5 characters are entered.
				// Otherwise 10000 is subtracted from the number, so "10025" is sent as "25". Input
				// that is not a number stops the submission with a toast.
				String tg = "0";
				String tg2 = mTg.getText().toString().trim();
				if(5 <= tg2.length()){
					try {
						int tgCode = Integer.parseInt(mTg.getText().toString().trim())-10000;
						tg = ""+tgCode;
					} catch (NumberFormatException e) {
						AndroidTools.showLongText(mContext, "请输入正确的推广码！");
						return;
					}
				}

				// Shown before the request, and closed by mHandler when any reply or failure
				// arrives. Because it is cancelable, the user can dismiss it while the request is
				// still running.
				mDialog = ProgressDialog.show(mContext, null, "正在提交服务器，请稍后..");
				mDialog.setCancelable(true);
				
				//当验证码和发送的code一致时
				if(code.equals(checkCode)){
					startSignup(phone, password, AndroidTools.getVersionCode(mContext),tg,1,code);
				}else{
					startSignup(phone, password, AndroidTools.getVersionCode(mContext),tg,0,code);
				}
			}
		});

	}

	private void init() {}

	/**
	 * Posts a form with two fields. "json" holds the AES-encrypted JSON of phone, type 0 and the
	 * Unix time in seconds. "sign" holds AndroidTools.setMd5 of the unencrypted JSON. Setup
	 * exceptions are only printed, so in that case mCheck stays true and no message reaches the
	 * handler.
	 */
	public void sendSMS(String phoneString) {

		try {
			OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();

			RequestBody body;
			FormBody.Builder builder = new FormBody.Builder();

			JSONObject object = new JSONObject();
			object.put("phone", phoneString);
			object.put("type", 0);
			object.put("time", System.currentTimeMillis() / 1000);

			String tempjson = object.toString();
			builder.add("json", CryptAES.AES_Encrypt(tempjson));
			builder.add("sign", AndroidTools.setMd5(tempjson));
			body = builder.build();

			Request request = new Request.Builder().url("https://www.api-host.example/zq/a4_sendsms.php").post(body).build();
			Call call = client.newCall(request);
			// 请求加入调度
			call.enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// Cleared in both callbacks, before the message is posted, so the user can try
					// again after a failure as well as after a reply.
					mCheck =false;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					mCheck =false;
					Message msg = new Message();
					msg.what = 2;
					// The body is read in full on the callback thread, and the handler gets plain
					// text (message type 2).
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same encrypted json/sign form as sendSMS, with the account fields plus type, code
	 * and source. The time is shifted by StringTools.DELAY. The reply reaches the handler as
	 * message type 0, and failures arrive as type 1.
	 */
	private void startSignup(String phone, String password, int version, String tgg, int type, String code) {
		try {
			OkHttpClient client = AndroidTools.getUnsafeOkHttpClient();
			RequestBody body;
			FormBody.Builder builder = new FormBody.Builder();

			JSONObject object = new JSONObject();
			object.put("phone", phone);
			object.put("password", password);
			object.put("version", version);
			object.put("tg", tgg);
			object.put("type", type);
			object.put("code", code);
			object.put("source", mSource);
			object.put("time", System.currentTimeMillis() / 1000-StringTools.DELAY);
			String tempjson = object.toString();
			builder.add("json", CryptAES.AES_Encrypt(tempjson));
			builder.add("sign", AndroidTools.setMd5(tempjson));
			// The password and phone are stored in fields before the call is queued, so they are
			// already set when the handler reads mPhoneString.
			mPasswordString = password;
			mPhoneString = phone;
			body = builder.build();
			Request request = new Request.Builder().url("https://www.api-host.example/zq/signup.php").post(body).build();
			Call call = client.newCall(request);
			// 请求加入调度
			call.enqueue(new okhttp3.Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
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
}
