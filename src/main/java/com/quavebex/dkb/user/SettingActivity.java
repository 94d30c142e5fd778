/*
 * Settings screen with rows for theme, feedback chat, user agreement, logout and update check.
 * Logout asks for confirmation, then sends a sign-out request, blanks the stored phone and
 * password and resets StringTools.User_ID. The update check downloads a version JSON on an OkHttp
 * thread and passes the raw text to mHandler. mHandler compares the server version with the
 * installed version code on the main thread and, if the server's is newer, opens showUpDialog.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.WebActivity;
import com.quavebex.dkb.update.checkVer;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.FormBody.Builder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置
 */

public class SettingActivity extends Activity {

    private Context mContext;
    /**
     * Rows kept as fields; mExit's visibility is decided once in onCreate from the login state.
     */
    private RelativeLayout mTheme, mUpdate, mExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set);
        mContext = this;
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("设置");
        ImageView mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTheme = (RelativeLayout) findViewById(R.id.theme);
        mTheme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ThemeActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout mFeedBack = (RelativeLayout) findViewById(R.id.feedback);
        mFeedBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chat with the number in R.string.qq only when AndroidTools reports the
                // client is installed. StringTools.QQ_BACK is set to 1 once the chat activity has
                // been started.
                if (AndroidTools.isQQClientAvailable(mContext)) {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + getString(R.string.qq) + "&version=1&src_type=web&web_src=oicqzone.com";
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    StringTools.QQ_BACK = 1;
                } else {
                    AndroidTools.showLongText(mContext, "请先安装QQ客户端");
                }
            }
        });

        // Opens the user agreement page in WebActivity, which receives its url and title as Intent
        // extras.
        RelativeLayout mXieyi = (RelativeLayout) findViewById(R.id.xieyi);
        mXieyi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", "https://www.checkin.example/zq/ys.html");
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            }
        });
        mExit = (RelativeLayout) findViewById(R.id.exit);
        // Checked only here and not in onResume, so a login change while this screen exists shows
        // up only after it is recreated.
        if (StringTools.User_ID > 0) {
            mExit.setVisibility(View.VISIBLE);
        } else {
            mExit.setVisibility(View.GONE);
        }
        mExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        mUpdate = (RelativeLayout) findViewById(R.id.update);
        mUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
    }

    /**
     * 退出
     */
    public void exit() {
        // Confirmation dialog in which only the positive button logs out; the negative button just
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
                .setMessage("   退出账号可能要重新登陆，是否确定退出？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 调用退出接口
                        SignuOut();
                        // SignuOut builds its JSON before returning, so the request carries the
                        // real uid and token even though User_ID is set to 0 two lines below. The
                        // saved phone and password are blanked so that they are not reused.
                        AndroidTools.setSharedPreferences(mContext, "user", "phone", "");
                        AndroidTools.setSharedPreferences(mContext, "user", "password", "");
                        StringTools.User_ID = 0;
                        AndroidTools.showShortText(mContext, "帐户已退出");
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 退出请求
     */
    private void SignuOut() {
        // Uses the same envelope as the other requests: AES-encrypted JSON plus the MD5 of the
        // plain JSON. The reply is only printed and failures are ignored, so the local logout goes
        // ahead either way.
        try {
            JSONObject object = new JSONObject();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            // Unix seconds adjusted by StringTools.DELAY.
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = object.toString();
            Builder builder = new FormBody.Builder();
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.checkin.example/zq/sign_out.php")
                    .post(builder.build()).build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    System.err.println(response.body().string());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. what 1 shows an error text, and what 4 carries the raw version JSON
     * from checkVersion.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 4:
                    try {
                        String json = (String) msg.obj;
                        JSONArray array = new JSONArray(json);
                        // Only the first array element is read; optInt turns a missing or
                        // non-numeric version_code into 0.
                        int version_code = array.optJSONObject(0).optInt("version_code");
                        // Example: a server version_code of 12 against an installed 11 opens the
                        // dialog, while 11 or lower shows the up-to-date toast with the installed
                        // version name.
                        if (version_code > AndroidTools.getVersionCode(mContext)) {
                            String version_info = array.optJSONObject(0).optString("version_info");
                            String version_name = array.optJSONObject(0).optString("version_name");
                            String version_size = array.optJSONObject(0).optString("version_size");
                            String version_url = array.optJSONObject(0).optString("url");
                            // Stored globally because the site link in showUpDialog reads
                            // StringTools.APK_DOWNLOAD when it is tapped.
                            StringTools.APK_DOWNLOAD = array.optJSONObject(0).optString("siteweb");
                            boolean force = array.optJSONObject(0).optBoolean("force");
                            showUpDialog(version_name, version_info, version_size, version_url, force);
                        } else {
                            AndroidTools.showLongText(mContext, "当前版本" + AndroidTools.getVersionName(mContext) + "已是最新版本!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "获取版本信息失败：");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Plain GET with no body. The raw response text goes to mHandler as what 4, and a network
     * failure goes as what 1 with the exception's text.
     */
    public void checkVersion() {
        try {
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.checkin.example/zq/json/zqdk.json")
                    .build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message m = new Message();
                    m.what = 1;
                    m.obj = e.toString();
                    mHandler.sendMessage(m);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message m = new Message();
                    m.what = 4;
                    m.obj = response.body().string();
                    mHandler.sendMessage(m);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the update layout, picks its text by network type and wires the buttons. With force
     * set, the cancel button is removed, back-button dismissal is blocked and the dialog stays
     * open after OK.
     */
    private void showUpDialog(String lastestVersion, String des, String size, final String url, final boolean force) {

        View v = this.getLayoutInflater().inflate(R.layout.bmob_update_dialog,null);
        boolean wifi = AndroidTools.isWifi(mContext);
        ImageView indicator = (ImageView) v.findViewById(R.id.bmob_update_wifi_indicator);
        TextView updateLog = (TextView) v.findViewById(R.id.bmob_update_content);
        Button ok = (Button) v.findViewById(R.id.bmob_update_id_ok);
        Button cancel = (Button) v.findViewById(R.id.bmob_update_id_cancel);
        TextView webSite = (TextView) v.findViewById(R.id.bmob_update_link);
        webSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidTools.openSystemWeb(mContext,StringTools.APK_DOWNLOAD);
            }
        });
        // On a non-wifi connection the text starts with a data-usage warning and the indicator
        // icon is shown.
        if (!wifi) {
            updateLog.setText("当前为非wifi环境,请确保流量是否足够更新 " + "\n\n最新版本:" + lastestVersion + "\n更新大小:" + size + " "
                    + "\n\n更新内容:\n" + des);
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
            updateLog.setText("最新版本:" + lastestVersion + "\n更新大小:" + size + " " + "\n\n更新内容:\n" + des);
        }

        final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
        dialog.setContentView(v);
        // Forced update: the user has no way to close the dialog, and it stays up while the
        // download runs.
        if (force){
            cancel.setVisibility(View.GONE);
            dialog.setCancelable(false);
        }
        dialog.show();
        // Listeners are attached after show; clicks can only arrive later on the main thread, so
        // this order is fine.
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the download from the url in the version JSON; the dialog is closed only
                // for optional updates.
                checkVer.download(mContext, v, url);
                if (!force){
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
