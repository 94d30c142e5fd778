/*
 * Binds a phone number to an account identified by the openid and unionid passed in the launching
 * intent. The user asks for an SMS code through sendSMS, then submits phone, code and an optional
 * promo code, and weixinLogin sends these with the intent's profile values. Each request builds a
 * JSON object and posts it AES-encrypted alongside a sign field. Its OkHttp callback hands the
 * body or error text to mHandler under a what code, so results are handled on the thread that
 * created the Handler. A successful login fills the static fields of StringTools and closes both
 * this screen and LoginActivity.instance.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.util.TimeCountUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login2Activity extends Activity {

	private Context mContext;

	private EditText mTg;
	
	private EditText mPhone;
	private EditText mCode;
	private Button mSendCode;
	private Button mSignup;
	private TextView mTextViewCode;
	
	private ProgressDialog mDialog;
	
	/**
	 * True from the moment a send-code request starts until its callback runs, so repeated taps in
	 * the meantime only show a hint.
	 */
	private boolean mCheck = false;
	/**
	 * Set only when the bind response in case 0 of mHandler succeeds; onDestory reads it to decide
	 * whether to clear StringTools.User_ID.
	 */
	private boolean isPhone = false;
	
	private ImageView mBack;
	
	/**
	 * Phone saved by bindPhone before its request; it is copied to StringTools.USER_PHONE when the
	 * bind succeeds.
	 */
	private String mPhoneString;
	
	/**
	 * Profile values read from the launching intent's extras. They are sent with the login request
	 * and passed on unchanged if the screen restarts itself on back code 11001.
	 */
	private String headimage;
	private String openid;
	private String unionid;
	private String nickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);

		mContext=this;

		((TextView)findViewById(R.id.title)).setText("绑定手机号");
		// getExtras() must be non-null here, so the starting intent has to carry extras. A missing
		// key gives null, and JSONObject.put then leaves that key out of the request.
		headimage = getIntent().getExtras().getString("headimage");
		openid = getIntent().getExtras().getString("openid");
		unionid = getIntent().getExtras().getString("unionid");
		nickname = getIntent().getExtras().getString("nickname");

		initViews();
		init();
	}

	/**
	 * Receives what codes 0 (bind result), 1 (network failure text), 2 (send-code result) and 3
	 * (login result) from the OkHttp callbacks. The progress dialog is dismissed first, whatever
	 * the code.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			switch (msg.what) {
			case 0:// 绑定手机号
				try {
					String result = (String) msg.obj;
					JSONArray jsonArray = new JSONArray(result);
					
					// Responses are JSON arrays whose first element holds back, the status where 0
					// means success, and msg, the text shown when back is anything else.
					int flag = jsonArray.optJSONObject(0).optInt("back");
					if (0 == flag) {
						StringTools.USER_PHONE = mPhoneString;
						isPhone = true;
						AndroidTools.showLongText(mContext, "绑定成功");
						try {
							// LoginActivity.instance may not be set; the empty catch lets this
							// screen finish anyway.
							LoginActivity.instance.finish();
						} catch (Exception e) {
						}
						finish();
					} else {
						String info1 = jsonArray.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, info1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 1:// 网络请求失败
				AndroidTools.showLongText(mContext, "网络连接失败：" + (String) msg.obj);
				break;
			case 2:// 发送短信验证码
				try {
					String result = (String) msg.obj;
					// A body containing OK counts as sent, and a 60000 ms countdown with 1000 ms
					// ticks is bound to mSendCode. Any other body is parsed as the usual array,
					// and msg is shown only for a non-zero back.
					if (result.contains("OK")) {
						TimeCountUtil timer = new TimeCountUtil(Login2Activity.this, 60000, 1000, mSendCode);
						timer.start();
						AndroidTools.showLongText(mContext, "验证码发送成功，请查收");
					} else {
						JSONArray jsonArray = new JSONArray(result);
						int flag = jsonArray.optJSONObject(0).optInt("back");
						if (0 != flag) {
							String info1 = jsonArray.optJSONObject(0).optString("msg");
							AndroidTools.showLongText(mContext, info1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "验证码发送失败,请稍后重试");
				}
				break;
			case 3:// 微信登录
				try {
					String result = (String) msg.obj;
					JSONArray jsonArray = new JSONArray(result);
					
					int flag = jsonArray.optJSONObject(0).optInt("back");
					if (0 == flag) {
						// On success the second array element carries the session and account
						// values, which are stored in StringTools for use elsewhere in the app.
						StringTools.TOKEN = jsonArray.optJSONObject(1).optString("token");
						StringTools.SID = jsonArray.optJSONObject(1).optString("sid");
						StringTools.User_ID = jsonArray.optJSONObject(1).optInt("id");
						StringTools.User_OPENID = jsonArray.optJSONObject(1).optString("openid");
						StringTools.User_SCORE = jsonArray.optJSONObject(1).optDouble("score");
						StringTools.User_SCORE2 = jsonArray.optJSONObject(1).optDouble("money");
						StringTools.User_COUNT = jsonArray.optJSONObject(1).optInt("count");
						//奖励次数
						StringTools.User_REWARD = jsonArray.optJSONObject(1).optInt("reward");
						
						StringTools.User_CHONGZHI = jsonArray.optJSONObject(1).optDouble("chongzhi");
						StringTools.User_TIKUAN = jsonArray.optJSONObject(1).optDouble("tikuan");
						
						StringTools.User_VIP = jsonArray.optJSONObject(1).optInt("vip");
						StringTools.User_STAR = jsonArray.optJSONObject(1).optInt("star");
						StringTools.User_EXPANDID = jsonArray.optJSONObject(1).optInt("expand");
						StringTools.User_NICKNAME = jsonArray.optJSONObject(1).optString("nickname");
						StringTools.User_TOUXIANG = jsonArray.optJSONObject(1).optString("touxiang");
						
						String phone = jsonArray.optJSONObject(1).optString("username");
						StringTools.User_NAME = jsonArray.optJSONObject(1).optString("name");
						StringTools.User_IDCARD = jsonArray.optJSONObject(1).optString("idcard");
						

						// The stored phone comes from the server's username field, not from the
						// typed number.
						StringTools.USER_PHONE = phone;
						AndroidTools.showLongText(mContext, "登录成功");
						try {
							LoginActivity.instance.finish();
						} catch (Exception e) {
						}
						
						finish();
					} else if (11001 == flag) {
						AndroidTools.showLongText(mContext, "您尚未绑定手机号,请绑定手机号");
						Intent intent = new Intent(mContext, Login2Activity.class);
						intent.putExtra("openid", openid);
						intent.putExtra("unionid", unionid);
						intent.putExtra("nickname", nickname);
						intent.putExtra("headimage", headimage);
						startActivity(intent);
						finish();
					} else {
						String info = jsonArray.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, info  );
					}
				} catch (Exception e) {
					// A body that isn't a JSON array with the expected elements closes the screen
					// without a message.
					e.printStackTrace();
					finish();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void weixinLogin(String phone, String code, String uid) {
		try {
			FormBody.Builder mFormBody = new FormBody.Builder();
			JSONObject object = new JSONObject();
			// The source field is the UMENG_CHANNEL meta-data value read from the app.
			object.put("version", AndroidTools.getVersionCode(mContext));
			
			object.put("source", AndroidTools.getMetaData(mContext, "UMENG_CHANNEL"));
			
			object.put("openid", openid);
			object.put("unionid", unionid);
			object.put("nickname", nickname);
			object.put("phone", phone);
			object.put("code", code);
			object.put("tg", uid);
			object.put("headimgurl", headimage);
			// The time is in seconds, shifted back by StringTools.DELAY.
			long time = System.currentTimeMillis() / 1000 - StringTools.DELAY;
			object.put("time", time);

			
			String json = object.toString();
			// The sign is derived from the same plaintext json that is encrypted, so both fields
			// must be built from one string.
			mFormBody.add("json", CryptAES.AES_Encrypt(json));
			mFormBody.add("sign", AndroidTools.setMd5(json));
			
			OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
			Request mRequest = new Request.Builder().url("https://www.app.example/zq/loginwx3.php").post(mFormBody.build()).build();
			Call mCall = mOkHttpClient.newCall(mRequest);
			// enqueue runs the call off the main thread, so its callbacks only build a Message and
			// leave all UI work to mHandler.
			mCall.enqueue(new Callback() {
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
					msg.what = 3;
					// string() reads the whole body, which is then handed over as the message
					// object.
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			// A failure while building the request is only logged, and no message reaches
			// mHandler.
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mTg = (EditText) findViewById(R.id.tg);
		mPhone = (EditText) findViewById(R.id.phone);
		mCode = (EditText) findViewById(R.id.code);
		mSendCode = (Button) findViewById(R.id.send_code);
		mTextViewCode = (TextView) findViewById(R.id.tv_code);
		mTextViewCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When isQQClientAvailable reports the client, this opens a chat through a mqqwpa
				// URI with the number from R.string.qq; otherwise it only shows a hint.
				if (AndroidTools.isQQClientAvailable(mContext)) {
					String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + getString(R.string.qq) + "&version=1&src_type=web&web_src=oicqzone.com";
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					AndroidTools.showLongText(mContext, "请先安装QQ客户端");
				}
			}
		});
		
		mSendCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCheck) {
					AndroidTools.showShortText(mContext, "喝口茶，休息下再点击");
				} else {
					String iphone = mPhone.getText().toString().trim();
					// Only the length is checked, so any 11 characters left after trimming are
					// sent.
					if (11 == iphone.length()) {
						mCheck = true;
						sendSMS(iphone);
					} else {
						AndroidTools.showLongText(mContext, "请输入11位手机号码！");
					}
				}
			}
		});
		
		mSignup = (Button) findViewById(R.id.bt_login);
		mSignup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mPhone.getText().toString().trim();
				if (11 == phone.length()) {
					String code = mCode.getText().toString().trim();
					// Codes of exactly 4 or 6 characters are accepted.
					if (4 == code.length() || 6 == code.length()) {
						int[] id1 = new int[11];
						id1[0] = Integer.parseInt(phone.substring(0, 1));
						id1[1] = Integer.parseInt(phone.substring(1, 2));
						id1[2] = Integer.parseInt(phone.substring(2, 3));
						id1[3] = Integer.parseInt(phone.substring(3, 4));
						id1[4] = Integer.parseInt(phone.substring(4, 5));
						id1[5] = Integer.parseInt(phone.substring(5, 6));
						id1[6] = Integer.parseInt(phone.substring(6, 7));
						id1[7] = Integer.parseInt(phone.substring(7, 8));
						id1[8] = Integer.parseInt(phone.substring(8, 9));
						id1[9] = Integer.parseInt(phone.substring(9, 10));
						id1[10] = Integer.parseInt(phone.substring(10, 11));
						
						String sum1 = id1[0] + id1[1] + id1[2] + id1[3] + id1[4] + id1[5] + id1[6] + id1[7] + id1[8] + id1[9] + id1[10] + "";
						// 取后一位数
						String last1 = sum1.substring(sum1.length() - 1, sum1.length());
						if (last1.equals("0")) {
							last1="1";
						}
						String id2 = last1 + id1[9] + id1[2] + id1[5] + id1[1] + id1[7];
						// 推广码减去10000，不足5位则为0
						String tg = "0";
						// A promo code of five or more characters is sent minus 10000, so 10025
						// becomes 25 and 12345 becomes 2345, while shorter input sends 0. Text
						// that doesn't parse as an int, including values beyond its range, stops
						// the submit before the dialog appears.
						if (mTg.getText().toString().trim().length() >= 5) {
							try {
								int tui2 = Integer.parseInt(mTg.getText().toString().trim()) - 10000;
								tg = tui2 + "";
							} catch (NumberFormatException e) {
								AndroidTools.showLongText(mContext, "请输入正确的推广码！");
								return;
							}
						}
							
						// The dialog is cancelable so the user can close it; mHandler dismisses it
						// when any response or failure arrives.
						mDialog = ProgressDialog.show(mContext, null, "正在提交服务器，请稍后..");
						mDialog.setCancelable(true);
						weixinLogin(phone, code, tg);
						
						
					} else {
						AndroidTools.showLongText(mContext, "请输入验证码！");
					}
				} else {
					AndroidTools.showLongText(mContext, "请输入11位手机号码！");
				}
			}
		});
	}

	/**
	 * 发送注册短信
	 * 
	 * @param phone
	 */
	public void sendSMS(String phone) {
		try {
			FormBody.Builder mFormBody = new FormBody.Builder();
			JSONObject object = new JSONObject();
			object.put("phone", phone);
			object.put("type", 0);
			// The send-code request carries the phone, type 0 and the current time in seconds.
			long time = System.currentTimeMillis() / 1000;
			object.put("time", time);

			String json = object.toString();
			mFormBody.add("json", CryptAES.AES_Encrypt(json));
			mFormBody.add("sign", AndroidTools.setMd5(json));
			OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
			Request mRequest = new Request.Builder().url("https://www.app.example/zq/a4_sendsms.php").post(mFormBody.build()).build();
			Call mCall = mOkHttpClient.newCall(mRequest);
			mCall.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// mCheck is cleared on either outcome before the message is posted, so the
					// button works again once the request has ended.
					mCheck = false;
					Message msg = new Message();
					msg.what = 1;
					msg.obj = e.toString();
					mHandler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					mCheck = false;
					Message msg = new Message();
					msg.what = 2;
					msg.obj = response.body().string();
					mHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 绑定手机号
	 * 
	 * @param phone
	 * @param code
	 */
	private void bindPhone(String phone, String code) {
		try {
			FormBody.Builder mFormBody = new FormBody.Builder();
			JSONObject object = new JSONObject();
			// Identifies the session through the StringTools values that a successful login
			// stores.
			object.put("uid", StringTools.User_ID);
			object.put("token", StringTools.TOKEN);
			object.put("sid", StringTools.SID);
			object.put("phone", phone);
			object.put("code", code);
			
			long time = System.currentTimeMillis() / 1000 - StringTools.DELAY;
			object.put("time", time);

			String json = object.toString();
			mFormBody.add("json", CryptAES.AES_Encrypt(json));
			mFormBody.add("sign", AndroidTools.setMd5(json));
			// Saved before enqueueing so that case 0 of mHandler can read it when the response
			// arrives.
			mPhoneString = phone;
			OkHttpClient mOkHttpClient = AndroidTools.getUnsafeOkHttpClient();
			Request mRequest = new Request.Builder().url("https://www.app.example/zq/phone_up.php").post(mFormBody.build()).build();
			Call mCall = mOkHttpClient.newCall(mRequest);
			mCall.enqueue(new Callback() {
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

	private void init() {
	}

	public void onDestory() {
		super.onDestroy();
		// StringTools.User_ID is cleared unless a bind succeeded on this screen.
		if (!isPhone) {
			StringTools.User_ID = 0;
		}
	}
}
