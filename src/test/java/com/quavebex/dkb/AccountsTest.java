package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.quavebex.dkb.user.AddBankActivity;
import com.quavebex.dkb.user.BankListActivity;
import com.quavebex.dkb.user.ForgetActivity;
import com.quavebex.dkb.user.InvitationActivity;
import com.quavebex.dkb.user.Login2Activity;
import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.user.SettingActivity;
import com.quavebex.dkb.user.SignupActivity;
import com.quavebex.dkb.user.ThemeActivity;
import com.quavebex.dkb.user.UserDetail2Activity;
import com.quavebex.dkb.user.UserDetailActivity;
import com.quavebex.dkb.user.VipActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.StringTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SMS login, sign-up, password reset, WeChat login, my account, settings, theme, the "mine" tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static final String PHONE = "13812345678";

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StringTools.USER_PHONE = "";
        StringTools.User_OPENID = "";
        StringTools.User_NAME = "";
        StringTools.User_IDCARD = "";
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Clicks a view and returns the toast it leads to (at once, or when the stand-in has answered). */
    static String click(Activity a, int id) throws Exception {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        StandIn.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }

    /** Presses "获取验证码" and returns the code the stand-in's SMS gateway wrote to its log. */
    static String sendCode(Activity a, String phone) throws Exception {
        type(a, R.id.phone, phone);
        final int from = StandIn.log().length();
        assertEquals("验证码发送成功，请查收", click(a, R.id.send_code));
        assertTrue(text(a, R.id.send_code).endsWith("秒后重新获取"));
        return StandIn.smsCode(phone, from);
    }

    static String wrong(String code) {
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    static MineActivity mine() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        tabs.getTabHost().setCurrentTab(3);
        StandIn.settle(200);
        return (MineActivity) tabs.getLocalActivityManager().getActivity("D");
    }

    static void grid(MineActivity m, int pos) {
        GridView g = (GridView) m.findViewById(R.id.grid1);
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
    }

    /** A finger pulling the "mine" page down from its top and letting go. */
    static void pull(MineActivity m) throws Exception {
        PullToRefreshScrollView p = (PullToRefreshScrollView) m.findViewById(R.id.pull_refresh_scrollview);
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 60, 80, 900, 900};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 100, ys[i], 0));
        }
        StandIn.settle(200);
        assertFalse(p.isRefreshing());
    }

    /** A later start of the app: the splash restores the saved session (or not); returns the new "mine" tab. */
    static MineActivity restart() throws Exception {
        StringTools.User_ID = 0;
        StringTools.TOKEN = "";
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quavebex.dkb");
        final Activity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        StandIn.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainTabActivity tabs = open(splash, MainTabActivity.class);
        tabs.getTabHost().setCurrentTab(3);
        return (MineActivity) tabs.getLocalActivityManager().getActivity("D");
    }

    @Test
    public void mineTabLoggedOutAsksForLoginAndOpensItsPages() throws Exception {
        MineActivity m = mine();
        assertEquals("点我登录", text(m, R.id.name));
        assertEquals("账户总额:", text(m, R.id.score));
        pull(m);
        grid(m, 0);
        assertEquals("当前没有登陆，请登录！", ShadowToast.getTextOfLatestToast());
        next(m, LoginActivity.class);
        grid(m, 3);
        next(m, InvitationActivity.class);
        grid(m, 4);
        assertEquals("https://www.app.example/article.php?name=about.jpg", next(m, WebActivity.class).getStringExtra("url"));
        grid(m, 5);
        assertEquals(View.GONE, open(m, SettingActivity.class).findViewById(R.id.exit).getVisibility());
    }

    @Test
    public void smsLoginFromTheMineHeaderIsRestoredAtTheNextStart() throws Exception {
        MineActivity m = mine();
        m.findViewById(R.id.user).performClick();
        LoginActivity l = open(m, LoginActivity.class);
        type(l, R.id.phone, "1381234");
        assertEquals("请输入11位手机号码！", click(l, R.id.send_code));
        String code = sendCode(l, PHONE);
        type(l, R.id.code, code);
        assertEquals("请先勾选同意用户协议,不同意用户协议无法注册", click(l, R.id.signup));
        ((CheckBox) l.findViewById(R.id.cb_xieyi)).setChecked(true);
        type(l, R.id.code, "123");
        assertEquals("请输入4位验证码！", click(l, R.id.signup));
        type(l, R.id.code, wrong(code));
        assertEquals("验证码错误", click(l, R.id.signup));
        type(l, R.id.code, code);
        assertEquals("登陆成功！", click(l, R.id.signup));
        assertTrue(l.isFinishing());
        assertEquals(10001, AndroidTools.getSharedPreferencesInt(l, "user", "uid"));
        assertEquals(StringTools.TOKEN, AndroidTools.getSharedPreferences(l, "user", "token"));

        pull(m);
        assertEquals("用户5678", text(m, R.id.name));
        assertEquals("手机号码:138****5678", text(m, R.id.phone));
        assertEquals("账户总额:0.00", text(m, R.id.score));
        assertEquals("用户  I  D:10001", text(m, R.id.score2));
        m.findViewById(R.id.count).performClick();
        assertEquals("您未实名认证，请先实名认证", ShadowToast.getTextOfLatestToast());
        next(m, UserDetail2Activity.class);

        assertEquals("用户  I  D:10001", text(restart(), R.id.score2));
        assertEquals(PHONE, StringTools.USER_PHONE);
    }

    @Test
    public void signupCreatesTheUserWithItsReferrerAndLogsIn() throws Exception {
        StandIn.login("13900000001");
        StringTools.User_ID = 0;
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String code = sendCode(s, PHONE);
        ((CheckBox) s.findViewById(R.id.cb_xieyi)).setChecked(true);
        type(s, R.id.pass, "abc123");
        type(s, R.id.pass2, "abc124");
        type(s, R.id.code, code);
        assertEquals("请确认俩次密码是否输入一致！", click(s, R.id.signup));
        type(s, R.id.pass2, "abc123");
        type(s, R.id.code, "");
        assertEquals("请输入验证码！", click(s, R.id.signup));
        type(s, R.id.code, wrong(code));
        assertEquals("验证码错误", click(s, R.id.signup));
        type(s, R.id.code, code);
        type(s, R.id.tg, "100010000000");
        assertEquals("请输入正确的推广码！", click(s, R.id.signup));
        type(s, R.id.tg, "10001");
        int from = StandIn.log().length();
        assertEquals("注册成功！", click(s, R.id.signup));
        assertEquals(10002, StringTools.User_ID);
        assertEquals("", AndroidTools.getSharedPreferences(s, "user", "password")); // the password is not kept
        assertTrue(StandIn.log().substring(from).contains("\"tg\":\"1\""));
    }

    @Test
    public void forgetResetsThePasswordWithTheSentCode() throws Exception {
        StandIn.login(PHONE);
        ForgetActivity f = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        assertEquals("找回密码", text(f, R.id.title));
        String code = sendCode(f, PHONE);
        type(f, R.id.pass, "new_pw1");
        type(f, R.id.pass2, "new_pw1");
        assertEquals("请输入验证码！", click(f, R.id.signup));
        type(f, R.id.code, code);
        type(f, R.id.pass2, "new_pw2");
        assertEquals("请确认俩次密码是否输入一致！", click(f, R.id.signup));
        type(f, R.id.pass2, "new_pw1");
        type(f, R.id.code, wrong(code));
        assertEquals("验证码错误", click(f, R.id.signup));
        type(f, R.id.code, code);
        assertEquals("密码重置成功！", click(f, R.id.signup));
        assertTrue(f.isFinishing());
        assertEquals("", AndroidTools.getSharedPreferences(f, "user", "password")); // the password is not kept
    }

    @Test
    public void wechatCallbackBindsAPhoneAndMyAccountShowsTheBinding() throws Exception {
        Intent wx = new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class)
                .putExtra("openid", "oWx123").putExtra("unionid", "uWx123")
                .putExtra("nickname", "微信小明").putExtra("headimage", "http://img.example/wx.png");
        Login2Activity w = Robolectric.buildActivity(Login2Activity.class, wx).setup().get();
        assertEquals("绑定手机号", text(w, R.id.title));
        String code = sendCode(w, PHONE);
        type(w, R.id.code, wrong(code));
        assertEquals("验证码错误", click(w, R.id.bt_login));
        type(w, R.id.code, code);
        type(w, R.id.tg, "100010000000");
        assertEquals("请输入正确的推广码！", click(w, R.id.bt_login));
        type(w, R.id.tg, "");
        assertEquals("登录成功", click(w, R.id.bt_login));
        assertTrue(w.isFinishing());
        assertEquals(PHONE, StringTools.USER_PHONE);
        assertEquals("oWx123", StringTools.User_OPENID);

        MineActivity m = mine();
        grid(m, 0);
        UserDetailActivity u = open(m, UserDetailActivity.class);
        StandIn.until(() -> "微信小明".equals(StringTools.User_NICKNAME));
        assertEquals("已绑定", text(u, R.id.t5));
        u.findViewById(R.id.weixin).performClick();
        assertEquals("绑定微信：\n微信小明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void myAccountShowsFiguresVipEndAndTakesTheRealNameCheck() throws Exception {
        StandIn.login("13813815678"); // the middle digits 1381 also begin the number
        StandIn.call("/__stub/credit?uid=10001&money=100");
        MineActivity m = mine();
        grid(m, 0);
        ActivityController<UserDetailActivity> c = Robolectric.buildActivity(UserDetailActivity.class, next(m, UserDetailActivity.class)).setup();
        final UserDetailActivity u = c.get();
        StandIn.until(() -> "100.00".equals(text(u, R.id.total)) && u.findViewById(R.id.pay).getVisibility() == View.VISIBLE);
        assertEquals("10001", text(u, R.id.uid));
        assertEquals("138****5678", text(u, R.id.phone));
        assertEquals("100.00", text(u, R.id.count));
        assertEquals("未认证", text(u, R.id.t1));
        assertEquals("未绑定", text(u, R.id.t5));
        assertEquals("充值", text(u, R.id.tt6));
        assertEquals("手机未安装微信", click(u, R.id.weixin));

        u.findViewById(R.id.vip).performClick();
        VipActivity v = open(u, VipActivity.class);
        assertEquals("开通成功", click(v, R.id.sure));
        c.pause().resume();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 30);
        final String vip = "vip" + new SimpleDateFormat("yy-MM-dd").format(end.getTime()) + "到期";
        StandIn.until(() -> vip.equals(text(u, R.id.n6)) && "70.00".equals(text(u, R.id.total)));
        assertEquals("续费", text(u, R.id.tt6));

        assertEquals("您未实名认证，请先实名认证", click(u, R.id.cash));
        UserDetail2Activity r = open(u, UserDetail2Activity.class);
        type(r, R.id.name, "张三");
        type(r, R.id.idcard, "1101011990");
        assertEquals("请输入15或18位身份证号码", click(r, R.id.sure));
        type(r, R.id.idcard, "11010119900307123X");
        assertEquals("认证成功", click(r, R.id.sure));
        assertTrue(r.isFinishing());
        c.pause().resume();
        assertEquals(" 已认证", text(u, R.id.t1));
        u.findViewById(R.id.name).performClick();
        assertEquals("张三\n11010119900307123X", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        u.findViewById(R.id.alipay).performClick();
        AddBankActivity b = open(u, AddBankActivity.class);
        type(b, R.id.bank_name, "zs@example.com");
        type(b, R.id.bank_home, "张三");
        assertEquals("添加成功", click(b, R.id.sure));
        c.pause().resume();
        StandIn.until(() -> "已绑定".equals(text(u, R.id.t3)));
        u.findViewById(R.id.alipay).performClick();
        assertEquals("zs@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        u.findViewById(R.id.cash).performClick();
        next(u, BankListActivity.class);
    }

    @Test
    public void settingsThemeUpdateAndLogoutAfterWhichTheSessionIsNotRestored() throws Exception {
        StandIn.login(PHONE);
        MineActivity m = mine();
        grid(m, 5);
        SettingActivity s = open(m, SettingActivity.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.exit).getVisibility());

        s.findViewById(R.id.theme).performClick();
        ThemeActivity t = open(s, ThemeActivity.class);
        assertEquals("可爱卡通", text(t, R.id.t1));
        t.findViewById(R.id.choose2).performClick();
        assertEquals("暖色背景", text(t, R.id.t1));
        assertEquals(2, AndroidTools.getSharedPreferencesInt(t, "theme", "day"));
        assertEquals(2, AndroidTools.getSharedPreferencesInt(t, "theme", "week"));

        assertEquals("请先安装QQ客户端", click(s, R.id.feedback));
        s.findViewById(R.id.xieyi).performClick();
        assertEquals("用户协议", next(s, WebActivity.class).getStringExtra("title"));
        ShadowDialog.reset();
        s.findViewById(R.id.update).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bmob_update_content)).getText().toString()
                .contains("最新版本:1.1"));
        assertTrue(StandIn.log().contains("TLS GET /zq/json/zqdk.json"));

        final int from = StandIn.log().length();
        s.findViewById(R.id.exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> StringTools.User_ID == 0);
        assertEquals("帐户已退出", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        StandIn.until(() -> StandIn.log().substring(from).contains("/zq/sign_out.php"));
        m.onResume(); // back on the "mine" tab: logged out, no recharge/withdraw row
        assertEquals("点我登录", text(m, R.id.name));
        assertEquals(View.GONE, m.findViewById(R.id.login_yes).getVisibility());

        assertEquals("点我登录", text(restart(), R.id.name));
        assertEquals(0, StringTools.User_ID);
        assertTrue(StandIn.log().substring(from).contains("/zq/a4_userinfo.php"));
        assertTrue(StandIn.log().substring(from).contains("登录已失效"));
    }
}
