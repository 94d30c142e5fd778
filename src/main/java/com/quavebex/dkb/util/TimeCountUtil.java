/*
 * Counts down on a verification-code button. While the timer runs, each tick makes the button
 * unclickable and grey, then shows the remaining seconds with its first two characters in red.
 * onFinish restores the prompt text, white text, clickability and the selected background. The
 * constructor only stores the activity and button, so nothing changes until a caller runs start().
 */
package com.quavebex.dkb.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.quavebex.dkb.R;

/**
 * 倒计时计时器
 */
public class TimeCountUtil extends CountDownTimer {

    private Button btn;
    private Activity mActivity;

    /**
     * 参数说明:
     * millisInFuture:倒计时的总时间
     * countDownInterval:时间间隔
     */

    public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterval, Button btn) {
        super(millisInFuture, countDownInterval);
        this.mActivity = activity;
        this.btn = btn;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        //设置倒计时时间
        btn.setClickable(false);
        // Integer division drops the fraction, so 59999 ms left shows as 59.
        btn.setText(millisUntilFinished / 1000 + "秒后重新获取");
        btn.setTextColor(Color.parseColor("#272727"));
        // The background is set again on every tick, not only once when the countdown starts.
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_normal)); //设置按钮为灰色,这时是不能点击的
        Spannable span = new SpannableString(btn.getText().toString());//获取按钮的文字
        // Characters 0 to 2 cover a two-digit count. With one digit, such as "9秒…", the red covers
        // the digit and the character after it. The text always has its suffix, so it never has
        // fewer than two characters.
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//0到2之间的文字是红色
        btn.setText(span);
    }


    @Override
    public void onFinish() {
        btn.setText("获取验证码");
        btn.setClickable(true);//重新获得点击
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_selected)); //还原背景色
    }


}
