// Stand-in for the app's backend server, which cannot be had: user-made rooms. A room is made
// by a4_room_set (the creator pays stake + fee `deposit`, as the create screen says, and is its
// first member), joined by a4_room_add (each member pays
// `money`) while it waits for sdate; from sdate it runs `day` days with a daily check-in inside
// [stime, etime]. A member who misses a day has failed (counted on that day). Status: 0 waiting
// (before sdate), 1 running, 2 ended (after edate's window), 3 failed to open (fewer than 2
// members at sdate: stakes and fee go back). At the end the owner takes `hundred` % of the
// failed stakes and the rest is split among the members who checked in every day.
package stub.server;

import static stub.server.Store.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import stub.server.StandInServer.Req;

class Rooms {
    static class Member { int uid; String nick, tx; long joined, seq; TreeSet<LocalDate> checks = new TreeSet<>(); double fh; }
    static class Room {
        String rid, nick, tx, stime, etime; int owner, day, money, deposit, hundred, fin; LocalDate sdate, edate; long created;
        LinkedHashMap<Integer, Member> members = new LinkedHashMap<>();
    }

    static Map<String, Room> rooms;
    static long joins;   // join order, for joins within the same second

    static void reset() { rooms = new LinkedHashMap<>(); joins = 0; }

    static void register() {
        Map<String, StandInServer.H> e = StandInServer.ENV;
        e.put("/zq/a4_room_set.php", Rooms::create);
        e.put("/zq/a4_room_list.php", Rooms::list);
        e.put("/zq/roomId.php", r -> {
            JSONArray a = ok();
            Room x = rooms.get(r.s("rid").trim());
            if (x != null) a.put(row(x, null));
            return a;
        });
        e.put("/zq/a4_room_id.php", r -> {
            Room x = rooms.get(r.s("rid"));
            return x == null ? err(1, "房间不存在") : ok().put(row(x, r.user));
        });
        e.put("/zq/a4_roomCheck.php", r -> {
            Room x = rooms.get(r.s("rid"));
            return x != null && x.members.containsKey(r.user.id) ? ok("msg", "已加入") : err(1, "未加入该房间");
        });
        e.put("/zq/a4_room_add.php", Rooms::join);
        e.put("/zq/v2_roomDk.php", Rooms::checkIn);
        e.put("/zq/roomDay.php", Rooms::days);
        e.put("/zq/v2_roomInfo.php", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (Object[] o : joined(r.user, r.json.optInt("type") == 1)) list.add((JSONObject) o[1]);
            return page(list, r.json.optInt("start"), r.json.optInt("limit", 20));
        });
    }

    /** Last day whose window has passed, within [sdate, edate]; null before the first one. */
    static LocalDate lastEval(Room r) {
        LocalDate d = hhmm() > Integer.parseInt(r.etime) ? today() : today().minusDays(1);
        if (d.isAfter(r.edate)) d = r.edate;
        return d.isBefore(r.sdate) ? null : d;
    }

    static LocalDate failDay(Room r, Member m) {
        LocalDate le = lastEval(r);
        if (le == null || status(r) == 3) return null;
        for (LocalDate d = r.sdate; !d.isAfter(le); d = d.plusDays(1)) if (!m.checks.contains(d)) return d;
        return null;
    }

    static int failed(Room r) {
        int n = 0;
        for (Member m : r.members.values()) if (failDay(r, m) != null) n++;
        return n;
    }

    static int status(Room r) {
        if (r.fin != 0) return r.fin;
        if (today().isBefore(r.sdate)) return 0;
        if (r.members.size() < 2) return 3;
        LocalDate le = lastEval(r);
        return le != null && le.equals(r.edate) ? 2 : 1;
    }

    static void tick() {
        for (Room r : rooms.values()) {
            if (r.fin != 0) continue;
            int s = status(r);
            if (s == 3) {
                for (Member m : r.members.values()) credit(users.get(m.uid), r.money, "房间开启失败退款", r.rid, false);
                credit(users.get(r.owner), r.deposit, "房间开启失败退款", r.rid, false);
                r.fin = 3;
            } else if (s == 2) {
                int fail = failed(r), ok = r.members.size() - fail;
                double pot = fail * r.money, cut = r2(pot * r.hundred / 100.0);
                double share = ok == 0 ? 0 : Math.floor((pot - cut) * 100 / ok) / 100;
                if (cut > 0) credit(users.get(r.owner), cut, "房主提成", r.rid, false);
                for (Member m : r.members.values()) {
                    if (failDay(r, m) != null) continue;
                    User u = users.get(m.uid);
                    m.fh = share;
                    credit(u, r.money + share, "房间打卡成功奖励", r.rid, false);
                    win(u, share);
                }
                r.fin = 2;
            }
        }
    }

    static String avatars(Room r) {
        StringJoiner j = new StringJoiner(";");
        for (Member m : r.members.values()) j.add(m.tx);
        return j.toString();
    }

    /** R/J row; the member fields (rate, status2, udate, fh) are those of u, or empty when u is not in the room. */
    static JSONObject row(Room r, User u) {
        Member m = u == null ? null : r.members.get(u.id);
        LocalDate le = lastEval(r);
        int n = r.members.size(), fail = failed(r), st = status(r);
        int st2 = m == null ? 0 : failDay(r, m) != null ? 2 : st == 2 ? 1 : 0;
        return obj("cid", "1", "rid", r.rid, "nickname", r.nick, "touxiang", avatars(r), "nickname2", r.nick, "touxiang2", r.tx,
                "money", "" + r.money, "day", "" + r.day, "people", "" + n, "success", "" + (n - fail), "fail", "" + fail,
                "rate", "" + (m == null ? 0 : m.checks.size()), "hundred", "" + r.hundred, "deposit", "" + r.deposit,
                "status", "" + st, "status2", "" + st2, "stime", r.stime, "etime", r.etime, "sdate", ymd(r.sdate), "edate", ymd(r.edate),
                "udate", m == null || m.checks.isEmpty() ? "0" : ymd(m.checks.last()), "udate2", le == null ? "0" : ymd(le),
                "fh", num(m == null ? 0 : m.fh), "uptime", fmt("yyMMddHHmmss", r.created));
    }

    /** {join time, J row} of the rooms u is in: running/waiting, or ended/failed when done. */
    static List<Object[]> joined(User u, boolean done) {
        List<Object[]> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            Member m = r.members.get(u.id);
            if (m != null && (status(r) >= 2) == done) list.add(new Object[]{m.joined, row(r, u), m.seq});
        }
        list.sort((a, b) -> a[0].equals(b[0]) ? Long.compare((Long) b[2], (Long) a[2]) : Long.compare((Long) b[0], (Long) a[0]));
        return list;
    }

    static Object create(Req r) {
        int day = r.json.optInt("day");
        LocalDate sdate;
        try { sdate = parseYmd(r.s("sdate")); } catch (Exception e) { return err(1, "开始日期错误"); }
        String stime = r.s("stime"), etime = r.s("etime");
        int money = Accounts.parseInt(r.s("money")), hundred = Accounts.parseInt(r.s("hundred")), deposit;
        try { deposit = (int) Math.round(Double.parseDouble(r.s("deposit"))); } catch (Exception e) { return err(1, "手续费错误"); }
        if (day <= 0 || money <= 0 || !stime.matches("\\d{4}") || !etime.matches("\\d{4}") || stime.compareTo(etime) >= 0)
            return err(1, "房间参数错误");
        String rid;
        do { rid = String.format("%08d", RND.nextInt(100000000)); } while (rooms.containsKey(rid));
        if (!debit(r.user, money + deposit, "创建房间", r.s("did"))) return err(1, "余额不足,请先充值");
        Room x = new Room();
        x.rid = rid; x.owner = r.user.id; x.day = day; x.sdate = sdate; x.edate = sdate.plusDays(day - 1);
        x.stime = stime; x.etime = etime; x.money = money; x.deposit = deposit; x.hundred = hundred; x.created = now();
        x.nick = r.s("nickname").isEmpty() ? r.user.nickname : r.s("nickname");
        x.tx = r.s("touxiang").isEmpty() ? r.user.touxiang : r.s("touxiang");
        x.members.put(x.owner, member(r, x.nick, x.tx));
        rooms.put(rid, x);
        return ok("msg", "创建成功,房间ID:" + rid, "rid", rid);
    }

    static Set<Integer> ints(String csv) {
        Set<Integer> s = new HashSet<>();
        for (String p : csv.split(",")) if (!p.trim().isEmpty()) s.add(Accounts.parseInt(p));
        return s;
    }

    /**
     * The room hall: rooms still open to join (status 0), filtered (empty = no filter; stime
     * matches a room whose stime lies in the hour it names) and sorted: 0 newest, 1 most
     * members, 2 fewest days, 3 largest stake, 4 smallest stake, 5 lowest commission,
     * 6 earliest stime, 7 latest stime; ties newest first.
     */
    static Object list(Req r) {
        Set<Integer> days = ints(r.s("day")), money = ints(r.s("money")), deposit = ints(r.s("deposit"));
        String sdate = r.s("sdate"), stime = r.s("stime");
        List<Room> list = new ArrayList<>();
        for (Room x : rooms.values()) {
            int st = Integer.parseInt(x.stime);
            if (status(x) != 0 || !sdate.isEmpty() && !sdate.equals(ymd(x.sdate)) || !days.isEmpty() && !days.contains(x.day)
                    || !money.isEmpty() && !money.contains(x.money) || !deposit.isEmpty() && !deposit.contains(x.deposit)
                    || stime.matches("\\d{4}") && (st < Integer.parseInt(stime) || st >= Integer.parseInt(stime) + 100)) continue;
            list.add(x);
        }
        Collections.reverse(list);   // newest first, and so within each sort's ties
        Comparator<Room> c;
        switch (r.json.optInt("sort")) {
            case 1: c = Comparator.comparingInt((Room x) -> -x.members.size()); break;
            case 2: c = Comparator.comparingInt((Room x) -> x.day); break;
            case 3: c = Comparator.comparingInt((Room x) -> -x.money); break;
            case 4: c = Comparator.comparingInt((Room x) -> x.money); break;
            case 5: c = Comparator.comparingInt((Room x) -> x.hundred); break;
            case 6: c = Comparator.comparing((Room x) -> x.stime); break;
            case 7: c = Comparator.comparing((Room x) -> x.stime).reversed(); break;
            default: c = (a, b) -> 0;
        }
        list.sort(c);
        List<JSONObject> rows = new ArrayList<>();
        for (Room x : list) rows.add(row(x, null));
        return page(rows, r.json.optInt("start"), r.json.optInt("limit", 20));
    }

    static Object join(Req r) {
        Room x = rooms.get(r.s("rid"));
        if (x == null) return err(1, "房间不存在");
        if (status(x) != 0) return err(1, "房间已开始,不能加入");
        if (x.members.containsKey(r.user.id)) return err(1, "您已加入该房间");
        if (!debit(r.user, x.money, "加入房间", r.s("did"))) return err(1, "余额不足,请先充值");
        x.members.put(r.user.id, member(r, r.s("nickname").isEmpty() ? r.user.nickname : r.s("nickname"),
                r.s("touxiang").isEmpty() ? r.user.touxiang : r.s("touxiang")));
        return ok("msg", "加入成功");
    }

    static Member member(Req r, String nick, String tx) {
        Member m = new Member();
        m.uid = r.user.id; m.joined = now(); m.seq = ++joins; m.nick = nick; m.tx = tx;
        return m;
    }

    static Object checkIn(Req r) {
        Room x = rooms.get(r.s("rid"));
        Member m = x == null ? null : x.members.get(r.user.id);
        if (m == null) return err(1, "您没有加入该房间");
        int h = hhmm();
        if (status(x) != 1 || today().isAfter(x.edate) || h < Integer.parseInt(x.stime) || h > Integer.parseInt(x.etime))
            return err(2, "不在打卡时间");
        if (failDay(x, m) != null) return err(3, "您已打卡失败");
        if (m.checks.contains(today())) return err(4, "今天已经打过卡了");
        m.checks.add(today());
        checkin(r.user.id);
        return ok("msg", "打卡成功");
    }

    /** [0]: stake and member count; row i: members who failed on day i, for the days passed so far. */
    static Object days(Req r) {
        Room x = rooms.get(r.s("rid"));
        if (x == null) return err(1, "房间不存在");
        JSONArray a = ok("money", x.money, "total", x.members.size());
        LocalDate le = lastEval(x);
        if (le == null || status(x) == 3) return a;
        Map<LocalDate, Integer> f = new HashMap<>();
        for (Member m : x.members.values()) { LocalDate d = failDay(x, m); if (d != null) f.merge(d, 1, Integer::sum); }
        for (long i = 0; i <= ChronoUnit.DAYS.between(x.sdate, le); i++)
            a.put(obj("day", i + 1, "fail", f.getOrDefault(x.sdate.plusDays(i), 0)));
        return a;
    }
}
