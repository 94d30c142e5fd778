package com.quavebex.dkb;

import static com.quavebex.dkb.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.user.DkDetailActivity;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.SettingActivity;
import com.quavebex.dkb.user.ThemeActivity;
import com.quavebex.dkb.util.StringTools;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The hall (tab A), a slot's board, the morning day/week board. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
    static final String A = "13800000101", B = "13800000102";

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /** The screen the app started last, after its 500 ms start delay. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen;
    }

    static <T extends Activity> T board(MainTabActivity tabs, int pos, Class<T> cls) {
        tabs.findViewById(R.id.radio_button0).performClick();
        Activity hall = tabs.getLocalActivityManager().getActivity("A");
        ((ListView) hall.findViewById(R.id.listview)).performItemClick(null, pos, pos);
        return next(hall, cls);
    }

    /** The app launched again: clock sync, saved session restored. */
    static MainTabActivity relaunch() throws Exception {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, MainTabActivity.class);
    }

    /** Logs in with money: the stand-in's top-up, then a fresh login reads it. */
    static void loginWith(String phone, int money) throws Exception {
        StringTools.User_ID = 0;
        StandIn.login(phone);
        StandIn.call("/__stub/credit?uid=" + StringTools.User_ID + "&money=" + money);
        StringTools.User_ID = 0;
        StandIn.login(phone);
    }

    /** A finger pulls the view down and lets go. */
    static void pull(View v) {
        for (int[] m : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 70},
                {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
        }
    }

    static View find(View v, Predicate<View> which) {
        View f = v.getVisibility() == View.VISIBLE && which.test(v) ? v : null;
        for (int i = 0; f == null && v.getVisibility() == View.VISIBLE && v instanceof ViewGroup
                && i < ((ViewGroup) v).getChildCount(); i++) {
            f = find(((ViewGroup) v).getChildAt(i), which);
        }
        return f;
    }

    /** The board's page of this stake ("当前 N 人参与M元挑战"). */
    static View page(Activity board, String money) {
        View v = find(board.getWindow().getDecorView(),
                p -> p.getId() == R.id.people && ((TextView) p).getText().toString().contains("人参与" + money + "元挑战"));
        while (v != null && !(v.getParent() instanceof ViewPager)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Texts of views under a screen or view; "" for a hidden one. */
    static String text(Object in, int... ids) {
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            View v = root.findViewById(ids[i]);
            b.append(i > 0 ? " " : "").append(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "");
        }
        return b.toString();
    }

    static String at(Activity board, String money, int... ids) {
        View page = page(board, money);
        return page == null ? "" : text(page, ids);
    }

    static void clock(String at) throws Exception {
        StandIn.call("/__stub/clock?at=" + at);
    }

    static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog tap(Activity board, String money, int id) {
        page(board, money).findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void slotBoardTwoUsersBookARoundOneChecksIn() throws Exception {
        clock("2000");
        MainTabActivity tabs = AppStartTest.start();
        for (String phone : new String[]{A, B}) {
            loginWith(phone, 20);
            Home3Activity board = board(tabs, 0, Home3Activity.class);
            if (phone.equals(A)) {   // first run: the tutorial, "sure" on its fourth page
                Dialog first = ShadowDialog.getLatestDialog();
                ((ViewPager) first.findViewById(R.id.in_viewpager)).setCurrentItem(3);
                StandIn.settle(100);
                find(first.getWindow().getDecorView(), v -> v.getId() == R.id.sure).performClick();
            }
            until(() -> page(board, "5") != null);
            assertEquals("打卡时间06:00-06:30 支付5元参与打卡", at(board, "5", R.id.time, R.id.bt1));
            tap(board, "5", R.id.bt1).findViewById(R.id.sure).performClick();
            toast("预约打卡成功,请关注打卡时间。");
            until(() -> at(board, "5", R.id.bt1, R.id.countdowntext).startsWith(" 打卡倒计时：09小时"));
            until(() -> phone.equals(A) || at(board, "5", R.id.people, R.id.money).equals("当前 2 人参与5元挑战 10"));
        }

        // next morning inside 06:00-06:30 B checks in; a pull refreshes the figures
        clock("0620&days=1");
        Home3Activity board = board(relaunch(), 0, Home3Activity.class);
        until(() -> at(board, "5", R.id.bt1).equals("点击打卡"));
        tap(board, "5", R.id.bt1);
        toast("打卡成功");
        until(() -> at(board, "5", R.id.bt1).equals("已打卡"));
        pull(board.findViewById(R.id.pull_refresh_scrollview));
        until(() -> at(board, "5", R.id.success).equals("1人") && text(board, R.id.top_info3).equals("1次"));
    }

    @Test
    public void shortOfMoneyOpensRechargeAndACheckInAfterTheWindowIsRefused() throws Exception {
        clock("2000");
        MainTabActivity tabs = AppStartTest.start();
        StandIn.login(A);
        Home3Activity evening = board(tabs, 4, Home3Activity.class);
        until(() -> page(evening, "1") != null);
        tap(evening, "1", R.id.bt1);
        assertEquals("当前账户总额0.0元,余额不足，需要充值了", ShadowToast.getTextOfLatestToast());
        next(evening, PayActivity.class);
        loginWith(A, 5);
        tap(evening, "1", R.id.bt1).findViewById(R.id.sure).performClick();
        toast("预约打卡成功,请关注打卡时间。");

        // next evening 18:20 the board offers the check-in; at 18:40 (app clock synced again) the tap is refused
        clock("1820&days=1");
        Home3Activity board = board(relaunch(), 4, Home3Activity.class);
        until(() -> at(board, "1", R.id.bt1).equals("点击打卡"));
        clock("1840&days=1");
        relaunch();
        tap(board, "1", R.id.bt1);
        assertEquals("不在打卡时间。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hallOpensEachBoardInTheThemePickedInSettings() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        tabs.findViewById(R.id.radio_button3).performClick();
        Activity mine = tabs.getLocalActivityManager().getActivity("D");
        ((GridView) mine.findViewById(R.id.grid1)).performItemClick(null, 5, 5);
        SettingActivity settings = next(mine, SettingActivity.class);
        settings.findViewById(R.id.theme).performClick();
        ThemeActivity theme = next(settings, ThemeActivity.class);
        theme.findViewById(R.id.choose4).performClick();
        assertEquals("青枝绿叶", text(theme, R.id.t1));

        Activity hall = tabs.getLocalActivityManager().getActivity("A");
        assertEquals("打卡大厅", text(hall, R.id.title));
        ListView list = (ListView) hall.findViewById(R.id.listview);
        assertEquals("打卡挑战 06:00-08:00", list.getItemAtPosition(6));
        for (int i = 0; i < 7; i++) {
            Activity board = i < 6 ? board(tabs, i, Home3Activity.class) : board(tabs, i, HomeActivity.class);
            if (i < 6) {
                assertEquals(StringTools.DK_NAME[i], list.getItemAtPosition(i));
                assertEquals(StringTools.DK_NAME[i], text(board, R.id.title));
            }
            until(() -> page(board, "1") != null);
            assertEquals(board.getResources().getDrawable(R.drawable.home_bg6).getConstantState(),
                    page(board, "1").findViewById(R.id.theme).getBackground().getConstantState());
        }
    }

    @Test
    public void aPullWithNoRoundsLeftEmptiesTheBoardsAndTheyComeBackAfterAPause() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        for (int pos : new int[]{0, 6}) {
            Activity board = pos < 6 ? board(tabs, pos, Home3Activity.class) : board(tabs, pos, HomeActivity.class);
            until(() -> page(board, "1") != null);
            StandIn.call("/__stub/stakes?slotStakes=&morningDayStakes=&morningWeekStakes=");
            pull(board.findViewById(R.id.pull_refresh_scrollview));
            until(() -> ((ViewPager) board.findViewById(R.id.in_viewpager)).getAdapter().getCount() == 0);
            assertFalse(ShadowToast.showedToast("请求异常"));
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(board);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(board);
            StandIn.reset();
        }
    }

    @Test
    public void morningBoardTwoUsersBookADayRoundOneChecksInBetweenSixAndEight() throws Exception {
        clock("2000");
        MainTabActivity tabs = AppStartTest.start();
        String booked = "温馨提示：您已预约明日打卡，记得打卡哦！";
        for (String phone : new String[]{A, B}) {
            loginWith(phone, 20);
            HomeActivity board = board(tabs, 6, HomeActivity.class);
            until(() -> page(board, "5") != null);
            tap(board, "5", R.id.bt1).findViewById(R.id.sure).performClick();
            toast("预约打卡成功");
            until(() -> at(board, "5", R.id.tig, R.id.bt1, R.id.countdowntext).startsWith(booked + "  打卡倒计时：09小时"));
        }

        clock("0610&days=1");
        HomeActivity board = board(relaunch(), 6, HomeActivity.class);
        until(() -> at(board, "5", R.id.people, R.id.money, R.id.tig).equals("当前 2 人参与5元挑战 10 " + booked));
        tap(board, "5", R.id.bt1);
        toast("打卡成功！！！");
        until(() -> at(board, "5", R.id.success, R.id.tig).equals("1人 " + booked));
        board.findViewById(R.id.menu).performClick();
        assertEquals(0, next(board, DkDetailActivity.class).getIntent().getIntExtra("type", -1));
    }
}
