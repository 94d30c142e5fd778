/*
 * Robolectric tests for the check-in screens: booking from the hall, my check-ins in two fragments
 * (in progress and ended), one check-in's board, and the records screen. Time moves through
 * StandIn's clock call. synced then waits until the app's DELAY follows that clock, starting the
 * app again if needed. The screens load after posted delays, so await alternates moving the main
 * looper with short real sleeps. Views are found by the text they show. setUp starts the app once
 * into tabs, and book and myCheckins navigate from it. Each test first sets up users, bookings and
 * rooms, then lists and opens them.
 */
package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavebex.dkb.dk.DkAddActivity;
import com.quavebex.dkb.dk.DkGoActivity;
import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.fragment.DkInfo1Fragment;
import com.quavebex.dkb.fragment.DkInfo2Fragment;
import com.quavebex.dkb.user.DkDetailActivity;
import com.quavebex.dkb.user.RoomDetailActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.StringTools;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My check-ins (DkInfoActivity), one check-in's board (DkGoActivity), records (DkDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class MyCheckinsTest {
    /**
     * The app's tab host, started in setUp and shared by book and myCheckins.
     */
    private MainTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        // Sets the StandIn clock to 12:00 today. The returned shift is what the app's DELAY must
        // cancel.
        long shift = clock("1200", 0);
        tabs = AppStartTest.start();
        synced(shift);
    }

    @Test
    public void myCheckinsOpenTheCheckinOrTheRoom() throws Exception {
        // Books the official check-in in hall row 0 and creates a room, so the in-progress list
        // holds two rows.
        loginWith("13800000001", 10);
        book(0, 1);
        String rid = room();

        ListView list = list(myCheckins(), DkInfo1Fragment.class, 2);
        View official = row(list, "早起打卡"), room = row(list, "用户0001");
        // The official round lasts 1 day and the room 3, as set in room(), hence 0/1天 and 0/3天.
        assertEquals("[早起打卡, 等待中, 1元, 1人, " + ymd(1, "yy-MM-dd") + ", 06:00-06:30, 0/1天]", texts(official).toString());
        assertEquals("[用户0001, 等待中, 1元, 1人, " + ymd(1, "yy-MM-dd") + ", 09:00-09:30, 0/3天]", texts(room).toString());

        Intent go = click(list, official);
        assertEquals(DkGoActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("0600", go.getStringExtra("stime"));
        // The round id is tomorrow's yyMMdd followed by "0600-1".
        assertEquals(ymd(1) + "0600-1", go.getStringExtra("rid"));
        assertEquals("官方", go.getStringExtra("nickname2"));
        Intent detail = click(list, room);
        assertEquals(RoomDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(rid, detail.getStringExtra("rid"));
        assertEquals("用户0001", detail.getStringExtra("nickname2"));
        // Also checks that the pull fails cleanly offline and that the screen's timer thread ends
        // with it.
        pullOffline(list);
        timerEndsWith(DkInfoActivity.class);
    }

    @Test
    public void checkinBoardChecksInAndTheRoundEndsWithItsFigures() throws Exception {
        // Two users book the same round, so it has 2 participants.
        loginWith("13800000002", 10);
        book(0, 1);
        loginWith("13800000001", 10);
        book(0, 1);
        room();
        ListView list = list(myCheckins(), DkInfo1Fragment.class, 2);
        Intent go = click(list, row(list, "早起打卡"));

        Activity board = Robolectric.buildActivity(DkGoActivity.class, go).setup().get();
        // Waits for the first load's notice and the countdown to both appear.
        await(() -> find(board, "温馨提示：您已预约明日打卡，记得打卡哦！") != null && seen(board, "打卡倒计时："));
        assertEquals("早起打卡", ((TextView) board.findViewById(R.id.title)).getText().toString());
        assertTrue(seen(board, "当前 2 人参与1元挑战"));
        // the next day's round of the same check-in: book again
        ShadowToast.reset();
        // Books the next day's round of the same check-in from this board.
        find(board, "支付1元参与打卡").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        await(() -> "预约打卡成功,请关注打卡时间和日期".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> find(board, "支付1元参与打卡") == null);

        // tomorrow inside the window: check in
        synced(clock("0610", 1));
        Activity board2 = Robolectric.buildActivity(DkGoActivity.class, go).setup().get();
        await(() -> seen(board2, "点击打卡"));
        ShadowToast.reset();
        find(board2, "点击打卡").performClick();
        await(() -> "打卡成功".equals(ShadowToast.getTextOfLatestToast()) && find(board2, "已打卡") != null);

        // after the window the round has ended: one success, one failure, the failed stake is won
        synced(clock("0640", 1));
        DkInfoActivity info = myCheckins();
        ListView ended = list(info, DkInfo2Fragment.class, 2);
        // 2 people, 1 success, 1 failure, a 1元 stake and the result 成功.
        assertEquals("[早起打卡, " + ymd(1) + "0600-1, 2人, 1人, 1人, 1元, 成功]", texts(row(ended, "早起打卡")).toString());
        assertEquals("房间取消", ((TextView) row(ended, "用户0001").findViewById(R.id.status)).getText().toString());
        assertEquals(RoomDetailActivity.class.getName(), click(ended, row(ended, "早起打卡")).getComponent().getClassName());
        pullOffline(ended);
        // in progress: the round booked again, whose board now shows the top three
        list = list(info, DkInfo1Fragment.class, 1);
        assertEquals("[早起打卡, 等待中, 1元, 1人, " + ymd(2, "yy-MM-dd") + ", 06:00-06:30, 0/1天]",
                texts(row(list, "早起打卡")).toString());
        Activity board3 = Robolectric.buildActivity(DkGoActivity.class, click(list, row(list, "早起打卡"))).setup().get();
        await(() -> "1次".equals(((TextView) board3.findViewById(R.id.top_info3)).getText().toString()));
        assertEquals("用户0001 1元 用户0001 1元", ((TextView) board3.findViewById(R.id.top_nick1)).getText() + " "
                + ((TextView) board3.findViewById(R.id.top_info1)).getText() + " " + ((TextView) board3.findViewById(R.id.top_nick2)).getText()
                + " " + ((TextView) board3.findViewById(R.id.top_info2)).getText());

        // A records intent without "type" goes through DkAddActivity's menu. Slot 0600 loads
        // v2_dk_info.php with this round and the finished one.
        ListView records = records(new Intent().putExtra("stime", "0600"), "v2_dk_info.php", 2).getRefreshableView();
        assertEquals("[1元打卡(06:00-06:30), 打卡进行中, " + ymd(2, "MM-dd") + ", 0]", texts(rowAt(records, 0)).toString());
        List<String> done = texts(rowAt(records, 1));
        assertEquals("[1元打卡(06:00-06:30), 打卡成功]", done.subList(0, 2).toString());
        // The check-in happened at 06:10 plus the seconds the test took, so only the "06:1" prefix
        // is fixed.
        assertTrue(done.get(2), done.get(2).startsWith(ymd(1, "MM-dd") + " 06:1"));
        assertEquals("1", done.get(3));
    }

    @Test
    public void recordsTypePicksThePathAndPullReloads() throws Exception {
        loginWith("13800000001", 10);
        // The 0700 slot loads v2_dk_info2.php and starts empty.
        PullToRefreshListView breakfast = records(new Intent().putExtra("stime", "0700"), "v2_dk_info2.php", 0);
        // Books hall rows 1 and 6. The board from row 6 is kept for its menu.
        book(1, 1);
        Activity morning = book(6, 1);
        // the reply is read off the main thread; the shown list takes it only on the main thread
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        int from = StandIn.log().length();
        ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(breakfast)).onRefresh(breakfast);
        for (int i = 0; i < 150 && !StandIn.log().substring(from).contains("POST /zq/v2_dk_info2.php"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // The reply has arrived, but the shown list still has 0 rows because it takes the reply
        // only on the main thread.
        assertEquals(0, rows(breakfast.getRefreshableView()).getCount());
        // A real drag runs the main looper through await, so the booking now shows.
        pull(breakfast, "v2_dk_info2.php");
        assertEquals(1, rows(breakfast.getRefreshableView()).getCount());
        assertEquals("[1元打卡(07:00-07:30), 打卡进行中, " + ymd(1, "MM-dd") + ", 0]",
                texts(rowAt(breakfast.getRefreshableView(), 0)).toString());

        Intent next = next(() -> morning.findViewById(R.id.menu).performClick());
        // This board's menu opens records with type 0, which loads dk_detail.php.
        assertEquals(0, next.getIntExtra("type", -1));
        ListView daily = records(next, "dk_detail.php", 1).getRefreshableView();
        assertEquals("[1元打卡(06:00-08:00), 打卡进行中, " + ymd(1, "MM-dd") + ", 0]", texts(rowAt(daily, 0)).toString());
        // The user booked nothing in the 0600 slot, so those records are empty.
        records(new Intent().putExtra("stime", "0600"), "v2_dk_info.php", 0);
    }

    // ---- helpers ----

    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like StandIn.until, but lets the main looper's clock move (the screens post their first load 500 ms later). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 150 tries, each moving the looper 100 ms and then sleeping 40 ms in real time.
        for (int i = 0; i < 150; i++) {
            run(100);
            if (condition.call()) {
                return;
            }
            Thread.sleep(40);
        }
        throw new AssertionError("timed out waiting");
    }

    static long clock(String at, int days) throws Exception {
        // The clock call answers with the shift as text, which is trimmed before parsing.
        return Long.parseLong(StandIn.call("/__stub/clock?at=" + at + "&days=" + days).trim());
    }

    /** The app's clock offset (DELAY) follows the stand-in's clock at each start; starts the app again when needed. */
    static void synced(long shift) throws Exception {
        // DELAY should be about -shift, within 2 s. If it is further off, building MainActivity
        // again makes the app read the clock anew.
        if (Math.abs(StringTools.DELAY + shift) > 2) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        StandIn.until(() -> Math.abs(StringTools.DELAY + shift) <= 2);
    }

    static String ymd(int days) {
        return ymd(days, "yyMMdd");
    }

    static String ymd(int days, String pattern) {
        // The L suffix keeps days × 86400000 in long. In int it would overflow from 25 days on.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Logs in, has the stand-in top the account up, and logs in again so that the app knows the balance. */
    static void loginWith(String phone, int money) throws Exception {
        // Two passes: log in and credit, then log in again so the app reads the credited balance.
        // User_ID is zeroed before each login so no earlier user's id is left in it.
        for (int i = 0; i < 2; i++) {
            StringTools.User_ID = 0;
            StandIn.login(phone);
            if (i == 0) {
                StandIn.call("/__stub/credit?uid=" + StringTools.User_ID + "&money=" + money);
            }
        }
    }

    /** A room (another area's screens make it), its creator its first member; through the app's own envelope. */
    static String room() throws Exception {
        // A 3-day room from tomorrow to day 3, 09:00-09:30, with a stake of 1. The reply's rid is
        // returned.
        String rid = post("/zq/a4_room_set.php", "day", 3, "sdate", ymd(1), "edate", ymd(3), "stime", "0900", "etime", "0930",
                "money", "1", "deposit", "1.0", "hundred", "0", "did", "r1", "nickname", "", "touxiang", "").getString("rid");
        return rid;
    }

    /** Opens row {@code row} of the hall and books the board's page whose button offers {@code money} 元. */
    Activity book(int row, int money) throws Exception {
        tabs.getTabHost().setCurrentTab(0);
        Activity hall = tabs.getLocalActivityManager().getActivity("A");
        ListView rows = hall.findViewById(R.id.listview);
        // The hall row decides which board class starts. It is built by name from the intent.
        Intent next = next(() -> rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row));
        Activity board = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        String offer = "支付" + money + "元参与打卡";
        await(() -> find(board, offer) != null);
        ShadowToast.reset();
        find(board, offer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("预约打卡成功"));
        return board;
    }

    /** The "mine" tab, grid item 我的打卡. */
    DkInfoActivity myCheckins() throws Exception {
        tabs.getTabHost().setCurrentTab(3);
        Activity mine = tabs.getLocalActivityManager().getActivity("D");
        GridView grid = mine.findViewById(R.id.grid1);
        // Grid position 2 is the check-ins item.
        Intent next = next(() -> grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2));
        assertEquals(DkInfoActivity.class.getName(), next.getComponent().getClassName());
        DkInfoActivity info = Robolectric.buildActivity(DkInfoActivity.class, next).setup().get();
        assertEquals("我的打卡", ((TextView) info.findViewById(R.id.title)).getText().toString());
        return info;
    }

    /** The list of the hosted fragment of that class, once it holds {@code rows} rows. */
    static ListView list(FragmentActivity host, Class<? extends Fragment> cls, int rows) throws Exception {
        // A one-element array lets the lambda hand the list out.
        ListView[] out = new ListView[1];
        await(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                // A fragment's view is null until it is created, so those fragments are skipped
                // until the next try.
                if (cls.isInstance(f) && f.getView() != null) {
                    out[0] = ((PullToRefreshListView) f.getView().findViewById(R.id.lv_1)).getRefreshableView();
                }
            }
            return out[0] != null && rows(out[0]).getCount() == rows;
        });
        return out[0];
    }

    /**
     * The records screen (DkDetailActivity) from the given intent, or from the menu of DkAddActivity opened for a
     * slot (its only caller with types 1 and 2); checks the path it loads and the number of rows.
     */
    static PullToRefreshListView records(Intent intent, String path, int rows) throws Exception {
        // Intents without "type" go through DkAddActivity's menu, which supplies the type.
        if (!intent.hasExtra("type")) {
            Activity board = Robolectric.buildActivity(DkAddActivity.class, intent).setup().get();
            intent = next(() -> board.findViewById(R.id.menu).performClick());
        }
        assertEquals(DkDetailActivity.class.getName(), intent.getComponent().getClassName());
        int from = StandIn.log().length();
        Activity a = Robolectric.buildActivity(DkDetailActivity.class, intent).setup().get();
        PullToRefreshListView p = a.findViewById(R.id.lv_1);
        // Done once the path appears in the log after this offset and the refresh indicator has
        // stopped.
        await(() -> StandIn.log().substring(from).contains("POST /zq/" + path) && !p.isRefreshing());
        assertEquals(rows, rows(p.getRefreshableView()).getCount());
        return p;
    }

    /** A finger pulling the list down and letting go; waits for the reload from that path. */
    static void pull(PullToRefreshListView p, String path) throws Exception {
        int from = StandIn.log().length();
        drag(p);
        await(() -> StandIn.log().substring(from).contains("POST /zq/" + path) && !p.isRefreshing());
    }

    static void drag(PullToRefreshListView p) {
        // Down at y 50, then moves every 10 px to 450, then up at 500 ms: a 400 px pull.
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int y = 60; y <= 450; y += 10) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 450, 0));
    }

    /** A list of a screen's tab pulled down while the server is out of reach: the error shows and the pull ends. */
    static void pullOffline(ListView list) throws Exception {
        // The list's grandparent is the PullToRefreshListView.
        PullToRefreshListView p = (PullToRefreshListView) list.getParent().getParent();
        // Binding port 0 gets a free port. Closing it leaves a port that refuses connections, so
        // an HTTPS proxy set to it makes every request fail with ConnectException. The old value
        // is put back in finally.
        ServerSocket closed = new ServerSocket(0);
        String https = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "" + closed.getLocalPort());
        closed.close();
        try {
            ShadowToast.reset();
            drag(p);
            assertTrue(p.isRefreshing());
            // the pull empties the list and tells it so at once, before the next layout
            for (int i = 0; i < 100 && rows(list).getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(list.getAdapter().getCount(), list.getCount());
            await(() -> !p.isRefreshing());
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("java.net.ConnectException"));
        } finally {
            System.setProperty("https.proxyPort", https);
        }
    }

    /** Opens the screen and closes it: the timer thread that its list started ends with it. */
    static void timerEndsWith(Class<? extends FragmentActivity> cls) throws Exception {
        // java.util.Timer threads are named "Timer-N". Comparing with this snapshot finds only the
        // ones the screen started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity(cls).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        // Exactly one new timer, which must stop within 2 s of the screen being destroyed.
        assertEquals(1, timers.size());
        c.pause().stop().destroy();
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    static Adapter rows(ListView lv) {
        // The cast assumes the list has the header wrapper that PullToRefreshListView adds.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static View rowAt(ListView lv, int i) {
        return rows(lv).getView(i, null, lv);
    }

    static View row(ListView lv, String name) {
        for (int i = 0; i < rows(lv).getCount(); i++) {
            View v = rowAt(lv, i);
            if (name.equals(((TextView) v.findViewById(R.id.nickname)).getText().toString())) {
                // Stores the row's index on the view so that click can compute the list position.
                v.setTag(R.id.nickname, i);
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a row (the list's header comes first) and returns the screen it opens. */
    static Intent click(ListView lv, View row) {
        // +1 skips the header row that comes before the data rows.
        int i = (Integer) row.getTag(R.id.nickname) + 1;
        return next(() -> lv.performItemClick(row, i, i));
    }

    /** The screen an action opens (screens started earlier, e.g. by a restart, are passed over first). */
    static Intent next(Runnable action) {
        // Drains intents already queued, so the one returned comes from this action.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        action.run();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    static List<String> texts(View v) {
        return AppStartTest.texts(v, new ArrayList<String>());
    }

    static boolean seen(Activity a, String prefix) {
        for (String s : texts(a.getWindow().getDecorView())) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    static TextView find(View v, String text) {
        // Matches exactly, and only a TextView that is shown, so hidden copies of the same text
        // are skipped.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A signed call of the app's own envelope (CryptAES + MD5), for what another area's screens would set up. */
    static JSONObject post(String path, Object... kv) throws Exception {
        // Builds the app's request JSON: the login fields, the given key-value pairs in order,
        // then the time.
        JSONObject j = new JSONObject();
        j.put("uid", StringTools.User_ID);
        j.put("token", StringTools.TOKEN);
        j.put("sid", StringTools.SID);
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        // The time is in seconds, corrected by DELAY so it follows the server's clock.
        j.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
        String s = j.toString();
        // The plaintext JSON is sent encrypted, with its MD5 as the sign. The first object of the
        // reply array is returned.
        FormBody body = new FormBody.Builder().add("json", CryptAES.AES_Encrypt(s)).add("sign", AndroidTools.setMd5(s)).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://www.dkb-api.example" + path).post(body).build())
                .execute()) {
            return new JSONArray(r.body().string()).getJSONObject(0);
        }
    }
}
