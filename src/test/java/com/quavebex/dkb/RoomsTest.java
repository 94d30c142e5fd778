package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.user.AddRoomActivity;
import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.user.RoomDayActivity;
import com.quavebex.dkb.user.RoomDetailActivity;
import com.quavebex.dkb.user.RoomInfoActivity;
import com.quavebex.dkb.util.StringTools;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Rooms: the rooms tab, search, create, detail (join, check in), per-day records, joined rooms. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    static final String A = "13800000001", B = "13800000002", C = "13800000003";
    /**
     * Captured at class load, before any test shifts the default zone; tearDown puts it back so
     * later tests start from the real zone.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Static because create() writes the confirm dialog's text here for tests to check after it
     * returns.
     */
    static String info;
    String r1, r2;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    /** The stand-in's clock to day +days at hhmm; the device clock (new Date()) too, by its time zone. */
    static void clock(int days, String hhmm) throws Exception {
        // The stub answers with the shift in seconds, which is added to the zone's raw offset in
        // milliseconds: a shift of 3600 makes new Date() read one hour later in the default zone.
        long shift = Long.parseLong(StandIn.call("/__stub/clock?at=" + hhmm + "&days=" + days).trim());
        TimeZone.setDefault(new SimpleTimeZone((int) (ZONE.getRawOffset() + shift * 1000), "device"));
    }

    /** StandIn.until, moving the looper's clock (lists load 500 ms after opening). */
    static void later(Callable<Boolean> condition) throws Exception {
        StandIn.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Waits until the screen shows the expected text. */
    static void see(String expected, Callable<String> shown) throws Exception {
        // The finally turns a timeout into a comparison of expected and shown text rather than a
        // bare failure.
        try {
            later(() -> expected.equals(shown.call()));
        } finally {
            assertEquals(expected, shown.call());
        }
    }

    /** Logs in (the previous user leaves: StandIn.login waits for a new User_ID) with that balance. */
    static void login(String phone, int money) throws Exception {
        // Zeroing User_ID lets StandIn.login wait for the new user's id instead of accepting the
        // previous one.
        StringTools.User_ID = 0;
        StandIn.login(phone);
        // Credit goes to the id just set by the login, so it must come after StandIn.login.
        StandIn.call("/__stub/credit?uid=" + StringTools.User_ID + "&money=" + money);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the queued intent; it must name cls before the activity is
        // built through setup from that same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return (T) Robolectric.buildActivity(cls, next).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String texts(View v, String sep) {
        return String.join(sep, AppStartTest.texts(v, new ArrayList<String>()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ListAdapter rows(ListView list) {
        // The pull-to-refresh list wraps its rows in a HeaderViewListAdapter for the loading
        // header and footer; the inner adapter counts rooms only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.lv_1)).getRefreshableView();
    }

    static String row(ListView list, int i) {
        return texts(rows(list).getView(i, null, list), " ");
    }

    static void tap(ListView list, int i) {
        // Position i + 1 because the header sits at position 0.
        list.performItemClick(rows(list).getView(i, null, list), i + 1, i + 1);
    }

    static String day(int days, String pattern) {
        // Uses the saved ZONE, not the current default, so clock() shifts do not move these dates.
        return LocalDate.now(ZONE.toZoneId()).plusDays(days).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The rooms tab of a started app, once its list has loaded. */
    static RoomActivity tab() throws Exception {
        int from = StandIn.log().length();
        MainTabActivity tabs = AppStartTest.start();
        // Tab 2 of the host is registered under id "C".
        tabs.getTabHost().setCurrentTab(2);
        RoomActivity room = (RoomActivity) tabs.getLocalActivityManager().getActivity("C");
        PullToRefreshListView p = room.findViewById(R.id.lv_1);
        // Waits for a room-list request after the start and for the pull-to-refresh to finish, so
        // the first list is in place.
        later(() -> StandIn.log().indexOf("a4_room_list.php", from) > 0 && !p.isRefreshing());
        return room;
    }

    /** Fills the create screen, confirms (dialog text in info); the new room's id. */
    static String create(AddRoomActivity a, int money, int day, String hundred) throws Exception {
        // money and day are view ids of the choice buttons, so R.id.money4 with R.id.day1 picks
        // 20元 for 3天.
        a.findViewById(money).performClick();
        a.findViewById(day).performClick();
        ((EditText) a.findViewById(R.id.et2)).setText(hundred);
        a.findViewById(R.id.sure).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is saved before confirming, while it is still the latest dialog.
        info = shadowOf(d).getMessage().toString();
        int from = StandIn.log().length();
        ShadowToast.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(() -> toast() != null);
        // The new id is the 8 digits after 房间ID: in what StandIn logged since confirming; null
        // when no room was made.
        Matcher m = Pattern.compile("房间ID:(\\d{8})").matcher(StandIn.log().substring(from));
        return m.find() ? m.group(1) : null;
    }

    static ListView search(RoomSearchActivity s, String rid, int n) throws Exception {
        ((EditText) s.findViewById(R.id.rid)).setText(rid);
        int from = StandIn.log().length();
        s.findViewById(R.id.search).performClick();
        ListView l = list(s.getWindow().getDecorView());
        // Passes once a roomId.php request follows the click and the list holds exactly n rows.
        later(() -> StandIn.log().indexOf("roomId.php", from) > 0 && rows(l).getCount() == n);
        return l;
    }

    /** Pays to join: the detail's button, then 确定 in dialog_room_add. */
    static void join(RoomDetailActivity d) throws Exception {
        see("支付20元加入该房间打卡", () -> text(d, R.id.bt1));
        d.findViewById(R.id.bt1).performClick();
        ShadowToast.reset();
        // The dialog opened by bt1 is the latest one, so its sure button confirms the payment.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        later(() -> toast() != null);
    }

    /** Day -1, 23:30: A creates r1 (20元, 3天, 5%, 13:00-14:00), B r2 (10元, 10天, 10%) and joins r1; both had 100. */
    void twoRooms() throws Exception {
        // Creating at 23:30 on day -1 makes the rooms start on day 0, the "明天" of the create
        // dialog.
        clock(-1, "2330");
        login(A, 100);
        r1 = create(Robolectric.buildActivity(AddRoomActivity.class).setup().get(), R.id.money4, R.id.day1, "5");
        login(B, 100);
        r2 = create(Robolectric.buildActivity(AddRoomActivity.class).setup().get(), R.id.money3, R.id.day3, "10");
        RoomSearchActivity s = Robolectric.buildActivity(RoomSearchActivity.class).setup().get();
        // B joins A's r1, so r1 has 2 members and r2 only its owner.
        tap(search(s, r1, 1), 0);
        join(opened(s, RoomDetailActivity.class));
    }

    /** RoomInfoActivity from its own start (nothing opens it), once both tabs have loaded. */
    static RoomInfoActivity joined() throws Exception {
        int from = StandIn.log().length();
        RoomInfoActivity a = Robolectric.buildActivity(RoomInfoActivity.class).setup().get();
        // split with limit -1 keeps empty pieces, so 3 pieces means exactly two roomInfo requests,
        // one per tab.
        later(() -> StandIn.log().substring(from).split("v2_roomInfo.php", -1).length == 3
                && !pull(a, 0).isRefreshing() && !pull(a, 1).isRefreshing());
        return a;
    }

    static PullToRefreshListView pull(RoomInfoActivity a, int tab) {
        // Fragment 0 lists rooms in progress, fragment 1 the ended ones.
        return a.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.lv_1);
    }

    static ListView tab(RoomInfoActivity a, int tab) {
        return pull(a, tab).getRefreshableView();
    }

    /** The detail of row i of the joined rooms in progress, once loaded. */
    static RoomDetailActivity detail(int i) throws Exception {
        RoomInfoActivity a = joined();
        tap(tab(a, 0), i);
        int from = StandIn.log().length();
        RoomDetailActivity d = opened(a, RoomDetailActivity.class);
        later(() -> StandIn.log().indexOf("a4_room_id.php", from) > 0);
        // A short settle lets the loaded detail finish drawing before tests read it.
        StandIn.settle(300);
        return d;
    }

    /** Taps the offered 打卡; waits for the answer (and the reload after a success). */
    static void checkIn(RoomDetailActivity d, boolean ok) throws Exception {
        assertEquals("打卡", text(d, R.id.bt1));
        ShadowToast.reset();
        int from = StandIn.log().length();
        d.findViewById(R.id.bt1).performClick();
        // A refused check-in is done once the request is logged; a success also waits for the
        // detail reload logged after it.
        later(() -> StandIn.log().indexOf("v2_roomDk.php", from) > 0
                && (!ok || StandIn.log().indexOf("a4_room_id.php", StandIn.log().indexOf("v2_roomDk.php", from)) > 0));
        StandIn.settle(300);
    }

    @Test
    public void roomsTabListsSortsFiltersAndOpensItsScreens() throws Exception {
        RoomActivity room = tab();
        room.findViewById(R.id.gift).performClick();
        // Without a login, gift and tikuan both open LoginActivity instead of their screens.
        assertEquals("当前没有登陆，请登录！", toast());
        opened(room, LoginActivity.class);
        room.findViewById(R.id.tikuan).performClick();
        opened(room, LoginActivity.class);

        twoRooms();
        room.findViewById(R.id.sort1).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the fourth sort option; the toast confirms which one before the list reloads.
        shadowOf(sort).clickOnItem(3);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(() -> "你选择了打卡金最多".equals(toast()));
        assertEquals("打卡金最多↓", text(room, R.id.sort1));
        ListView l = list(room.getWindow().getDecorView());
        String date = day(0, "MM.dd");
        // r1 sorts first with the larger stake, and shows 2人 since B joined.
        see("用户0001 " + r1 + " 20元 2人 3天 " + date + " 13:00-14:00", () -> rows(l).getCount() == 2 ? row(l, 0) : "");
        assertEquals("用户0002 " + r2 + " 10元 1人 10天 " + date + " 13:00-14:00", row(l, 1));

        room.findViewById(R.id.sort2).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.day1, R.id.day2, R.id.money1, R.id.deposit1}) {
            filter.findViewById(id).performClick();   // 5天 off, 10天 on, 50元 and 10% off
        }
        filter.findViewById(R.id.sure).performClick();
        see("用户0002 " + r2 + " 10元 1人 10天 " + date + " 13:00-14:00", () -> rows(l).getCount() == 1 ? row(l, 0) : "");

        tap(l, 0);
        // A row opens the detail of that room's id.
        assertEquals("房间ID:" + r2, text(opened(room, RoomDetailActivity.class), R.id.rid));
        room.findViewById(R.id.rid).performClick();
        assertEquals("房间搜索", text(opened(room, RoomSearchActivity.class), R.id.title));
        room.findViewById(R.id.gift).performClick();
        assertEquals("创建房间", text(opened(room, AddRoomActivity.class), R.id.title));
        room.findViewById(R.id.tikuan).performClick();
        assertEquals("我的打卡", text(opened(room, DkInfoActivity.class), R.id.title));
    }

    @Test
    public void aReloadEmptiesTheRoomsListAndAPullEndsWhenTheServerIsUnreachable() throws Exception {
        twoRooms();
        RoomActivity room = tab();
        PullToRefreshListView p = room.findViewById(R.id.lv_1);
        ListView l = p.getRefreshableView();
        later(() -> l.getCount() == 4);   // the loading header, two rooms, the loading footer
        // Binding port 0 takes a free port; closing it leaves nothing listening, so connections
        // sent through that proxy port are refused.
        ServerSocket closed = new ServerSocket(0);
        String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        System.setProperty("https.proxyPort", "" + closed.getLocalPort());
        closed.close();
        try {
            room.findViewById(R.id.sort1).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            later(() -> toast().startsWith("java.net.ConnectException"));
            // After the failed reload only the loading header and footer remain: the list was
            // cleared before the request.
            assertEquals(2, l.getCount());   // the loading header and footer: the rooms are gone
            ShadowToast.reset();
            // A pull while the server stays unreachable must still end its refreshing state.
            BoardsTest.pull(p);
            later(() -> toast() != null);
            assertFalse(p.isRefreshing());
        } finally {
            // Restored in finally so later tests reach StandIn again.
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    @Test
    public void searchFindsARoomByItsIdAndNothingForAnUnknownId() throws Exception {
        twoRooms();
        RoomActivity room = tab();
        room.findViewById(R.id.rid).performClick();
        RoomSearchActivity s = opened(room, RoomSearchActivity.class);
        ((EditText) s.findViewById(R.id.rid)).setText("1234");
        s.findViewById(R.id.search).performClick();
        // A 4-digit id is refused locally with a toast, before any request.
        assertEquals("请填写八位房间ID", toast());

        String date = day(0, "MM.dd");
        ListView l = search(s, r1, 1);
        // For r1 the row's amount is 40元, twice the 20元 stake with two members; r2 with one member
        // shows its 10元.
        assertEquals("用户0001 " + r1 + " 40元 2人 3天 " + date + " 13:00-14:00", row(l, 0));
        search(s, r2, 1);
        assertEquals("用户0002 " + r2 + " 10元 1人 10天 " + date + " 13:00-14:00", row(l, 0));
        search(s, "00000000", 0);
        // The settle gives a late reply time to arrive, then the list must still be empty.
        StandIn.settle(300);
        assertEquals(0, rows(l).getCount());

        tap(search(s, r2, 1), 0);
        RoomDetailActivity d = opened(s, RoomDetailActivity.class);
        see("已加入,等待房间开启", () -> text(d, R.id.countdowntext));   // its owner is its first member
    }

    @Test
    public void createRoomGatesVipChoicesAndChargesStakeAndFee() throws Exception {
        clock(-1, "2330");
        // C with 30 can pay one 24.0元 room but not a second.
        login(C, 30);
        RoomActivity room = tab();
        room.findViewById(R.id.gift).performClick();
        AddRoomActivity a = opened(room, AddRoomActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gz).getVisibility());
        Spinner length = a.findViewById(R.id.slong), time = a.findViewById(R.id.time);
        assertEquals("30分钟(需vip)", length.getAdapter().getItem(3));
        // Item 3 needs vip: a toast refuses it and the time window stays at 13:00-14:00.
        length.setSelection(3);
        later(() -> "打卡时长10,20,30分钟需要vip才能开启".equals(toast()));
        assertEquals("13:00-14:00", time.getSelectedItem());
        a.findViewById(R.id.money5).performClick();
        assertEquals("该金额需要开通vip", toast());
        ((EditText) a.findViewById(R.id.et2)).setText("15");
        a.findViewById(R.id.sure).performClick();
        assertEquals("房主提成是0%-10%", toast());

        length.setSelection(1);
        // A length of item 1 moves the window's start to 13:10.
        later(() -> "13:10-14:00".equals(time.getSelectedItem()));
        String rid = create(a, R.id.money4, R.id.day1, "5");
        // Fee: 20% of 20元 is 4.0元, so the total is 20 + 4.0 = 24.0元.
        assertEquals("\n打卡日期:明天(" + day(0, "MM-dd") + ")\n\n打卡时间段:13:10-14:00\n\n打卡周期:3天\n\n打卡金额:20元"
                + "\n\n手续费:20%(4.0元)\n\n房主提成:5%\n\n累计支付:打卡金额+手续费=24.0元", info);
        assertEquals("创建房间成功！", toast());
        assertTrue(a.isFinishing());
        // Only 30 - 24 = 6 is left, below 24.0, so no room id is logged and create returns null.
        assertEquals(null, create(Robolectric.buildActivity(AddRoomActivity.class).setup().get(), R.id.money4, R.id.day1, "5"));
        assertEquals("余额不足,请先充值", toast());   // 30 - 24 left 6

        room.findViewById(R.id.sort1).performClick();
        // Confirming the sort dialog reloads the list, which now holds C's room.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView l = list(room.getWindow().getDecorView());
        see("用户0003 " + rid + " 20元 1人 3天 " + day(0, "MM.dd") + " 13:10-14:00", () -> rows(l).getCount() == 1 ? row(l, 0) : "");
    }

    @Test
    public void detailJoinsPaidAndChecksInInsideTheWindow() throws Exception {
        twoRooms();
        // C, with 50, later pays 20 to join r1 as third member.
        login(C, 50);
        RoomActivity room = tab();
        tap(list(room.getWindow().getDecorView()), 1);
        RoomDetailActivity d = opened(room, RoomDetailActivity.class);
        // A 3-day cycle from day 0 ends on day 2.
        String cycle = day(0, "yy.MM.dd") + "-" + day(2, "yy.MM.dd");
        see("当前房间 | 房间ID:" + r1 + " | 玩法说明 | 打卡周期:" + cycle + " | 打卡时间段:13:00-14:00 | 40 | 奖池(元) | 20 | 打卡金(元)"
                + " | 4 | 手续费(元) | 3 | 周期(天) | 5 | 房主提成(%) | 当前房间共有 2 人参与 | 每日打卡记录 > | 支付20元加入该房间打卡",
                () -> texts(d.getWindow().getDecorView(), " | "));
        d.findViewById(R.id.gz).performClick();
        // gz opens a web screen whose page comes from the intent's "url" extra.
        assertEquals("https://www.site.example/zq/about_room.html", shadowOf(d).getNextStartedActivity().getStringExtra("url"));

        join(d);
        View pay = ShadowDialog.getLatestDialog().findViewById(R.id.tv1).getRootView();
        assertEquals("20元 " + cycle + " 13:00-14:00 3天", text(pay, R.id.tv1) + " " + text(pay, R.id.tv2) + " "
                + text(pay, R.id.tv3) + " " + text(pay, R.id.tv4));
        assertEquals("加入房间成功,请关注打卡时间和日期", toast());
        see("当前房间共有 3 人参与", () -> text(d, R.id.people));
        // 60 is the pool after three members paid 20 each.
        assertEquals("已加入,等待房间开启 60", text(d, R.id.countdowntext) + " " + text(d, R.id.money));

        // 13:10 on day 0 is inside r1's 13:00-14:00 window.
        clock(0, "1310");
        RoomDetailActivity go = detail(0);
        assertEquals("0/3天 3人 0人", text(go, R.id.rate) + " " + text(go, R.id.success) + " " + text(go, R.id.fail));
        checkIn(go, true);
        assertEquals("打卡成功", toast());
        see("1/3天", () -> text(go, R.id.rate));
        // After checking in at 13:10 the next window opens at 13:00 the next day, 23 hours 50
        // minutes away.
        later(() -> text(go, R.id.countdowntext).startsWith("下次打卡还有：23小时"));
        assertEquals(View.GONE, go.findViewById(R.id.bt1).getVisibility());
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(go);   // the user leaves: the countdown stops
        StandIn.settle(100);
        // Two readings 1.5 s apart must match once the activity is destroyed.
        String left = text(go, R.id.countdowntext);
        StandIn.settle(1500);
        assertEquals(left, text(go, R.id.countdowntext));
    }

    @Test
    public void joiningWithTooLittleBalanceIsRefused() throws Exception {
        twoRooms();
        // 5 is below the 20元 stake, so the join is refused and the screen stays unchanged.
        login(C, 5);
        RoomActivity room = tab();
        tap(list(room.getWindow().getDecorView()), 1);
        RoomDetailActivity d = opened(room, RoomDetailActivity.class);
        join(d);
        assertEquals("余额不足,请先充值", toast());
        assertEquals("支付20元加入该房间打卡 当前房间共有 2 人参与", text(d, R.id.bt1) + " " + text(d, R.id.people));
    }

    @Test
    public void checkingInOutsideTheWindowIsRefused() throws Exception {
        twoRooms();
        clock(0, "1200");
        RoomDetailActivity early = detail(0);
        // At 12:00 the window opens in under an hour, so the countdown reads 00 hours and
        // fifty-some minutes with no 打卡 button.
        later(() -> text(early, R.id.countdowntext).startsWith("下次打卡还有：00小时5"));
        assertEquals(View.GONE, early.findViewById(R.id.bt1).getVisibility());

        clock(0, "1350");
        RoomDetailActivity d = detail(0);
        clock(0, "1405");   // the screen still offers 打卡; the stand-in's window has closed
        checkIn(d, false);
        assertEquals(null, toast());
        RoomDetailActivity after = detail(0);
        // After the window closed without a check-in, the reopened detail reports failure with 0
        // of 3 days done.
        see("打卡失败 0/3天", () -> text(after, R.id.countdowntext) + " " + text(after, R.id.rate));
    }

    @Test
    public void dayRecordsCountFailuresAndMoneyPerDay() throws Exception {
        twoRooms();
        clock(0, "1310");
        checkIn(detail(0), true);   // B checks in on day 1, A does not; on day 2 nobody does
        clock(1, "1500");
        RoomDetailActivity d = detail(0);
        // Both members missed day 2: 2人 failed, the owner's 5% of the 40元 pool is 2.0元 and 40 -
        // 2.0 = 38.0元 remains.
        see("打卡失败 1/3天 0人 2人 2.0元(5%) 38.0元", () -> text(d, R.id.countdowntext) + " " + text(d, R.id.rate) + " "
                + text(d, R.id.success) + " " + text(d, R.id.fail) + " " + text(d, R.id.divide1) + " " + text(d, R.id.divide2));
        d.findViewById(R.id.day_detail).performClick();
        ListView l = list(opened(d, RoomDayActivity.class).getWindow().getDecorView());
        later(() -> rows(l).getCount() == 2);
        // Per day: 1 success and 1 failure on day 1; day 2 counts 2 failures and 40 lost in total.
        assertEquals("第1天 1 1 20 20", row(l, 0));
        assertEquals("第2天 1 2 20 40", row(l, 1));
    }

    @Test
    public void joinedRoomsInProgressThenEnded() throws Exception {
        twoRooms();
        RoomInfoActivity a = joined();
        TimeZone.setDefault(ZONE);   // the rows draw their times in the device's own zone
        assertEquals("用户0001 等待中 20元 2人 房间ID:" + r1 + " 13:00-14:00 0/3天", row(tab(a, 0), 0));
        assertEquals("用户0002 等待中 10元 1人 房间ID:" + r2 + " 13:00-14:00 0/10天", row(tab(a, 0), 1));
        assertEquals(0, rows(tab(a, 1)).getCount());
        MyCheckinsTest.pullOffline(tab(a, 0));

        // The logged-in user, B, checks in on days 0, 1 and 2 at 13:10.
        for (int i = 0; i < 3; i++) {
            clock(i, "1310");
            checkIn(detail(0), true);
        }
        clock(2, "1500");   // r1 ended: A failed, B takes A's 20 less the owner's 5 %; r2 never opened
        RoomInfoActivity ended = joined();
        assertEquals(0, rows(tab(ended, 0)).getCount());
        // B's 19元 is A's 20元 less the owner's 5%, 1元.
        assertEquals("用户0001 " + r1 + " 2人 1人 1人 19元 成功", row(tab(ended, 1), 0));
        assertEquals("用户0002 " + r2 + " 1人 1人 0人 0元 房间取消", row(tab(ended, 1), 1));
        MyCheckinsTest.pullOffline(tab(ended, 1));
        MyCheckinsTest.timerEndsWith(RoomInfoActivity.class);
    }
}
