/*
 * Robolectric tests of the coupon shop tab and the screens it opens: category, search, search
 * results and goods detail. Each test starts the app, switches to tab "E", then drives screens by
 * clicking views and building the activity each click starts from its intent. Replies come from
 * StandIn, which every test resets first. Tests wait on StandIn.until conditions or on the main
 * looper. The static helpers find the pull-to-refresh list, its ShopAdapter and the banner pager,
 * so the tests can read rows, titles, modes and pages.
 */
package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavebex.dkb.tbk.SearchActivity;
import com.quavebex.dkb.tbk.ShopInfoActivity;
import com.quavebex.dkb.tbk.SouActivity;
import com.quavebex.dkb.tbk.TaobaoActivity;
import com.quavebex.dkb.tbk.TypeActivity;
import com.quavebex.dkb.view.ShopAdapter;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The coupon shop (tab E): banners and goods, categories, search with history, results, goods detail. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Runs before every test, so each one begins from StandIn.reset() and not from what an earlier
     * test left there.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.reset();
    }

    /**
     * AppStartTest.start() is the first start; the tab host then switches to the coupon shop.
     */
    static TaobaoActivity shopTab() throws Exception {
        return tabE(AppStartTest.start());
    }

    /** A later start: consent given, the launcher opens the tabs after its pause. */
    static TaobaoActivity restart() throws Exception {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty loop drains intents that are already queued, so the wait below only succeeds
        // on a screen the launcher starts later.
        while (shadowOf(splash).getNextStartedActivity() != null) {
        }
        // Once the launcher starts its next screen, that intent builds the MainTabActivity, and
        // the shop tab is taken from it.
        StandIn.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return tabE(Robolectric.buildActivity(MainTabActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get());
    }

    /**
     * Tab index 4 is the one whose local activity id is "E"; the cast throws ClassCastException if
     * any other screen sits there.
     */
    static TaobaoActivity tabE(MainTabActivity tabs) {
        tabs.getTabHost().setCurrentTab(4);
        return (TaobaoActivity) tabs.getLocalActivityManager().getActivity("E");
    }

    /** Clicks a view and returns the screen it starts. */
    static Intent click(Activity a, View v) {
        // Drains queued starts so the returned intent is this click's own; it is null if the click
        // starts nothing.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume, so the new screen reads the extras of the intent the
     * click built; a click that starts nothing fails here with a NullPointerException.
     */
    static <T extends Activity> T open(Activity a, View v, Class<T> cls) {
        Intent next = click(a, v);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Every screen tested here keeps its goods list under R.id.lv_1.
     */
    static PullToRefreshListView ptr(Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.lv_1);
    }

    static ShopAdapter goods(Activity a) {
        // The inner ListView wraps its adapter in a HeaderViewListAdapter because it holds header
        // or footer rows, so the ShopAdapter must be unwrapped.
        return (ShopAdapter) ((HeaderViewListAdapter) ptr(a).getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static String row(Activity a, int i) {
        // Renders row i into a fresh view (convertView null) and joins its texts, giving for
        // example "淘宝 | 保温杯 316不锈钢 大容量 | 10元劵 | …" for the first shop row.
        return String.join(" | ", AppStartTest.texts(goods(a).getView(i, null, ptr(a).getRefreshableView()), new ArrayList<String>()));
    }

    static String title(Activity a, int i) {
        // Returns "" past the end, so a wait condition can ask for a title before the page arrives
        // without an IndexOutOfBoundsException.
        return goods(a).getCount() > i ? ((Map<?, ?>) goods(a).getItem(i)).get("title").toString() : "";
    }

    /**
     * Down: the screen's own first load, its setRefreshing() 500 ms after start (or a later
     * setRefreshing()). Up: a pull gesture's release, which the library hands to the screen's
     * refresh listener. Waits for the reply (it ends the refresh and calls notifyDataSetChanged).
     */
    @SuppressWarnings("unchecked")
    static void pull(Activity a, boolean up) throws Exception {
        // The library keeps the listener in a private field. Reading it lets a test simulate a
        // pull-up release without a touch gesture, and NoSuchFieldException is thrown if the field
        // is absent.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr(a));
        // A one-element array, because the anonymous observer may only capture effectively final
        // locals but must still count.
        final int[] replies = {0};
        DataSetObserver o = new DataSetObserver() {
            @Override
            public void onChanged() {
                replies[0]++;
            }
        };
        // The observer is registered before the refresh is triggered, so a fast reply is not
        // missed.
        goods(a).registerDataSetObserver(o);
        if (up) {
            l.onPullUpToRefresh(ptr(a));
        } else {
            // Advancing the looper by 500 ms runs the screen's delayed setRefreshing(), which
            // starts its own load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Both are needed: a notify alone can come from the clearing at the refresh's start, and a
        // refresh that has not begun also reads as not refreshing.
        StandIn.until(() -> replies[0] > 0 && !ptr(a).isRefreshing());
        // Unregistered so later changes do not touch a counter no one reads.
        goods(a).unregisterDataSetObserver(o);
        assertTrue(!ptr(a).isRefreshing());
    }

    /** Runs the steps with the stand-in out of reach (the proxy points at a closed port) and waits for the toast. */
    static void unreachable(Callable<Void> steps) throws Exception {
        // Port 0 binds any free port; closing it leaves a port with nothing listening, so requests
        // through the proxy are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The current proxy ports are kept so the finally block can point requests back at StandIn
        // for later steps and tests.
        String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        System.setProperty("https.proxyPort", "" + closed.getLocalPort());
        try {
            steps.call();
            // The wait sits inside try, so the proxy stays closed until the screen has shown its
            // network-failure toast.
            StandIn.until(() -> ShadowToast.showedToast("网络连接失败,请检查网络是否正常"));
        } finally {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }

    /** A pull with the stand-in out of reach: the list is told at once that it was emptied, and the pull ends. */
    static void pullOffline(Activity a) throws Exception {
        unreachable(() -> {
            // inStep runs straight after setRefreshing(), so the list must already have been
            // notified of the emptying before any reply.
            ptr(a).setRefreshing();
            inStep(a);
            return null;
        });
        // The toast alone is not enough; the failed request must also end the refresh.
        assertFalse(ptr(a).isRefreshing());
    }

    /** The list knows the rows its adapter holds (it was told of each change). */
    static void inStep(Activity a) {
        // ListView.getCount() returns a count the list updates only when notified or laid out. A
        // mismatch means the adapter changed without notifyDataSetChanged.
        ListView list = ptr(a).getRefreshableView();
        // Both counts include header and footer rows, because the list's adapter here is the
        // HeaderViewListAdapter.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    /** The banner page at i, as shown after paging to it. */
    static View banner(Activity a, int i) {
        // The banner container R.id.ad_view holds the ViewPager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.ad_view)).getChildAt(0);
        // Jumping without smooth scroll and then idling lets the pager create and lay out the page
        // before it is searched.
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int c = 0; c < pager.getChildCount(); c++) {
            // The pager also keeps neighbouring pages as children. The shown one sits at the
            // scroll offset: with page width w, page 2 has left 2w, and after setCurrentItem(2)
            // scrollX is 2w.
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(c);
            }
        }
        throw new AssertionError("no banner page " + i);
    }

    static int pages(Activity a) {
        // Counts the adapter's pages, not the pager's children, which only cover created pages.
        return ((ViewPager) ((ViewGroup) a.findViewById(R.id.ad_view)).getChildAt(0)).getAdapter().getCount();
    }

    static List<String> history(Activity a) {
        // History chips are read in layout order, so the lists below assert the latest search
        // first.
        return AppStartTest.texts(a.findViewById(R.id.flowLayout2), new ArrayList<String>());
    }

    static int drawable(ImageView v) {
        // The resource id the drawable was created from, so it can be compared with R.drawable
        // constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shopTabShowsBannersGoodsPagesAndOpensScreens() throws Exception {
        TaobaoActivity shop = shopTab();
        assertEquals("免费领优惠卷", ((TextView) shop.findViewById(R.id.title)).getText().toString());
        // first start: the default banner; tb_hd2.json is saved for the next start
        assertEquals(1, pages(shop));
        // Three banners saved in preferences is what the restart later shows as three pages.
        StandIn.until(() -> shop.getSharedPreferences("EnvironDataList2", 0).getInt("EnvironNums2", 0) == 3);
        Intent web = click(shop, banner(shop, 0));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.promo.example/article.php?name=hd8.png", web.getStringExtra("url"));

        // The down pull is the screen's own first load of 10 goods; each pull-up appends a page.
        pull(shop, false);
        assertEquals(10, goods(shop).getCount());
        assertEquals("淘宝 | 保温杯 316不锈钢 大容量 | 10元劵 | 劵后¥29.9 | 原价¥39.90 | 月销5200件", row(shop, 0));
        assertEquals("天猫 | 保温饭盒 上班族 多层 | 15元劵 | 劵后¥34 | 原价¥49.00 | 月销3100件", row(shop, 1));
        pull(shop, true);
        assertEquals(20, goods(shop).getCount());
        // While a full page of 10 arrives, both pull directions stay on.
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr(shop).getMode());
        // the last page holds 5 goods: no more pulling up
        pull(shop, true);
        assertEquals(25, goods(shop).getCount());
        assertEquals("收纳箱 大号 带盖", title(shop, 24));
        // A page of 5 (fewer than 10) turns pulling up off.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr(shop).getMode());
        // a pull without network ends (the list emptied at its start); the next pull loads page 1
        pullOffline(shop);
        // After the failed pull a new setRefreshing() starts the load that pull() then waits for,
        // and it begins again from page 1.
        ptr(shop).setRefreshing();
        pull(shop, false);
        assertEquals(10, goods(shop).getCount());
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr(shop).getMode());

        assertEquals(SearchActivity.class.getName(), click(shop, shop.findViewById(R.id.rl1)).getComponent().getClassName());
        // The lm5 shortcut opens its category with a fixed keyword extra.
        Intent type = click(shop, shop.findViewById(R.id.lm5));
        assertEquals("热门卷", type.getStringExtra("keyword"));

        // the next start shows the saved banners: n1 0 opens WebActivity, n1 1 the system browser
        TaobaoActivity again = restart();
        // Unlike the first start's single default page, the saved banners now fill three pages.
        assertEquals(3, pages(again));
        web = click(again, banner(again, 1));
        assertEquals("品牌特卖", web.getStringExtra("title"));
        Intent browser = click(again, banner(again, 2));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.promo.example/article.php?name=hd3.png", browser.getDataString());
    }

    @Test
    public void categoryListsTheGoodsOfItsSubTabs() throws Exception {
        TaobaoActivity shop = shopTab();
        TypeActivity type = open(shop, shop.findViewById(R.id.lm1), TypeActivity.class);
        assertEquals("母婴主题", ((TextView) type.findViewById(R.id.title)).getText().toString());
        GridView grid = (GridView) type.findViewById(R.id.grid);
        // The category grid holds six sub-tabs.
        assertEquals(6, grid.getAdapter().getCount());
        pull(type, false);
        assertEquals(2, goods(type).getCount());
        assertEquals("保温杯 316不锈钢 大容量", title(type, 0));
        assertEquals("闹钟 学生 静音 夜光", title(type, 1));
        // Two goods fill less than a page, so pulling up is off.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr(type).getMode());

        // a tap on one sub-tab and at once on another: only the last one's goods show
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The list is told at once that the first tap cleared it.
        inStep(type);
        TextView tab = (TextView) grid.getAdapter().getView(3, null, grid);
        assertEquals("1-3岁", tab.getText().toString());
        grid.performItemClick(tab, 3, 3);
        StandIn.until(() -> goods(type).getCount() == 2 && title(type, 0).equals("跑步鞋 女 轻便 缓震"));
        // The settle gives a late reply for sub-tab 1 time to arrive, which must not replace
        // sub-tab 3's goods.
        StandIn.settle(300);
        assertEquals(2, goods(type).getCount());
        assertEquals("零食大礼包 办公室", title(type, 1));
        // The chosen sub-tab takes the highlight colour and the others the plain one.
        assertEquals(Color.parseColor("#007aff"), ((TextView) grid.getAdapter().getView(3, null, grid)).getCurrentTextColor());
        assertEquals(Color.parseColor("#272727"), ((TextView) grid.getAdapter().getView(0, null, grid)).getCurrentTextColor());
        pullOffline(type);
    }

    @Test
    public void searchSuggestsKeepsHistoryAndShowsNoResult() throws Exception {
        TaobaoActivity shop = shopTab();
        SearchActivity search = open(shop, shop.findViewById(R.id.rl1), SearchActivity.class);
        // A fresh install has no search history.
        assertEquals(new ArrayList<String>(), history(search));
        ((EditText) search.findViewById(R.id.edit1)).setText("保温");
        ListView list = (ListView) search.findViewById(R.id.list1);
        // Typing alone triggers suggestions, with no button press; two of them arrive.
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        // A suggestion row shows the typed part and the completion as separate texts.
        assertEquals("保温 | 杯", String.join(" | ", AppStartTest.texts(first, new ArrayList<String>())));
        while (shadowOf(search).getNextStartedActivity() != null) {
        }
        // Choosing a suggestion searches the joined word, which is then kept as history.
        list.performItemClick(first, 0, 0);
        assertEquals("保温杯", shadowOf(search).getNextStartedActivity().getStringExtra("search"));

        // a second search, from the search screen opened anew: both kept, the latest first
        search = open(shop, shop.findViewById(R.id.rl1), SearchActivity.class);
        // The search screen opened anew reads back the history the earlier search saved.
        assertEquals(Arrays.asList("保温杯"), history(search));
        ((EditText) search.findViewById(R.id.edit1)).setText("月球土壤");
        SouActivity sou = open(search, search.findViewById(R.id.bt1), SouActivity.class);
        // The same screen's history list refreshes as soon as it searches.
        assertEquals(Arrays.asList("月球土壤", "保温杯"), history(search));
        assertEquals("月球土壤", ((TextView) sou.findViewById(R.id.title)).getText().toString());
        // With no goods found, pulling up is off and the list stays empty.
        StandIn.until(() -> ptr(sou).getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals(0, goods(sou).getCount());
    }

    @Test
    public void searchResultsSwitchSorts() throws Exception {
        TaobaoActivity shop = shopTab();
        SearchActivity search = open(shop, shop.findViewById(R.id.rl1), SearchActivity.class);
        ((EditText) search.findViewById(R.id.edit1)).setText("领券");
        SouActivity sou = open(search, search.findViewById(R.id.bt1), SouActivity.class);
        // The default order is 综合, which loads a full first page.
        StandIn.until(() -> goods(sou).getCount() == 10);
        assertEquals("保温杯 316不锈钢 大容量", title(sou, 0));
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr(sou).getMode());

        sou.findViewById(R.id.t2).performClick(); // 销量
        // Each sort starts again from page 1 in its own order.
        StandIn.until(() -> goods(sou).getCount() == 10 && title(sou, 1).equals("牙膏 美白 清新 3支"));
        assertEquals("数据线 快充 Type-C", title(sou, 0));
        sou.findViewById(R.id.t3).performClick(); // 价格 ↑
        StandIn.until(() -> goods(sou).getCount() == 10 && title(sou, 1).equals("跳绳 计数 健身"));
        // The arrow image shows the price direction, and a second tap on t3 flips it.
        assertEquals(R.drawable.sort_shang, drawable((ImageView) sou.findViewById(R.id.img1)));
        sou.findViewById(R.id.t3).performClick(); // 价格 ↓
        StandIn.until(() -> goods(sou).getCount() == 10 && title(sou, 0).equals("蓝牙耳机 降噪 长续航"));
        assertEquals("跑步鞋 女 轻便 缓震", title(sou, 1));
        assertEquals(R.drawable.sort_xia, drawable((ImageView) sou.findViewById(R.id.img1)));
        // The price tab keeps the highlight, and 销量 turns back to the plain colour.
        assertEquals(Color.parseColor("#fa436a"), ((TextView) sou.findViewById(R.id.t4)).getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), ((TextView) sou.findViewById(R.id.t2)).getCurrentTextColor());

        // 综合 and at once 销量: only 销量's first page shows, and a pull-up brings its second
        sou.findViewById(R.id.t1).performClick();
        // Switching sort clears the list and notifies it at once.
        inStep(sou);
        sou.findViewById(R.id.t2).performClick();
        StandIn.until(() -> goods(sou).getCount() == 10 && title(sou, 1).equals("牙膏 美白 清新 3支"));
        StandIn.settle(300);
        assertEquals(10, goods(sou).getCount());
        // The pull-up continues 销量's paging, so item 10 is the first of its page 2.
        pull(sou, true);
        assertEquals("跑步鞋 女 轻便 缓震", title(sou, 10));
        assertEquals(20, goods(sou).getCount());
        pullOffline(sou);
    }

    @Test
    public void goodsDetailCopiesSharesPasswordAndOpensTheWeb() throws Exception {
        TaobaoActivity shop = shopTab();
        pull(shop, false);
        ListView list = ptr(shop).getRefreshableView();
        while (shadowOf(shop).getNextStartedActivity() != null) {
        }
        // Position 2 opens adapter item 1, one past its index, which fits one header row ahead of
        // the goods.
        list.performItemClick(goods(shop).getView(1, null, list), 2, 2);
        ShopInfoActivity info = Robolectric.buildActivity(ShopInfoActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        // Every text on the detail screen, in layout order, checks that the chosen goods' fields
        // reached it.
        assertEquals("商品详情 | 保温饭盒 上班族 多层 | 劵后¥34 | 原价¥49.00 | 月销3100件 | 厨具专营店 | 15元优惠券"
                        + " | 使用期限:2025-01-01至2030-12-31 | 立即领取 | 保温饭盒，限时领券立减15元 | 复制淘口令 | 领券购买",
                String.join(" | ", AppStartTest.texts(info.findViewById(android.R.id.content), new ArrayList<String>())));
        assertEquals(R.drawable.usertype2, shadowOf(info.findViewById(R.id.type).getBackground()).getCreatedFromResId());
        // The detail screen's pager shows three images.
        assertEquals(3, pages(info));

        // 复制淘口令: the password is copied and a dialog offers the Taobao/Tmall app (none installed)
        ClipboardManager cm = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        info.findViewById(R.id.help).performClick();
        StandIn.until(() -> cm.hasPrimaryClip());
        String password = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied password is a run of digits and capitals between two ￥ signs.
        assertTrue(password, password.matches("￥[0-9A-Z]+￥"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(password));
        // With no Taobao or Tmall app installed, the positive button only shows a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有安装手机淘宝/天猫APP,请先安装", ShadowToast.getTextOfLatestToast());

        // share: the same password in the share text
        while (shadowOf(info).getNextStartedActivity() != null) {
        }
        info.findViewById(R.id.share).performClick();
        StandIn.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        // The share click starts a chooser; the send intent itself sits in its EXTRA_INTENT.
        Intent send = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("复制这行话" + password));

        // 领券: no Taobao or Tmall app, so the coupon link opens in the browser
        Intent browser = click(info, info.findViewById(R.id.juanGet));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser opens the coupon link of the goods chosen earlier.
        assertEquals("https://uland.taobao.example/coupon/edetail?itemId=600000007919", browser.getDataString());
    }
}
