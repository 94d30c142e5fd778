package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavebex.dkb.user.SettingActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.StringTools;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Consent, server clock and session restore, the tab shell, the update check, the web page. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    static final String AGREEMENT = "https://www.appserver.example/zq/ys.html";

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity splash() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.quavebex.dkb");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The app started again as a fresh process starts it (statics cleared, prefs kept); the tab screen it opens. */
    static MainTabActivity restart() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the earlier steps started
        }
        StringTools.User_ID = 0;
        StringTools.TOKEN = "";
        StringTools.SID = "";
        StringTools.DELAY = 0;
        final MainActivity splash = splash();
        StandIn.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
    }

    static List<String> mineTexts(MainTabActivity tabs) {
        tabs.getTabHost().setCurrentTabByTag("D");
        return AppStartTest.texts(tabs.getLocalActivityManager().getActivity("D").getWindow().getDecorView(), new ArrayList<String>());
    }

    /** A dialog button's click reaches its listener through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentDialogDisagreeQuitsAgreeIsRemembered() throws Exception {
        MainActivity splash = splash();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertEquals("用户协议与隐私政策", ((TextView) consent.findViewById(R.id.title)).getText().toString());
        assertEquals(AGREEMENT, shadowOf((WebView) consent.findViewById(R.id.webview)).getLastLoadedUrl());
        consent.findViewById(R.id.tv1).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(0, AndroidTools.getSharedPreferencesInt(app(), "config", "first2"));

        AppStartTest.start();   // 同意
        assertEquals(1, AndroidTools.getSharedPreferencesInt(app(), "config", "first2"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        final MainActivity again = splash();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, again.findViewById(R.id.sure).getVisibility());
        StandIn.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainTabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashCheckboxAndButton() throws Exception {
        MainActivity splash = splash();
        ShadowDialog.getLatestDialog().dismiss();
        View sure = splash.findViewById(R.id.sure);
        assertEquals(View.VISIBLE, sure.getVisibility());
        sure.performClick();
        assertEquals("请先勾选同意用户协议!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        ((CheckBox) splash.findViewById(R.id.cb_xieyi)).setChecked(true);
        sure.performClick();
        assertEquals(MainTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AndroidTools.getSharedPreferencesInt(app(), "config", "first2"));
    }

    @Test
    public void agreementRowOpensWebPageAndBackClosesIt() throws Exception {
        MainActivity splash = splash();
        splash.findViewById(R.id.xieyi).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals(AGREEMENT, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void serverClockAndSavedSessionAtStart() throws Exception {
        StandIn.call("/__stub/clock?shift=-7200");
        AppStartTest.start();
        StandIn.login("13800138000");
        int uid = StringTools.User_ID;
        String token = StringTools.TOKEN;
        int from = StandIn.log().length();
        MainTabActivity tabs = restart();
        StandIn.until(() -> Math.abs(StringTools.DELAY - 7200) <= 5);
        assertTrue(StandIn.log().substring(from).contains("TLS POST /zq/a4_userinfo.php"));
        assertEquals(uid, StringTools.User_ID);
        assertEquals(token, StringTools.TOKEN);
        List<String> mine = mineTexts(tabs);
        assertTrue(mine.toString(), mine.contains("用户8000"));
        assertTrue(mine.toString(), mine.contains("手机号码:138****8000"));
        assertTrue(mine.toString(), mine.contains("用户  I  D:" + uid));
    }

    @Test
    public void staleSessionOpensTabsLoggedOut() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        StandIn.login("13800138001");
        mineTexts(tabs);
        GridView grid = (GridView) tabs.getLocalActivityManager().getActivity("D").findViewById(R.id.grid1);
        grid.performItemClick(null, 5, 5);   // 设置
        Activity mine = tabs.getLocalActivityManager().getActivity("D");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.exit).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("帐户已退出", ShadowToast.getTextOfLatestToast());
        StandIn.until(() -> StandIn.log().contains("/zq/sign_out.php"));

        int from = StandIn.log().length();
        tabs = restart();
        assertTrue(StandIn.log().substring(from).contains("登录已失效"));
        assertEquals(0, StringTools.User_ID);
        assertTrue(mineTexts(tabs).contains("点我登录"));
    }

    @Test
    public void unreachableServerStillReachesTheTabs() throws Exception {
        AppStartTest.start();
        StandIn.login("13800138002");
        ServerSocket closed = new ServerSocket(0);
        final int dead = closed.getLocalPort();
        closed.close();
        String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyPort", "" + dead);
        System.setProperty("https.proxyPort", "" + dead);
        try {
            MainTabActivity tabs = restart();
            assertEquals(0, StringTools.User_ID);
            StandIn.until(() -> ShadowToast.showedToast("网络连接失败：java.net.ConnectException: Failed to connect to /127.0.0.1:" + dead));
            assertTrue(mineTexts(tabs).contains("点我登录"));
        } finally {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    @Test
    public void tabsSwitchJumpOnBroadcastAndAskBeforeExit() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        RadioButton[] buttons = {tabs.mButton1, tabs.mButton2, tabs.mButton3, tabs.mButton4, tabs.mButton5};
        Object[][] icons = {{tabs.mDrawable1_1, tabs.mDrawable1_2}, {tabs.mDrawable2_1, tabs.mDrawable2_2},
                {tabs.mDrawable3_1, tabs.mDrawable3_2}, {tabs.mDrawable4_1, tabs.mDrawable4_2}, {tabs.mDrawable5_1, tabs.mDrawable5_2}};
        for (int i : new int[] {1, 2, 3, 4, 0}) {
            buttons[i].performClick();
            assertEquals("ABCDE".substring(i, i + 1), tabs.getTabHost().getCurrentTabTag());
            for (int j = 0; j < 5; j++) {
                assertSame(icons[j][j == i ? 1 : 0], buttons[j].getCompoundDrawables()[1]);
            }
        }
        tabs.sendBroadcast(new Intent(StringTools.HTTP_ACTION).putExtra(StringTools.MSG_UP, StringTools.MSG_ROOM));
        StandIn.until(() -> "C".equals(tabs.getTabHost().getCurrentTabTag()));
        tabs.sendBroadcast(new Intent(StringTools.HTTP_ACTION).putExtra(StringTools.MSG_UP, StringTools.MSG_TOP));
        StandIn.until(() -> "B".equals(tabs.getTabHost().getCurrentTabTag()));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        tabs.dispatchKeyEvent(back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出软件？", shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        tabs.dispatchKeyEvent(back);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf((Activity) tabs).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(tabs);   // its receiver goes with it
        shadowOf(RuntimeEnvironment.getApplication()).assertNoBroadcastListenersOfActionRegistered(tabs, StringTools.HTTP_ACTION);
    }

    /** Waits for the update dialog the version check shows, returns it. */
    static Dialog updateDialog() throws Exception {
        StandIn.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bmob_update_content) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until checkVer hands the downloaded file to the installer; returns the file. */
    static File installed(Activity tabs) throws Exception {
        StandIn.until(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent install = shadowOf((Activity) tabs).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        return new File(install.getData().getPath());
    }

    @Test
    public void newerReleaseShowsUpdateDialogAndDownloadsIt() throws Exception {
        StandIn.call("/__stub/release?code=2&name=1.1");
        MainTabActivity tabs = AppStartTest.start();
        Dialog update = updateDialog();
        assertEquals("当前为非wifi环境,请确保流量是否足够更新 \n\n最新版本:1.1\n更新大小:8.6M \n\n更新内容:\n1. 修复已知问题\n2. 优化打卡体验",
                ((TextView) update.findViewById(R.id.bmob_update_content)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.bmob_update_wifi_indicator).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.bmob_update_id_cancel).getVisibility());
        update.findViewById(R.id.bmob_update_link).performClick();
        assertEquals("https://www.app.example/", shadowOf((Activity) tabs).getNextStartedActivity().getDataString());

        int from = StandIn.log().length();
        update.findViewById(R.id.bmob_update_id_ok).performClick();
        assertFalse(update.isShowing());
        File apk = installed(tabs);
        assertTrue(StandIn.log().substring(from).contains("GET /apk/dkb.apk -> 200 " + apk.length() + " bytes"));
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(zip.getEntry("README.txt") != null);
        }
    }

    @Test
    public void forcedUpdateOnWifiKeepsTheDialog() throws Exception {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StandIn.call("/__stub/release?code=3&name=1.2&force=true");
        MainTabActivity tabs = AppStartTest.start();
        Dialog update = updateDialog();
        assertTrue(((TextView) update.findViewById(R.id.bmob_update_content)).getText().toString().startsWith("最新版本:1.2\n"));
        assertEquals(View.GONE, update.findViewById(R.id.bmob_update_wifi_indicator).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.bmob_update_id_cancel).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        TextView ok = (TextView) update.findViewById(R.id.bmob_update_id_ok);
        ok.performClick();
        installed(tabs);
        assertTrue(update.isShowing());
        assertEquals("下载完成", ok.getText().toString());
    }
}
