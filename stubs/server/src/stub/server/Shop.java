// Stand-in for the app's backend server, which cannot be had: the Taobao-affiliate coupon shop
// (tbk/test_v5.php list, search and share password; keyword suggestions), over the goods in
// data/goods.json. Pages hold 10 goods.
package stub.server;

import static stub.server.Store.*;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import stub.server.StandInServer.Req;

class Shop {
    static final int PAGE = 10;
    static List<JSONObject> goods;
    static List<String> keywords;

    static void reset() {
        try {
            goods = new ArrayList<>();
            JSONArray g = new JSONArray(data("goods.json"));
            for (int i = 0; i < g.length(); i++) goods.add(g.getJSONObject(i));
            keywords = new ArrayList<>();
            JSONArray k = new JSONArray(data("keywords.json"));
            for (int i = 0; i < k.length(); i++) keywords.add(k.getString(i));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void register() {
        StandInServer.PLAIN.put("/tbk/test_v5.php", Shop::v5);
        StandInServer.PLAIN.put("/tbk/keywordRelated.php", r -> {
            String name = r.q.getOrDefault("name", "").trim();
            JSONArray a = new JSONArray();
            for (String k : keywords) if (k.contains(name) || !name.isEmpty() && name.contains(k)) a.put(obj("name", k));
            return a;
        });
    }

    /** G row: the goods object without its category list. */
    static JSONObject row(JSONObject g) {
        JSONObject o = new JSONObject(g.toString());
        o.remove("cats");
        return o;
    }

    static Object v5(Req r) {
        String type = r.form.getOrDefault("type", "");
        int page = Math.max(1, Accounts.parseInt(r.form.getOrDefault("page", "1")));
        List<JSONObject> list = new ArrayList<>();
        switch (type) {
            case "tbklist": {
                // mid 0 is the home list (all goods); a sub-tab id lists the goods carrying it in "cats"
                int mid = Accounts.parseInt(r.form.getOrDefault("mid", "0"));
                for (JSONObject g : goods) if (mid == 0 || g.getJSONArray("cats").toList().contains(mid)) list.add(g);
                break;
            }
            case "searchGoods": {
                String name = r.form.getOrDefault("name", "").trim().toLowerCase();
                for (JSONObject g : goods)
                    if ((g.getString("title") + " " + g.getString("shop_title") + " " + g.getString("item_description")).toLowerCase().contains(name))
                        list.add(g);
                // sort 0 as listed (综合), 1 monthly sales desc (销量), 2 price asc, 3 price desc (价格 ↑/↓)
                switch (Accounts.parseInt(r.form.getOrDefault("sort", "0"))) {
                    case 1: list.sort(Comparator.comparingInt((JSONObject g) -> -Integer.parseInt(g.getString("volume")))); break;
                    case 2: list.sort(Comparator.comparingDouble((JSONObject g) -> Double.parseDouble(g.getString("zk_final_price")))); break;
                    case 3: list.sort(Comparator.comparingDouble((JSONObject g) -> -Double.parseDouble(g.getString("zk_final_price")))); break;
                }
                break;
            }
            case "tkl": {
                String url = r.form.getOrDefault("url", "");
                if (url.isEmpty()) return err(1, "商品链接为空");
                String pw = Long.toString(Math.abs((long) (url + "|" + r.form.getOrDefault("title", "")).hashCode()), 36).toUpperCase();
                return ok().put(obj("model", "￥" + pw + "￥"));
            }
            default:
                return err(1, "未知类型");
        }
        JSONArray a = ok();
        for (int i = (page - 1) * PAGE; i < list.size() && i < page * PAGE; i++) a.put(row(list.get(i)));
        return a;
    }
}
