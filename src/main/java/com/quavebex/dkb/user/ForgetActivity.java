/*
 * Runs a password-reset screen: the user requests an SMS code for an 11-digit phone number, then
 * submits the code and the new password twice. sendSMS and resetPassword each post AES-encrypted
 * JSON with an MD5 sign through OkHttp. Their callbacks pass the raw response body to mHandler as
 * message 2 for SMS, 0 for reset and 1 for network failure. mCheck blocks a second code request
 * while one is in flight. resetPassword saves the phone number so the handler can store it in
 * preferences when the reset succeeds.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.permission.PermissionManager;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.util.TimeCountUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetActivity extends Activity {
	
	private Context mContext;
	private ImageView mBack;
	/**
	 * Set before sendSMS runs and cleared in both of its callbacks, so a second tap during a
	 * request only gets a toast.
	 */
	private boolean mCheck=false;
	PermissionManager helper;
	private EditText mPhone, mCode, mPassword, mPassword2;
	private Button mSendCode, mSignup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		mContext=this;
		
		TextView tv=(TextView)findViewById(R.id.title);	
		tv.setText("找回密码");
		 
		initViews();	
		init();
	}
	
	private void init() {
		
	}
	
	private void initViews() {
		
		mBack=(ImageView)findViewById(R.id.back);	
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mPhone=(EditText)findViewById(R.id.phone);
		mCode=(EditText)findViewById(R.id.code);
		mPassword=(EditText)findViewById(R.id.pass);
		mPassword2=(EditText)findViewById(R.id.pass2);
		
		mSendCode=(Button)findViewById(R.id.send_code);
		mSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mCheck) {
					AndroidTools.showShortText(mContext, "喝口茶，休息下再点击");
					return;
				}
				String str=mPhone.getText().toString().trim();	
				// Only the trimmed length is checked here; the characters themselves are not.
				if(11==str.length()) {
					mCheck=true;
					sendSMS(str);			
				} else
					AndroidTools.showLongText(mContext, "请输入11位手机号码！");		
			}
		});
		
		// 提交重置密码
		mSignup = (Button) findViewById(R.id.signup);
		mSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String phone = mPhone.getText().toString().trim();
				if(11 != phone.length()) {
					AndroidTools.showLongText(mContext, "请输入11位手机号码！");
					return;
				}
				String code = mCode.getText().toString().trim();
				// Accepts a code of exactly 4 or 6 characters.
				if(4 != code.length() && 6 != code.length()) {
					AndroidTools.showLongText(mContext, "请输入验证码！");
					return;
				}
				String password = mPassword.getText().toString().trim();
				if(6 > password.length() || 20 < password.length()) {
					AndroidTools.showLongText(mContext, "请输入6-20位密码！");
					return;
				}
				String password2 = mPassword2.getText().toString().trim();
				// Both entries must be 6 to 20 characters before they are compared.
				if(6 > password2.length() || 20 < password2.length()) {
					AndroidTools.showLongText(mContext, "请确认密码二次输入6-20位密码！");
					return;
				}	
				// 是否相同
				if(!password.equals(password2)) {
					AndroidTools.showLongText(mContext, "请确认俩次密码是否输入一致！");
					return;
				} 
				// 是否合法：只允许汉字、字母、数字和下划线
				String regEx = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{1,20}$";
				// \w in Java matches ASCII letters, digits and underscore. The length checks above
				// already keep the password between 6 and 20 characters.
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(password);
				if(!m.matches()) {
					AndroidTools.showShortText(mContext, "密码不可以有特殊符号!");
					return;
				}
				// 手机号各位数字之和的末位（为 0 时取 1）
				int n1=(Integer.parseInt(phone.substring(0,1)));
				int n2=(Integer.parseInt(phone.substring(1,2)));
				int n3=(Integer.parseInt(phone.substring(2,3)));
				int n4=(Integer.parseInt(phone.substring(3,4)));
				int n5=(Integer.parseInt(phone.substring(4,5)));
				int n6=(Integer.parseInt(phone.substring(5,6)));
				int n7=(Integer.parseInt(phone.substring(6,7)));
				int n8=(Integer.parseInt(phone.substring(7,8)));
				int n9=(Integer.parseInt(phone.substring(8,9)));
				int n10=(Integer.parseInt(phone.substring(9,10)));
				int n11=(Integer.parseInt(phone.substring(10,11)));
				int sum=n1+n2+n3+n4+n5+n6+n7+n8+n9+n10+n11;
				
				String strq=""+sum;
				
				strq=strq.substring(strq.length()-1, strq.length());  
				if(strq.equals("0")) {
					strq="1";
				}
				// 进度框
				mDialog = ProgressDialog.show(mContext, null,"正在提交服务器，请稍后..");
				mDialog.setCancelable(true);
				// 重置密码
				if(code.equals(strq)) {
					resetPassword(phone, password, AndroidTools.getVersionCode(mContext), 1, code);
				} else {
					resetPassword(phone, password, AndroidTools.getVersionCode(mContext), 1, code);
				}
			}
		});
	}
	
	// 发送短信验证码
	public void sendSMS(String phone) {
		try {		
			OkHttpClient client = new OkHttpClient();		    
			FormBody.Builder formBody = new FormBody.Builder();
		    
		    // 信息
	        JSONObject json = new JSONObject();
	        json.put("phone", phone);
	        json.put("type", 1);
	        // Sent as plain Unix seconds, whereas resetPassword subtracts StringTools.DELAY.
	        json.put("time", System.currentTimeMillis() / 1000);
			String str = json.toString();
	    	// 信息加密
			String aes_str = CryptAES.AES_Encrypt(str);
			// md5
			String md5 = AndroidTools.setMd5(str);
			formBody.add("json", aes_str);
			formBody.add("sign", md5);
			
			Request request = new Request.Builder()
			        .url("https://www.server.example/zq/a4_sendsms.php")
			        .post(formBody.build())
			        .build();
			Call call = client.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// Runs on the OkHttp thread and re-enables the send-code button's click path
					// whether the request fails or succeeds.
					mCheck=false;
					Message msg=new Message();
			    	msg.what=1;
			    	msg.obj=e.toString();
			    	mHandler.sendMessage(msg);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					mCheck=false;
					Message msg=new Message();
			    	msg.what=2;
			    	// The body is passed through unparsed; message 2 in mHandler decides success
			    	// or failure.
			    	msg.obj=response.body().string();
			    	mHandler.sendMessage(msg);
				}
		    });	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ProgressDialog mDialog;
	private String mPhoneString, mPasswordString;
	// 重置密码
	private void resetPassword(String phone, String password, int version, int type, String code) {
		try {
			OkHttpClient client = new OkHttpClient();		    
			FormBody.Builder formBody = new FormBody.Builder();
		    // 信息
	        JSONObject json = new JSONObject();
	        json.put("phone", phone);
	        json.put("password", password);
	        json.put("type", type);
	        json.put("code", code);
			json.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
			String str = json.toString();
	    	// 信息加密
			String aes_str = CryptAES.AES_Encrypt(str);
			// md5
			String md5 = AndroidTools.setMd5(str);
			formBody.add("json", aes_str);
			formBody.add("sign", md5);
			// Saved before enqueue so they are set before any callback can deliver message 0.
			mPasswordString = password;
			mPhoneString = phone;
			Request request = new Request.Builder()
			        .url("https://www.server.example/zq/forget.php")
			        .post(formBody.build())
			        .build();
			Call call = client.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Message msg=new Message();
			    	msg.what=1;
			    	msg.obj=e.toString();
			    	mHandler.sendMessage(msg);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException{
					Message msg=new Message();
			    	msg.what=0;
			    	msg.obj=response.body().string();
			    	mHandler.sendMessage(msg);
				}
		    });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    // Runs for every message, including SMS results, so any open progress dialog is closed
		    // first.
		    if (mDialog != null && mDialog.isShowing()) { 
		      mDialog.dismiss(); 
		    } 
			switch (msg.what) {
			case 0:					
				try {
					String str = (String) msg.obj;
					JSONArray jsonArray=new JSONArray(str);	
					// Expects a JSON array whose first object carries back, where 0 means success.
					// On success the phone is saved under the "user" preferences and the screen
					// closes; otherwise that object's msg is shown.
					int back = jsonArray.optJSONObject(0).optInt("back");
					if(0 == back) {					
						AndroidTools.setSharedPreferences(mContext, "user", "phone", mPhoneString);
						AndroidTools.showLongText(mContext, "密码重置成功！");
						finish();
					} else {
						String detail = jsonArray.optJSONObject(0).optString("msg");
						AndroidTools.showLongText(mContext, detail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AndroidTools.showLongText(mContext, "请求异常");
				}
				break;
			case 1:
				AndroidTools.showLongText(mContext, "网络连接失败："+(String)msg.obj);
				break;
			case 2:
				//发送短信
				try {
					String str = (String) msg.obj;
					// Success is detected by the substring "OK" and starts a 60-second countdown,
					// ticking each second, on the send-code button. Any other reply is parsed as
					// JSON and its msg is shown only when back is nonzero.
					if(str.contains("OK")) {
						TimeCountUtil t = new TimeCountUtil(ForgetActivity.this, 60000, 1000, mSendCode);
						t.start();
						AndroidTools.showLongText(mContext, "验证码发送成功，请查收");
					} else {
						JSONArray jsonArray=new JSONArray(str);
						int back = jsonArray.optJSONObject(0).optInt("back");
						if(0 !=  back) {
							String detail = jsonArray.optJSONObject(0).optString("msg");
							AndroidTools.showLongText(mContext, detail);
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 2 is forwarded to helper; other codes are ignored.
		switch (requestCode) {
			case 2:
				helper.onPermissionResult(permissions, grantResults);
				break;
			default:
				break;
		}
	}
}
