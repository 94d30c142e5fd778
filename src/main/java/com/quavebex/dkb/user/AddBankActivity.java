/*
 * Collects a withdrawal account, either a bank card or Alipay, and submits it to
 * StringTools.ADD_BANK. The radio group decides the kind: only the bank option shows and checks
 * the bank-name field, and Alipay sends a fixed type text instead. The JSON payload holds the
 * session fields and the account. It is sent AES-encrypted together with an MD5 sign of the plain
 * text. A progress dialog covers the wait, and the handler dismisses it before treating what 0 as
 * a reply body and what 1 as an error text.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.StringTools;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** 添加提款账号：type 2 银行卡，0 支付宝 */
public class AddBankActivity extends Activity {
    private Context mContext;
    private RadioButton mBank;
    /**
     * mType holds the bank name and is shown only for the bank option. mName and mHome are
     * required for both kinds.
     */
    private EditText mType, mName, mHome;
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_bank);
        mContext = this;
        ((TextView) findViewById(R.id.title)).setText("添加提款账号");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mType = (EditText) findViewById(R.id.bank_type);
        mName = (EditText) findViewById(R.id.bank_name);
        mHome = (EditText) findViewById(R.id.bank_home);
        mBank = (RadioButton) findViewById(R.id.rb_bank);
        RadioGroup group = (RadioGroup) findViewById(R.id.rg_type);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads mBank rather than checkedId. Both reflect the new selection, because the
                // listener runs after the check has changed.
                mType.setVisibility(mBank.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        // The listener is registered before this check, so calling check fires it and mType's
        // visibility is right from the start. Intent type 2 selects the bank option, and anything
        // else, including a missing extra that defaults to 0, selects Alipay.
        group.check(getIntent().getIntExtra("type", 0) == 2 ? R.id.rb_bank : R.id.rb_alipay);

        Button sure = (Button) findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For Alipay the type sent is the fixed label, and the mType field is ignored.
                String type = mBank.isChecked() ? mType.getText().toString().trim() : "支付宝";
                String name = mName.getText().toString().trim();
                String home = mHome.getText().toString().trim();
                // A bank entry must contain 银行 ("bank"), so an input such as 工商 alone is rejected
                // with a hint.
                if (mBank.isChecked() && !type.contains("银行")) {
                    AndroidTools.showShortText(mContext, "请输入开户银行，如：中国工商银行");
                    return;
                }
                if (name.length() == 0 || home.length() == 0) {
                    AndroidTools.showShortText(mContext, "请填写完整的账号信息");
                    return;
                }
                // Cancelable, so the user can close the dialog while waiting. The handler checks
                // isShowing before it dismisses.
                mDialog = ProgressDialog.show(mContext, null, "正在提交，请稍后..");
                mDialog.setCancelable(true);
                addBank(type, name, home);
            }
        });
    }

    private void addBank(String type, String name, String home) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", StringTools.User_ID);
            object.put("token", StringTools.TOKEN);
            object.put("sid", StringTools.SID);
            object.put("type", type);
            object.put("name", name);
            object.put("home", home);
            // The timestamp is in seconds minus StringTools.DELAY, the same way as in every
            // request on these screens.
            object.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String result = object.toString();
            FormBody.Builder builder = new FormBody.Builder();
            // The sign is the MD5 of the same plain JSON text that is encrypted into the json
            // field.
            builder.add("json", CryptAES.AES_Encrypt(result));
            builder.add("sign", AndroidTools.setMd5(result));
            HttpConnUtil.okHttpPost(StringTools.ADD_BANK, builder, mHandler, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created during field initialization on the main thread, so the no-argument Handler is bound
     * to the main looper and can touch the dialog and toasts.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    try {
                        JSONArray array = new JSONArray((String) msg.obj);
                        AndroidTools.showLongText(mContext, array.optJSONObject(0).optString("msg"));
                        // back 0 means success. The server's msg is shown in either case, but only
                        // success closes the screen.
                        if (array.optJSONObject(0).optInt("back") == 0) {
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // what 1 carries a ready-made error text, which is shown as it is.
                case 1:
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
