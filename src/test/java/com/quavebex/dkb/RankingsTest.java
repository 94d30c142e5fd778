package com.quavebex.dkb;

import static com.quavebex.dkb.BoardsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.dk.DkGoActivity;
import com.quavebex.dkb.dk.DkInfoActivity;
import com.quavebex.dkb.fragment.DkInfo1Fragment;
import com.quavebex.dkb.fragment.FirstFragment;
import com.quavebex.dkb.fragment.SecondFragment;
import com.quavebex.dkb.fragment.ThirdFragment;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rankings tab, the leaderboard, the tab a board's card picks. */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest {

    /** Another user's phone: the app's envelope (CryptAES json, MD5 sign). */
    static JSONArray post(String path, JSONObject user, Object... kv) throws Exception {
        // The user's id goes out under "uid", token and sid under their own names; with no user,
        // putOpt gets null values and adds nothing, so sms and login calls carry only their pairs
        // and the time.
        JSONObject j = new JSONObject();
        for (String k : new String[]{"id", "token", "sid"}) {
            j.putOpt(k.equals("id") ? "uid" : k, user == null ? null : user.get(k));
        }
        // kv alternates key and value, so ("phone", p, "type", 0) adds two entries; an odd count
        // throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        // The time in whole seconds is added before the text is both encrypted and MD5-signed, so
        // the sign covers exactly the bytes that were encrypted.
        String plain = j.put("time", System.currentTimeMillis() / 1000).toString();
        // Proxy.NO_PROXY sends the request straight to StandIn even while a test has pointed the
        // proxy port properties elsewhere.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.PORT + path).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(("json=" + URLEncoder.encode(CryptAES.AES_Encrypt(plain), "UTF-8") + "&sign="
                + AndroidTools.setMd5(plain)).getBytes("UTF-8"));
        // The whole reply is parsed as one JSON array; callers read row 0 for the status ("back")
        // and row 1 for data.
        return new JSONArray(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static JSONObject user(String phone) throws Exception {
        // The log offset makes smsCode look only at text written after this point, so an older
        // code for the same phone is never taken.
        int from = StandIn.log().length();
        post("/zq/a4_sendsms.php", null, "phone", phone, "type", 0);
        // Row 1 of the login reply holds the id, token and sid that post() later copies into each
        // call.
        JSONObject u = post("/zq/a4_login.php", null, "phone", phone, "code", StandIn.smsCode(phone, from)).getJSONObject(1);
        StandIn.call("/__stub/credit?uid=" + u.getInt("id") + "&money=50");
        return u;
    }

    /** Books (go false) or checks in the listed round of a slot and stake. */
    static void round(boolean go, String stime, int money, JSONObject... users) throws Exception {
        JSONArray rows = post("/zq/a4_dk_list.php", null, "stime", stime);
        // The slot's list keeps the 1元 round in row 1, 5元 in row 2, and any other stake (10元 in
        // seed) in row 3.
        String rid = rows.getJSONObject(money == 1 ? 1 : money == 5 ? 2 : 3).getString("rid");
        for (JSONObject u : users) {
            JSONArray back = go ? post("/zq/v3_dk_go.php", u, "rid", rid)
                    : post("/zq/a4_dk_add.php", u, "rid", rid, "money", "" + money, "did", u.get("id") + rid);
            // Every reply's first row must report back 0, so a refused booking or check-in stops
            // the seed at once.
            assertEquals(0, back.getJSONObject(0).getInt("back"));
        }
    }

    /** Day 1: 06:00 5元 A,B,C, A,B check in; 07:00 1元 B,C, both in. Day 2, now 07:00: 06:00 10元 A,C, A in; 1元 B,C, B in. */
    @Before
    public void seed() throws Exception {
        // StandIn.reset() clears users and rounds first; day 0 at 20:00 is the booking evening for
        // day 1's rounds.
        StandIn.reset();
        clock("2000");
        JSONObject a = user("13800000201"), b = user("13800000202"), c = user("13800000203");
        round(false, "0600", 5, a, b, c);
        round(false, "0700", 1, b, c);
        // Check-ins come the morning after their booking; A and B at 06:05 and B's later 06:15 on
        // day 2 give the times the leaderboard shows.
        clock("0605&days=1");
        round(true, "0600", 5, a, b);
        clock("0705&days=1");
        round(true, "0700", 1, b, c);
        clock("2000&days=1");
        round(false, "0600", 10, a, c);
        round(false, "0600", 1, b, c);
        round(false, "0700", 5, a);
        clock("0605&days=2");
        round(true, "0600", 10, a);
        clock("0615&days=2");
        round(true, "0600", 1, b);
        // Ending at day 2, 07:00 makes day 2 "today", with A's 07:00 round booked and not yet
        // checked in.
        clock("0700&days=2");
    }

    /** Waits for the replies while the lists' 500 ms start delays pass. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        StandIn.until(() -> {
            // Each poll advances the main looper 100 ms, so the lists' delayed loads and the
            // replies' posted callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    static ListView list(FragmentActivity a, Class<? extends Fragment> cls) throws Exception {
        // A one-element array lets the lambda keep its match; each pass keeps the last attached
        // fragment of cls and stays null until its view exists.
        ListView[] found = new ListView[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                found[0] = cls.isInstance(f) && f.getView() != null
                        ? (ListView) find(f.getView(), v -> v instanceof ListView) : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the ranking rows: name and figure, joined by "|". */
    static void shows(ListView list, String rows) throws Exception {
        waitFor(() -> {
            StringBuilder b = new StringBuilder();
            // getView with a null convertView builds a fresh row each time, so the text read is
            // what the adapter binds now.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                b.append(i > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list), R.id.t2, R.id.t3));
            }
            // matches takes a regular expression for the whole string, so callers escape the
            // separator as \\| and may use \\d for varying digits.
            return b.toString().matches(rows);
        });
    }

    @Test
    public void rankingsTabListsTodayTotalAndCountInOrder() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        // radio_button1 switches the host to its second tab, whose activity is registered under id
        // "B".
        tabs.findViewById(R.id.radio_button1).performClick();
        FragmentActivity top2 = (FragmentActivity) tabs.getLocalActivityManager().getActivity("B");
        TabLayout tab = (TabLayout) top2.findViewById(R.id.mytab);
        tab.getTabAt(0).select();
        shows(list(top2, FirstFragment.class), "用户0201 10元\\|用户0202 1元");
        tab.getTabAt(1).select();
        shows(list(top2, SecondFragment.class), "用户0201 12.5元\\|用户0202 3.5元");
        tab.getTabAt(2).select();
        // Counts from seed: B checked in at 06:00 and 07:00 on day 1 and 06:00 on day 2 (3), A at
        // 06:00 on both days (2), C at 07:00 on day 1 (1).
        shows(list(top2, ThirdFragment.class), "用户0202 3次\\|用户0201 2次\\|用户0203 1次");
    }

    @Test
    public void boardCardOpensTheRankingsTabOnItsList() throws Exception {
        MainTabActivity tabs = AppStartTest.start();
        // Logs in as A, whose only open round is the 07:00 5元 booked for day 2.
        StandIn.login("13800000201");
        Home3Activity board = board(tabs, 1, Home3Activity.class);
        StandIn.until(() -> at(board, "1", R.id.last_period, R.id.last_money).equals("2 2")    // B,C in yesterday's
                && text(board, R.id.top_info3).equals("3次"));
        assertEquals("用户0201 12.5元 用户0201 10元 用户0202 3次", text(board, R.id.top_nick1, R.id.top_info1,
                R.id.top_nick2, R.id.top_info2, R.id.top_nick3, R.id.top_info3));
        // gz on row "1" opens the rules dialog, checked by its title.
        tap(board, "1", R.id.gz);
        assertEquals("打卡说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        board.findViewById(R.id.menu).performClick();
        ListView mine = list(next(board, DkInfoActivity.class), DkInfo1Fragment.class);
        // Header and footer rows are subtracted so only A's one booked round is counted.
        waitFor(() -> mine.getCount() - mine.getHeaderViewsCount() - mine.getFooterViewsCount() == 1);  // A's 07:00 round
        // Position 1 because the list's header takes position 0.
        mine.performItemClick(null, 1, 1);
        DkGoActivity go = next(board, DkGoActivity.class);
        // top3 leaves DkGoActivity for the main host's tab 1 with its third (index 2) tab
        // selected.
        go.findViewById(R.id.top3).performClick();
        StandIn.until(() -> tabs.getTabHost().getCurrentTab() == 1);
        FragmentActivity top2 = (FragmentActivity) tabs.getLocalActivityManager().getActivity("B");
        assertEquals(2, ((TabLayout) top2.findViewById(R.id.mytab)).getSelectedTabPosition());
        shows(list(top2, ThirdFragment.class), "用户0202 3次\\|用户0201 2次\\|用户0203 1次");
    }

    @Test
    public void leaderboardOpensOnTheListOfTheMorningBoardsCard() throws Exception {
        HomeActivity board = board(AppStartTest.start(), 6, HomeActivity.class);
        StandIn.until(() -> text(board, R.id.top_info3).equals("3次"));
        // substring(0, 12) keeps the name, the space and "06:05", dropping whatever follows the
        // minutes in top_info1.
        assertEquals("用户0201 06:05", text(board, R.id.top_nick1, R.id.top_info1).substring(0, 12));
        assertEquals("用户0201 12.5元 用户0202 3次",
                text(board, R.id.top_nick2, R.id.top_info2, R.id.top_nick3, R.id.top_info3));
        board.findViewById(R.id.top1).performClick();
        TopActivity top = next(board, TopActivity.class);
        // Opened from top1, the second button is drawn white and the list shows that morning's
        // check-in times.
        assertEquals(Color.WHITE, ((TextView) top.findViewById(R.id.button_2)).getCurrentTextColor());
        ListView list = (ListView) top.findViewById(R.id.list);
        shows(list, "用户0201 \\d\\d-\\d\\d-\\d\\d 06:05:\\d\\d\\|用户0202 \\d\\d-\\d\\d-\\d\\d 06:15:\\d\\d");
        top.findViewById(R.id.button_3).performClick();
        shows(list, "用户0201 连续打卡2天\\|用户0202 连续打卡2天\\|用户0203 连续打卡1天");
        top.findViewById(R.id.button_1).performClick();
        shows(list, "用户0201 12.5\\|用户0202 3.5");
    }
}
