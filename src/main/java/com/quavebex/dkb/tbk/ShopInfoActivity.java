/*
 * Shows one product's detail page from values passed in the launching Intent, and turns taps into
 * outbound links or a shared or copied text command. onCreate reads the extras into fields,
 * initViews binds views and click handlers, then init fills the views and the image carousel. The
 * share and help buttons both call createTkl, which posts the product title and link to a server.
 * The reply arrives in mHandler, which uses the isShare field set just before the request to
 * choose between a send-chooser, copying and launching an app, or copying and showing a dialog.
 */
package com.quavebex.dkb.tbk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.AndroidWorkaround;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.viewpager.ImageCycleView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopInfoActivity extends Activity {
	private Context mContext;
	private ImageView mImgShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopinfo);
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(android.R.id.content), this);
		}
        mContext = this;

        // The default "0" applies only when the key is absent; the parsed number later indexes
        // StringTools.USER_TYPE in init.
        mUserType = Integer.parseInt(getIntent().getExtras().getString("user_type", "0")); // the lists send it as a String
        mShopName = getIntent().getExtras().getString("shop_title");
        mItemDesc = getIntent().getExtras().getString("item_description");
        mName = getIntent().getExtras().getString("title");
        mPrice = getIntent().getExtras().getString("price");
        mVolume = getIntent().getExtras().getString("volume");
        mShareUrl = getIntent().getExtras().getString("share_url");
        mSmallImages = getIntent().getExtras().getString("small_images");
        // Bundle.getInt gives 0 when the key is missing or holds another type, so the coupon then
        // shows as 0 and takes nothing off the price.
        mCoupon = getIntent().getExtras().getInt("coupon_amount");
        mCouponStartTime = getIntent().getExtras().getString("coupon_start_time");
        mCouponEndtTime = getIntent().getExtras().getString("coupon_end_time");
        mItemrl = getIntent().getExtras().getString("item_url");
		((TextView) findViewById(R.id.title)).setText("商品详情");

		// The lists must exist before init(), which appends one entry per image to each.
		mImageUrl = new ArrayList<String>();
		mImageTitle = new ArrayList<String>();
		mImageLink = new ArrayList<String>();

		// Order matters: init() writes into the views that initViews() looks up.
		initViews();
		init();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		ImageView mImgBack = (ImageView) findViewById(R.id.back);
		mImgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mImgShare=(ImageView)findViewById(R.id.share);
		mImgShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mode is read only when the server reply arrives, so if both buttons are
				// tapped before a reply, the later tap decides what every reply does.
				isShare=1;
				createTkl();
			}
		});

		mJuanTimeText = (TextView) findViewById(R.id.juanTime);//优惠券使用时间
		mJuanText = (TextView) findViewById(R.id.juan);//优惠券金额
		mDescText = (TextView) findViewById(R.id.desc);
		mPriceText = (TextView) findViewById(R.id.price);
		mTypeText = (TextView) findViewById(R.id.type);
		mShopTitleText = (TextView) findViewById(R.id.shop_title);
		mFinalPriceText = (TextView) findViewById(R.id.fprice);
		mVolumeText = (TextView) findViewById(R.id.volume);

		//优惠券点击
		mGetJuan1 = (TextView) findViewById(R.id.juanGet);
		mGetJuan1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Prefers the share link and falls back to the item link when it is null or empty;
				// if both are null, contains() below throws.
				String urlLink=mShareUrl;
				if(mShareUrl==null||mShareUrl.length()<1)
				{
					urlLink=mItemrl;
				}
				if(!urlLink.contains("http"))urlLink="https:"+urlLink;

				// Tries the two shopping apps in this fixed order by package name and opens the
				// link in the system browser only when neither is installed.
				if (AndroidTools.checkPackage(mContext, "com.taobao.taobao")) {
					AndroidTools.openTaoBaoApp(mContext, urlLink);
				}else if(AndroidTools.checkPackage(mContext, "com.tmall.wireless"))
				{
					AndroidTools.openTianMaoApp(mContext, urlLink);
				}else
				{
					AndroidTools.openSystemWeb(mContext, urlLink);

				}
			}
		});
		mGetJuan2 = (TextView) findViewById(R.id.juanGet2);
		// Same link choice and app fallback as the first coupon button.
		mGetJuan2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlLink=mShareUrl;
				if(mShareUrl==null||mShareUrl.length()<1)
				{
					urlLink=mItemrl;
				}
				if(!urlLink.contains("http"))urlLink="https:"+urlLink;

				if (AndroidTools.checkPackage(mContext, "com.taobao.taobao")) {
					AndroidTools.openTaoBaoApp(mContext, urlLink);
				}else if(AndroidTools.checkPackage(mContext, "com.tmall.wireless"))
				{
					AndroidTools.openTianMaoApp(mContext, urlLink);
				}else
				{
					AndroidTools.openSystemWeb(mContext, urlLink);

				}
			}
		});
		mHelpText = (TextView) findViewById(R.id.help);//帮助
		mHelpText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mode 0 makes the reply copy the command and show the dialog instead of sharing.
				isShare=0;
				createTkl();
			}
		});
		mNameText = (TextView) findViewById(R.id.name);

		mAdView = (ImageCycleView) findViewById(R.id.ad_view);
	}
	/**
	 * Only logs the given text.
	 */
	public void urlBuy(String result)
	{
		MyLog.showLog("taobao", result);


	}

	private String mItemrl;
	private String mCouponStartTime;
	private String mCouponEndtTime;
	/**
	 * Whole units taken off the price; set from the extras in onCreate.
	 */
	private int mCoupon = 0;
	private int mUserType = 0;
	private String mSmallImages;
	private String mVolume;
	private String mName;
	private TextView mPriceText;
	private TextView mFinalPriceText;
	private String mPrice;
	private TextView mTypeText;
	private String mShopName;
	private TextView mShopTitleText;
	private String mItemDesc;
	private String mShareUrl;
	private TextView mDescText;
	private TextView mJuanText;
	private TextView mJuanTimeText;
	private TextView mNameText;
	private TextView mGetJuan1;
	private TextView mGetJuan2;
	private TextView mHelpText;
	private TextView mVolumeText;
	private ImageCycleView mAdView;
	/**
	 * Parallel lists: index i in each describes the same carousel image.
	 */
	private ArrayList<String> mImageUrl = null;
	private ArrayList<String> mImageLink = null;
	private ArrayList<String> mImageTitle = null;

	/**
	 * The texts set before the try block always appear; anything after a failure inside it, such
	 * as prices or the type badge, is left unset.
	 */
	public void init() {
		mJuanText.setText(mCoupon + "元优惠券");
		mJuanTimeText.setText("使用期限:" + mCouponStartTime + "至" + mCouponEndtTime);
		mDescText.setText(mItemDesc);
		mShopTitleText.setText(mShopName);
		mNameText.setText(mName);
        /*返回的Json数据将String数组转化为JsonArray数组*/
		try {
			MyLog.showLog("error", "商品信息:" + mSmallImages);
			// Expects an object whose "string" key holds a JSON array as text; if the key is
			// missing, optString gives "" and new JSONArray("") throws, so no images load.
			JSONObject imagJSonObject = new JSONObject(mSmallImages);
			JSONArray imagJSonArray = new JSONArray(imagJSonObject.optString("string"));
			MyLog.showLog("error", "商品信息:" + imagJSonArray.length());
			for (int i = 0; i < imagJSonArray.length(); i++) {

				String imagUrl = imagJSonArray.get(i).toString();
				if(!imagUrl.contains("http"))imagUrl="http:"+imagUrl;
				MyLog.showLog("image", imagUrl);
				mImageUrl.add(imagUrl);
				// Empty titles and links keep the three lists the same length as the URL list.
				mImageTitle.add("");
				mImageLink.add("");
			}

			mAdView.setImageResources(mImageUrl, mImageTitle, mAdCycleViewListener,1);
			// Example: price "50" with coupon 5 gives 45.0, which the "0.#" pattern shows as "45";
			// "99.9" with 10 shows "89.9". A null or non-numeric price throws here and skips the
			// rest.
			double youjia = Double.parseDouble(mPrice) - mCoupon;
			DecimalFormat df = new DecimalFormat("0.#");
			mVolumeText.setText("月销" + mVolume + "件");
			mPriceText.setText("原价¥" + mPrice);
			mFinalPriceText.setText("劵后¥" + df.format(youjia));
			// Strikes through the original price so it reads as replaced by the coupon price.
			mPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			mPriceText.getPaint().setAntiAlias(true);
			// A user type outside the array's range throws and is swallowed by the catch below.
			mTypeText.setBackgroundResource(StringTools.USER_TYPE[mUserType]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 1 shares the returned command, 2 copies it and launches an app, any other value copies it
	 * and shows a dialog.
	 */
	private int isShare = 0;

	private void createTkl() {
		MyLog.showLog("error", "点了"+mItemrl+mShareUrl);
		try {
			String urlLink=mShareUrl;
			if(mShareUrl==null||mShareUrl.length()<1)
			{
				urlLink=mItemrl;
			}
			if(!urlLink.contains("http"))urlLink="https:"+urlLink;
			MyLog.showLog("error", "tburl:" + urlLink);
			FormBody.Builder formBody = new FormBody.Builder();//创建表单请求体
			// Form fields: request type, product title and the same link chosen by the coupon
			// buttons.
			formBody.add("type", "tkl");//传递键值对参数
			formBody.add("title", mName);
			formBody.add("url", urlLink);
			// Passes 1 and 2 as message codes, which handleMessage treats as the failure and reply
			// cases.
			HttpConnUtil.okHttpPost("https://www.shop-api.example/tbk/test_v5.php", formBody, mHandler, 1,2);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * 设置监听
	 */
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

		@Override
		public void onImageClick(int position, View imageView) {

		}
	};

	/**
	 * Created without a Looper on the UI thread, so messages run there and can touch views and
	 * start activities.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						String backString = (String) msg.obj;
						JSONArray jsonArray = new JSONArray(backString);
						MyLog.showLog("error", "获取活动列表成功" );
						if(jsonArray.length()>0)
						{
							// Stores the count plus indexed keys image_i, title_i and url_i;
							// readers must use EnvironNums as the bound, since keys from an
							// earlier longer list are not removed.
							SharedPreferences preferences=getSharedPreferences("EnvironDataList",MODE_PRIVATE);
							SharedPreferences.Editor editor=preferences.edit();
							editor.putInt("EnvironNums", jsonArray.length());
							for(int i=0;i<jsonArray.length();i++)
							{
								String title=jsonArray.optJSONObject(i).optString("title");
								String image=jsonArray.optJSONObject(i).optString("image");
								String gourl=jsonArray.optJSONObject(i).optString("url");

								editor.putString("image_"+i, image);
								editor.putString("title_"+i, title);
								editor.putString("url_"+i, gourl);
							}
							// commit() writes synchronously on this thread before returning.
							editor.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 1:
					AndroidTools.showLongText(mContext, "网络连接失败,请检查网络是否正常");
					break;
				case 2:
					try {
						String backString = (String) msg.obj;
						JSONArray jsonArray = new JSONArray(backString);
						MyLog.showLog("error", "商品信息:" + backString);
						// Reply shape: element 0 carries a "back" code, 0 meaning success, and on
						// failure a "msg"; element 1 carries the command text under "model". A
						// missing element 1 throws and is caught below.
						int code = jsonArray.optJSONObject(0).optInt("back");
						if (code != 0)   //接口返回0正常
						{
							AndroidTools.showLongText(ShopInfoActivity.this, "错误信息信息:"+jsonArray.optJSONObject(0).optString("msg"));
						} else {
							String shot_url = jsonArray.optJSONObject(1).optString("model");
							if(isShare==1)
							{
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
								intent.putExtra(Intent.EXTRA_TEXT, "我在"+getString(R.string.app_name)
										+"看到一个好东西！复制这行话" + shot_url + ",打开淘宝\u0430\u03c1\u03c1就可以查看！.下载地址：" + StringTools.APK_DOWNLOAD );
								startActivity(Intent.createChooser(intent, "分享"));
							}else if(isShare==2)
							{
								// The command is copied first so the launched app can pick it up
								// from the clipboard.
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// 将文本内容放到系统剪贴板里。

								cm.setPrimaryClip(ClipData.newPlainText("Label", shot_url));

								// Same app order as the coupon buttons, but with no browser
								// fallback: if neither app is installed, only a toast is shown.
								if (AndroidTools.isTaoBaoClientAvailable(mContext)) {
									Intent intent = getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
									startActivity(intent);
								} else if (AndroidTools.isTmailClientAvailable(mContext)) {
									Intent intent = getPackageManager().getLaunchIntentForPackage("com.tmall.wireless");
									startActivity(intent);
								} else {
									AndroidTools.showLongText(mContext, "没有安装手机淘宝/天猫APP,请先安装");
								}

							}else
							{
								ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// 将文本内容放到系统剪贴板里。

								cm.setPrimaryClip(ClipData.newPlainText("Label", shot_url));
								// The positive button repeats the app launch check, while the
								// negative button only closes the dialog.
								new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
										.setTitle("提示")//设置对话框的标题
										.setMessage("\n淘口令已复制，打开 手机淘宝/天猫客户端 即可直接购买。" + shot_url+"\n")//设置对话框的内容
										//设置对话框的按钮
										.setPositiveButton("打开手机淘宝/天猫", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (AndroidTools.isTaoBaoClientAvailable(mContext)) {
													Intent intent = getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
													startActivity(intent);
												} else if (AndroidTools.isTmailClientAvailable(mContext)) {
													Intent intent = getPackageManager().getLaunchIntentForPackage("com.tmall.wireless");
													startActivity(intent);
												} else {
													AndroidTools.showLongText(mContext, "没有安装手机淘宝/天猫APP,请先安装");
												}
											}
										})
										.setNegativeButton("我知道了", null)
										.show();

							}

						}

					}  catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			super.handleMessage(msg);
		}

	};
}
