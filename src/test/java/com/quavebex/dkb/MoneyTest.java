/*
 * Robolectric tests for the money screens reached from the mine tab: statement, withdrawals with
 * their accounts and fee rules, recharge, VIP and invitations. They run against StandIn, whose
 * /__stub calls credit an account or record a payment, and whose log records every request the app
 * makes. The helpers click a view or grid cell, check which screen was started and build that
 * screen from the same intent. The tests then poll with StandIn.until or later until a reply shows
 * on screen. StandIn state and the static StringTools user fields are shared across tests, so
 * setUp resets them before each one. Most tests follow the same order: log in, credit the account,
 * open the account screen so its reply refreshes the figures, then act.
 */
package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavebex.dkb.user.AddBankActivity;
import com.quavebex.dkb.user.BankListActivity;
import com.quavebex.dkb.user.InvitationActivity;
import com.quavebex.dkb.user.MoneyDetailActivity;
import com.quavebex.dkb.user.PayActivity;
import com.quavebex.dkb.user.ShareDetailActivity;
import com.quavebex.dkb.user.ShareTopActivity;
import com.quavebex.dkb.user.SignupActivity;
import com.quavebex.dkb.user.TikuanDetailActivity;
import com.quavebex.dkb.user.UserDetail2Activity;
import com.quavebex.dkb.user.UserDetailActivity;
import com.quavebex.dkb.user.VipActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.StringTools;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.billing.PayClient;

/** Money: statement, withdrawals and accounts, recharge, VIP, invitations. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    @Before
    public void setUp() throws Exception {
        // StringTools fields are static and survive from one test to the next in the same run, so
        // the ID card number an earlier test entered is cleared here.
        StandIn.reset();
        StringTools.User_IDCARD = "";
    }

    /** The mine tab ("D") of a freshly started app. */
    static MineActivity mine() throws Exception {
        // Tab index 3 is the one whose local activity id is "D". The 300 ms settle gives that tab
        // time for its first load before it is fetched.
        MainTabActivity tabs = AppStartTest.start();
        tabs.getTabHost().setCurrentTab(3);
        StandIn.settle(300);
        return (MineActivity) tabs.getLocalActivityManager().getActivity("D");
    }

    /** Builds the screen the given one just started. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // The next started intent is taken off the queue, and its class is checked so a click that
        // opened the wrong screen fails here. Building from that same intent keeps its extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static <T extends Activity> T open(Activity from, View clicked, Class<T> cls) {
        clicked.performClick();
        return started(from, cls);
    }

    static <T extends Activity> T grid(MineActivity m, int position, Class<T> cls) {
        GridView g = m.findViewById(R.id.grid1);
        // performItemClick needs a row view. getView with a null convertView builds a fresh cell,
        // and the position also serves as the id.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
        return started(m, cls);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list's own rows (without the pull-to-refresh header and footer). */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the outer
        // count includes the header and footer. Unwrapping leaves only the data rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static String row(ListView list, int i, int... ids) {
        View v = rows(list).getView(i, null, list);
        StringBuilder b = new StringBuilder();
        // Joins the texts of the given ids in order with single spaces. For example, ids type,
        // money and yuer on the newest row give "充值 +20.00 120.00".
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        return b.toString();
    }

    /** Waits like StandIn.until, letting the main looper's clock run too (screens that refresh after a delay). */
    static void later(Callable<Boolean> condition) throws Exception {
        StandIn.until(() -> {
            // Each try first moves the main looper 100 ms so that postDelayed work runs, then
            // checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Lets the stand-in answer path without running the main thread: the adapter must not change behind the list's back. */
    static void answeredOffMain(ListView list, int from, String path) throws Exception {
        // Polls up to 150 times, 40 ms apart (about 6 s), for the path to appear in the log after
        // offset from, then allows 300 ms for the reply to be handled. The main looper never runs
        // here. The list's count, cached at its last layout, therefore still matches the adapter
        // only if the adapter was left unchanged off the main thread.
        for (int i = 0; i < 150 && !StandIn.log().substring(from).contains(path); i++) Thread.sleep(40);
        Thread.sleep(300);
        assertEquals(list.getCount(), list.getAdapter().getCount()); // as the list checks at its next layout
    }

    /** The account screen from the mine tab; its reply refreshes the figures the other screens read. */
    static UserDetailActivity account(MineActivity m, String total) throws Exception {
        UserDetailActivity u = grid(m, 0, UserDetailActivity.class);
        // The total matches only after the account screen's reply has arrived, and that reply also
        // refreshes the figures other screens read.
        StandIn.until(() -> total.equals(text(u, R.id.total)));
        return u;
    }

    @Test
    public void moneyDetailsListMovementsNewestFirstWithBalances() throws Exception {
        MineActivity m = mine();
        StandIn.login("13800000001");
        int uid = StringTools.User_ID;
        // Credits 100, then records a paid order of 20, so the account screen must show 120.00.
        StandIn.call("/__stub/credit?uid=" + uid + "&money=100");
        StandIn.call("/__stub/paid?uid=" + uid + "&money=20&order=o1");
        account(m, "120.00");
        MoneyDetailActivity d = grid(m, 1, MoneyDetailActivity.class);
        ListView list = ((PullToRefreshListView) d.findViewById(R.id.lv_1)).getRefreshableView();
        later(() -> rows(list).getCount() == 2);
        // Newest first: the 20 recharge leaves 120.00, and the older 100 left 100.00.
        assertEquals("充值 +20.00 120.00", row(list, 0, R.id.type, R.id.money, R.id.yuer));
        assertEquals("充值 +100.00 100.00", row(list, 1, R.id.type, R.id.money, R.id.yuer));
        StandIn.call("/__stub/credit?uid=" + uid + "&money=5");
        // The log length before the refresh, so only requests made after this point count.
        int from = StandIn.log().length();
        ((PullToRefreshListView) d.findViewById(R.id.lv_1)).setRefreshing(); // a refresh with the list on screen
        answeredOffMain(list, from, "/zq/a4_money_detail.php");
        // The extra credit of 5 shows up as a third row once the refreshed reply reaches the main
        // thread.
        later(() -> rows(list).getCount() == 3);
    }

    @Test
    public void minePullReadsTheBalanceAfterABookingAsTheDetailsDo() throws Exception {
        BoardsTest.clock("2000");
        MainTabActivity tabs = AppStartTest.start();
        BoardsTest.loginWith("13800000021", 10);
        Home3Activity lunch = BoardsTest.board(tabs, 2, Home3Activity.class);
        StandIn.until(() -> BoardsTest.page(lunch, "1") != null);
        // Books page "1" of the board and confirms in the dialog.
        BoardsTest.tap(lunch, "1", R.id.bt1).findViewById(R.id.sure).performClick();
        toast("预约打卡成功,请关注打卡时间。");
        tabs.getTabHost().setCurrentTab(3);
        MineActivity m = (MineActivity) tabs.getLocalActivityManager().getActivity("D");
        // Right after the switch, the tab still shows the balance from before the booking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("账户总额:10.00", text(m, R.id.score));
        // The pull reloads the balance: 10 minus the 1 staked in the booking gives 9.00.
        BoardsTest.pull(m.findViewById(R.id.pull_refresh_scrollview));
        later(() -> "账户总额:9.00".equals(text(m, R.id.score)));
        MoneyDetailActivity d = grid(m, 1, MoneyDetailActivity.class);
        ListView list = ((PullToRefreshListView) d.findViewById(R.id.lv_1)).getRefreshableView();
        later(() -> rows(list).getCount() == 2);
        // The booking appears as a -1.00 movement that leaves 9.00.
        assertEquals("-1.00 9.00", row(list, 0, R.id.money, R.id.yuer));
    }

    static void toast(String expected) throws Exception {
        StandIn.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Logged in with withdrawable money, verified, one Alipay account added; the account screen. */
    static UserDetailActivity withAlipay(MineActivity m, String phone, int money) throws Exception {
        // Before verification the cash button opens the real-name screen. After it, bankList finds
        // that same button opening the withdrawal screen.
        StandIn.login(phone);
        StandIn.call("/__stub/credit?uid=" + StringTools.User_ID + "&money=" + money);
        UserDetailActivity u = account(m, money + ".00");
        UserDetail2Activity real = open(u, u.findViewById(R.id.cash), UserDetail2Activity.class);
        type(real, R.id.name, "张三");
        type(real, R.id.idcard, "110101199001011234");
        real.findViewById(R.id.sure).performClick();
        // The real-name screen finishing marks the submission as accepted.
        StandIn.until(real::isFinishing);
        AddBankActivity add = open(u, u.findViewById(R.id.alipay), AddBankActivity.class);
        type(add, R.id.bank_name, "zs@alipay.example");
        type(add, R.id.bank_home, "张三");
        add.findViewById(R.id.sure).performClick();
        toast("添加成功");
        return u;
    }

    /** The withdrawal screen from the account screen, once its accounts and weekly count are in. */
    static BankListActivity bankList(UserDetailActivity u) throws Exception {
        BankListActivity b = open(u, u.findViewById(R.id.cash), BankListActivity.class);
        // Waits for both the accounts list and the weekly fee note, since both come from replies.
        StandIn.until(() -> ((ListView) b.findViewById(R.id.list)).getAdapter().getCount() > 0 && text(b, R.id.total).length() > 0);
        return b;
    }

    /** Submits the typed amount; the confirm dialog's amount, fee and arrival, confirmed. */
    static String withdraw(BankListActivity b) throws Exception {
        b.findViewById(R.id.sure).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Joins the dialog's tv1 to tv4: account, amount, fee and amount that arrives.
        String shown = text(d, R.id.tv1) + " " + text(d, R.id.tv2) + " " + text(d, R.id.tv3) + " " + text(d, R.id.tv4);
        d.findViewById(R.id.sure).performClick();
        // The screen finishing is taken as the withdrawal having been submitted.
        StandIn.until(b::isFinishing);
        assertEquals("申请提款信息成功,客服会在1个工作日内处理！", ShadowToast.getTextOfLatestToast());
        return shown;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void withdrawalToAnAddedAccountThenItsRecord() throws Exception {
        MineActivity m = mine();
        UserDetailActivity u = withAlipay(m, "13800000002", 100);
        BankListActivity b = bankList(u);
        ListView accounts = b.findViewById(R.id.list);
        assertEquals("支付宝 zs@alipay.example", row(accounts, 0, R.id.type, R.id.bank));
        // The first withdrawal of the week carries no fee.
        assertEquals("本次提款免费。", text(b, R.id.total));
        AddBankActivity add = open(b, b.findViewById(R.id.add), AddBankActivity.class);
        type(add, R.id.bank_name, "ls@alipay.example");
        type(add, R.id.bank_home, "李四");
        add.findViewById(R.id.sure).performClick();
        StandIn.until(add::isFinishing);   // added (the toast may still be the first account's)
        int from = StandIn.log().length();
        // Calls onResume directly to trigger the account reload, as coming back to the screen
        // would.
        b.onResume(); // back on the withdrawal screen, which reloads its accounts
        answeredOffMain(accounts, from, "/zq/a4_bank_detail.php");
        StandIn.until(() -> accounts.getAdapter().getCount() == 2);
        // Row 1 is tapped because the newly added account sits at row 0.
        rows(accounts).getView(1, null, accounts).findViewById(R.id.view).performClick(); // the first account again
        type(b, R.id.et_1, "500");
        b.findViewById(R.id.sure).performClick();
        // 500 exceeds the balance of 100, so only a toast appears and nothing is submitted.
        assertEquals("提款金额不能大于余额！", ShadowToast.getTextOfLatestToast());
        type(b, R.id.et_1, "50");
        // 50 withdrawn, a fee of 0 and 50 arrives.
        assertEquals("zs@alipay.example 50.0元 0.0元 50.0元", withdraw(b));
        // The account screen's menu opens the withdrawal records.
        TikuanDetailActivity t = open(u, u.findViewById(R.id.menu), TikuanDetailActivity.class);
        ListView list = ((PullToRefreshListView) t.findViewById(R.id.lv_1)).getRefreshableView();
        later(() -> rows(list).getCount() == 1);
        assertEquals("支付宝 zs@alipay.example -50 客服处理中", row(list, 0, R.id.type, R.id.money, R.id.status));
        // The balance is 100 - 50 = 50.00, and total2 shows the total withdrawn so far, also
        // 50.00.
        UserDetailActivity again = account(m, "50.00");
        StandIn.until(() -> "已绑定".equals(text(again, R.id.t3)));
        assertEquals("50.00", text(again, R.id.total2));
    }

    @Test
    public void withdrawalOncePerDayAndAFeeFromTheFourthOfTheWeek() throws Exception {
        MineActivity m = mine();
        UserDetailActivity u = withAlipay(m, "13800000003", 1000);
        // Three withdrawals of 10. From the second one on, the once-a-day rule refuses the first
        // try. Clearing the date stored under "tikuan" lets the retry through.
        for (int i = 0; i < 3; i++) {
            BankListActivity b = bankList(u);
            type(b, R.id.et_1, "10");
            if (i > 0) {
                b.findViewById(R.id.sure).performClick();
                assertEquals("一天只可以提款一次。明天再来吧", ShadowToast.getTextOfLatestToast());
                AndroidTools.setSharedPreferences(b, "tikuan", "date", "");   // as on the next day
            }
            assertEquals("zs@alipay.example 10.0元 0.0元 10.0元", withdraw(b));
        }
        BankListActivity b = bankList(u);
        // Cleared again so the fourth withdrawal this week meets only the weekly fee rule.
        AndroidTools.setSharedPreferences(b, "tikuan", "date", "");
        assertEquals("本周提款次数超过3次,需要收取1%的手续费,不足1元按1元算。", text(b, R.id.total));
        // pay4 sets the amount to 200, and the note recomputes the fee to 2元: 1% of 200, which is
        // above the 1-yuan floor.
        b.findViewById(R.id.pay4).performClick();
        assertEquals("本周提款次数超过3次,需要收取2元的手续费。", text(b, R.id.total));
        assertEquals("zs@alipay.example 200.0元 2.0元 198.0元", withdraw(b));
        // 1000 - 3×10 - 200 = 770 left, and total2 is 3×10 + 200 = 230 withdrawn.
        UserDetailActivity again = account(m, "770.00");
        assertEquals("230.00", text(again, R.id.total2));
    }

    @Test
    public void rechargeUnpaidLeavesTheBalanceAndPaidCreditsIt() throws Exception {
        MineActivity m = mine();
        StandIn.login("13800000004");
        PayActivity p = open(m, m.findViewById(R.id.reward), PayActivity.class);
        assertEquals("账户总额:0.00", text(p, R.id.total));
        // pay2 picks the amount. Without payment the confirm leaves the balance as it was.
        p.findViewById(R.id.pay2).performClick();
        p.findViewById(R.id.sure).performClick();
        assertEquals("支付未完成，余额未变动", ShadowToast.getTextOfLatestToast());
        // PayClient now reports the payment as done. The finally block restores unpaid so later
        // tests are not affected.
        PayClient.setPaidForTest(true);
        try {
            p.findViewById(R.id.sure).performClick();
            toast("充值成功，账户总额:50.00");
        } finally {
            PayClient.setPaidForTest(false);
        }
        // The account screen agrees with the 50 just credited.
        account(m, "50.00");
    }

    @Test
    public void vipRefusedOnTooLittleBalanceThenBoughtWithItsEndDate() throws Exception {
        MineActivity m = mine();
        StandIn.login("13800000005");
        UserDetailActivity u = account(m, "0.00");
        // tt6 offers recharge while the user is not a VIP, and changes to renew after buying.
        assertEquals("充值", text(u, R.id.tt6));
        VipActivity v = open(u, u.findViewById(R.id.vip), VipActivity.class);
        v.findViewById(R.id.sure).performClick();
        toast("余额不足,请先充值");
        // The refused purchase leaves the static VIP flag at 0.
        assertEquals(0, StringTools.User_VIP);
        StandIn.call("/__stub/credit?uid=" + StringTools.User_ID + "&money=100");
        v.findViewById(R.id.sure).performClick();
        toast("开通成功");
        // 100 - 70 shows the VIP purchase took 30 from the balance.
        StandIn.until(() -> StringTools.User_SCORE2 == 70);
        UserDetailActivity again = account(m, "70.00");
        // The expected end date is 30 days from today in the Asia/Shanghai zone, formatted
        // yy-MM-dd.
        String end = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(30).format(DateTimeFormatter.ofPattern("yy-MM-dd"));
        StandIn.until(() -> ("vip" + end + "到期").equals(text(again, R.id.n6)));
        assertEquals("续费", text(again, R.id.tt6));
    }

    @Test
    public void invitationFiguresShareInviteesAndTopInviters() throws Exception {
        MineActivity m = mine();
        StandIn.login("13800000011");
        // The inviter's user id is the invitation code a new user types.
        String code = "" + StringTools.User_ID;
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(s, R.id.phone, "13800000012");
        // smsCode reads only codes sent after this log offset, so an older code for the same phone
        // is passed over.
        int from = StandIn.log().length();
        s.findViewById(R.id.send_code).performClick();
        StandIn.until(() -> StandIn.smsCode("13800000012", from) != null);
        type(s, R.id.code, StandIn.smsCode("13800000012", from));
        type(s, R.id.pass, "abc123");
        type(s, R.id.pass2, "abc123");
        type(s, R.id.tg, code);
        ((CheckBox) s.findViewById(R.id.cb_xieyi)).setChecked(true);
        s.findViewById(R.id.signup).performClick();
        StandIn.until(s::isFinishing);
        // Logs the inviter in again and waits until the static user id is back to the inviter's.
        StandIn.login("13800000011");
        StandIn.until(() -> code.equals("" + StringTools.User_ID));

        InvitationActivity inv = grid(m, 3, InvitationActivity.class);
        assertEquals(code, text(inv, R.id.shareid));
        StandIn.until(() -> "1".equals(text(inv, R.id.people)));
        // One invitee: money 1.0 and a top rank of 1.
        assertEquals("1.0 1", text(inv, R.id.money) + " " + text(inv, R.id.top));
        inv.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the real share intent is the one wrapped in EXTRA_INTENT.
        Intent share = shadowOf(inv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("推广码:" + code));
        // A touch-down inside img1 is enough to open the web screen, whose url extra is checked
        // next.
        inv.findViewById(R.id.img1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        assertEquals("https://article.example/article.php?name=huow.jpg", shadowOf(inv).getNextStartedActivity().getStringExtra("url"));

        ShareDetailActivity d = open(inv, inv.findViewById(R.id.my), ShareDetailActivity.class);
        ListView mine = d.findViewById(R.id.list);
        StandIn.until(() -> mine.getAdapter().getCount() == 1);
        String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        // Nicknames are "用户" plus the last four digits of the phone: 13800000012 gives 用户0012. The
        // date is today's in Asia/Shanghai.
        assertEquals("用户0012 " + today, row(mine, 0, R.id.t2, R.id.t3));
        ShareTopActivity t = open(inv, inv.findViewById(R.id.share_top), ShareTopActivity.class);
        ListView top = t.findViewById(R.id.list);
        StandIn.until(() -> top.getAdapter().getCount() == 1);
        assertEquals("用户0011 邀请1人", row(top, 0, R.id.t2, R.id.t3));
    }
}
