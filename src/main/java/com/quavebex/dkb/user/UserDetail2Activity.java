/*
 * Collects a real name and an ID card number, checks them locally, posts them to the server, and
 * copies them into the shared StringTools fields only after the server accepts them. The sure
 * button validates the input, shows a progress dialog and calls upIdcard. upIdcard builds the JSON
 * payload, encrypts it with CryptAES, signs the plain JSON with an MD5 digest and hands the form
 * to HttpConnUtil. The reply arrives on mHandler as what 0 for a response body or what 1 for a
 * network failure, and the handler closes the dialog first in both cases.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** 实名认证 */
public class UserDetail2Activity extends Activity {
    private Context mContext;
    private EditText mName, mIdcard;
    /**
     * Hold the values of the latest submission, so the reply handler stores exactly what was sent
     * even if the fields are edited while the request is in flight.
     */
    private String mNameString, mIdcardString;
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_detail2);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("实名认证");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mName = (EditText) findViewById(R.id.name);
        mIdcard = (EditText) findViewById(R.id.idcard);
        Button sure = (Button) findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed before checking, so a name made only of spaces counts as
                // empty.
                String name = mName.getText().toString().trim();
                String idcard = mIdcard.getText().toString().trim();
                if (name.length() == 0) {
                    AndroidTools.showShortText(mContext, "请输入真实姓名");
                    return;
                }
                // Only the length is checked, not the characters: 17 characters are rejected,
                // while any 18 characters pass.
                if (idcard.length() != 15 && idcard.length() != 18) {
                    AndroidTools.showShortText(mContext, "请输入15或18位身份证号码");
                    return;
                }
                mDialog = ProgressDialog.show(mContext, null, "正在提交，请稍后..");
                // The dialog can be cancelled with the back key, but the request keeps running and
                // its reply is still handled.
                mDialog.setCancelable(true);
                upIdcard(name, idcard);
            }
        });
    }

    private void upIdcard(String name, String idcard) {
        try {
            mNameString = name;
            mIdcardString = idcard;
            JSONObject object = new JSONObject();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            object.put("name", name);
            object.put("idcard", idcard);
            // Seconds since the epoch minus the StringTools.DELAY offset; for example 125400 ms
            // becomes 125 s before DELAY is subtracted.
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String result = object.toString();
            FormBody.Builder builder = new FormBody.Builder();
            // The json field is encrypted and sign is the MD5 of the same unencrypted string, so
            // both must be built from result.
            builder.add("json", CryptAES.AES_Encrypt(result));
            builder.add("sign", AndroidTools.setMd5(result));
            // failWhat is 1 and okWhat is 0, which match the handler's failure and response cases.
            HttpConnUtil.okHttpPost(StringTools.SERVICE_UPIDCARD, builder, mHandler, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    try {
                        // The reply must be a JSON array whose first element carries msg and back;
                        // a missing first element throws here and reaches the catch below.
                        JSONArray array = new JSONArray((String) msg.obj);
                        AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
                        // back 0 means the server accepted the data; any other value leaves the
                        // stored fields unchanged and keeps the page open for another try.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            StringTools.User_NAME = mNameString;
                            StringTools.User_IDCARD = mIdcardString;
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    // Failure text is the exception string produced by HttpConnUtil.
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
