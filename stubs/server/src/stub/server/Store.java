// Stand-in for the app's backend server, which cannot be had: its in-memory state for one run
// (users, sessions, SMS codes, ledger, check-in and winnings events), the shifted clock, the
// seed data files and the small JSON helpers every area uses.
package stub.server;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

class Store {
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static File dataDir;
    static long shift;

    static class User {
        int id, tg;
        String phone, password = "", openid = "", nickname, touxiang, name = "", idcard = "";
        double score, money, chongzhi, tikuan, reward;
        long created;
        LocalDate vipEnd;
        List<String[]> banks = new ArrayList<>();   // {type, name, home}
        List<Cash> cashes = new ArrayList<>();
    }
    static class Cash { String money, type, name; long time; int status; }
    static class Session { int uid; String sid, token; }
    static class Ledger { int id, uid; String did, type; double money; long time; }
    static class Event { int uid; long time; double amount; }

    static Map<Integer, User> users;
    static Map<String, Session> sessions;
    static Map<String, String> sms;
    static List<Ledger> ledger;
    static List<Event> checks, wins;   // every check-in; every payout above the stake
    static int nextUid;

    static void reset() {
        users = new LinkedHashMap<>();
        sessions = new HashMap<>();
        sms = new HashMap<>();
        ledger = new ArrayList<>();
        checks = new ArrayList<>();
        wins = new ArrayList<>();
        nextUid = 10001;   // five digits: the promo code the app shows is the uid, and signup sends it minus 10000
        shift = 0;
        Boards.reset();
        Rooms.reset();
        Shop.reset();
        Static.release = null;
    }

    /** Settles whatever the clock has passed; called before every request. */
    static void tick() {
        Boards.tick();
        Rooms.tick();
    }

    // ---- clock (JVM default zone) ----
    static long now() { return System.currentTimeMillis() / 1000 + shift; }
    static ZonedDateTime zNow() { return Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()); }
    static LocalDate today() { return zNow().toLocalDate(); }
    static int hhmm() { ZonedDateTime z = zNow(); return z.getHour() * 100 + z.getMinute(); }
    static String fmt(String pattern, long sec) { return new SimpleDateFormat(pattern).format(new Date(sec * 1000)); }
    static String ymd(LocalDate d) { return d.format(DateTimeFormatter.ofPattern("yyMMdd")); }
    static LocalDate parseYmd(String s) { return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyMMdd")); }
    static long epoch(LocalDate d, String hhmm) {
        return d.atTime(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4))).atZone(ZoneId.systemDefault()).toEpochSecond();
    }
    static LocalDate dayOf(long sec) { return Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault()).toLocalDate(); }

    // ---- users and sessions ----
    static User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    static User newUser(String phone, int tg) {
        User u = new User();
        u.id = nextUid++;
        u.phone = phone;
        u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.touxiang = "https://www.app.example/zq/touxiang/" + u.id + ".png";
        u.created = now();
        users.put(u.id, u);
        // tg is the promo code typed minus 10000; the code shown in the app is the uid itself
        User inviter = users.get(tg + 10000);
        if (inviter == null) inviter = users.get(tg);
        if (inviter != null && inviter != u) {
            u.tg = inviter.id;
            credit(inviter, 1, "邀请奖励", "" + u.id, true);
        }
        return u;
    }

    static Session newSession(User u) {
        Session s = new Session();
        s.uid = u.id;
        s.sid = hex(8);
        s.token = hex(16);
        sessions.put(s.token, s);
        return s;
    }

    static User session(JSONObject j) {
        Session s = sessions.get(j.optString("token"));
        if (s == null || s.uid != j.optInt("uid") || !s.sid.equals(j.optString("sid"))) return null;
        return users.get(s.uid);
    }

    static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RND.nextInt(256)));
        return b.toString();
    }

    static int vip(User u) { return u.vipEnd != null && !u.vipEnd.isBefore(today()) ? 1 : 0; }

    /** U: the user object of the login family (both id and uid, so every caller finds its key). */
    static JSONObject userJson(User u, Session s) {
        JSONObject o = obj("id", u.id, "uid", u.id, "username", u.phone, "score", u.score, "money", u.money,
                "chongzhi", u.chongzhi, "tikuan", u.tikuan, "reward", u.reward, "count", countChecks(u.id),
                "vip", vip(u), "expand", 0, "star", 0, "openid", u.openid, "nickname", u.nickname,
                "touxiang", u.touxiang, "name", u.name, "idcard", u.idcard);
        if (s != null) { o.put("token", s.token); o.put("sid", s.sid); }
        return o;
    }

    static int countChecks(int uid) {
        int n = 0;
        for (Event e : checks) if (e.uid == uid) n++;
        return n;
    }

    // ---- money ----
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static String num(double v) { return BigDecimal.valueOf(r2(v)).stripTrailingZeros().toPlainString(); }

    static void addLedger(User u, String did, double money, String type) {
        Ledger l = new Ledger();
        l.id = ledger.size() + 1;
        l.uid = u.id;
        l.did = did;
        l.money = r2(money);
        l.type = type;
        l.time = now();
        ledger.add(l);
    }

    /** Takes from score first, then money; false (and nothing moves) when the balance is short. */
    static boolean debit(User u, double amt, String type, String did) {
        if (u.score + u.money + 0.001 < amt) return false;
        double fromScore = Math.min(u.score, amt);
        u.score = r2(u.score - fromScore);
        u.money = r2(u.money - (amt - fromScore));
        addLedger(u, did, -amt, type);
        return true;
    }

    static void credit(User u, double amt, String type, String did, boolean toScore) {
        if (toScore) u.score = r2(u.score + amt);
        else u.money = r2(u.money + amt);
        addLedger(u, did, amt, type);
    }

    static void checkin(int uid) {
        Event e = new Event();
        e.uid = uid;
        e.time = now();
        checks.add(e);
    }

    static void win(User u, double amount) {
        if (amount <= 0) return;
        u.reward = r2(u.reward + amount);
        Event e = new Event();
        e.uid = u.id;
        e.time = now();
        e.amount = amount;
        wins.add(e);
    }

    // ---- JSON helpers ----
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
    static JSONArray ok(Object... kv) {
        JSONObject o = obj(kv);
        o.put("back", 0);
        return new JSONArray().put(o);
    }
    static JSONArray err(int back, String msg) { return new JSONArray().put(obj("back", back, "msg", msg)); }

    /** Status element then rows start..start+limit-1 of the given list. */
    static JSONArray page(List<JSONObject> rows, int start, int limit) {
        JSONArray a = ok();
        for (int i = Math.max(0, start); i < rows.size() && i < start + limit; i++) a.put(rows.get(i));
        return a;
    }

    static String data(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }
}
