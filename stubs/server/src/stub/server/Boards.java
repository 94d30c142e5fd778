// Stand-in for the app's backend server, which cannot be had: the official check-in rounds.
// Slot rounds (a4 API): one round per slot and stake and day; the listed round of a slot is the
// one whose window has not ended yet (today's until its etime, then tomorrow's); booking closes
// at 23:50 the day before; check-in inside [stime, etime] on the round's day. Morning challenge
// (older API): day rounds (06:00-08:00) and week rounds (Monday..Sunday, every morning).
// A round settles lazily once its window has passed: stakes of those who did not check in are
// split among those who did, who also get their stake back. Also the records and rankings.
package stub.server;

import static stub.server.Store.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import stub.server.StandInServer.Req;

class Boards {
    static class Booking {
        Round round; int uid; String did, nick, tx; long booked; List<Long> checks = new ArrayList<>(); double fh; int result;
    }
    static class Round {
        String rid, kind, stime, etime; LocalDate date; int money; boolean settled; List<Booking> books = new ArrayList<>();
    }

    static JSONObject cfg;
    static Map<String, Round> rounds;

    static void reset() {
        try { cfg = new JSONObject(data("rounds.json")); } catch (Exception e) { throw new RuntimeException(e); }
        rounds = new LinkedHashMap<>();
    }

    static void register() {
        Map<String, StandInServer.H> e = StandInServer.ENV, p = StandInServer.PLAIN;
        e.put("/zq/a4_dk_list.php", Boards::dkList);
        // the record's round, then the next day's round of the same slot and stake (to book again)
        e.put("/zq/a4_dk_rid.php", r -> {
            Round x = rounds.get(r.s("rid"));
            return x == null ? err(1, "没有该期打卡")
                    : ok().put(slotRow(x)).put(slotRow(round("slot", x.stime, x.date.plusDays(1), x.money)));
        });
        e.put("/zq/a4_dk_check.php", Boards::dkCheck);
        e.put("/zq/a4_dk_add.php", Boards::dkAdd);
        e.put("/zq/v3_dk_go.php", Boards::dkGo);
        e.put("/zq/a4_dk_info.php", Boards::dkInfo);
        // records: the app picks the path by board (DkAddActivity: 1 = 0600 and other slots, 2 = 0700;
        // 3 = 1200 and 4 = 2100 fall to dk_detail, which the morning board (0) reads with stime as yyMMdd,
        // so it holds the morning rounds only)
        e.put("/zq/v2_dk_info.php", r -> records(r, b -> b.round.kind.equals("slot") && !Set.of("0700", "1200", "2100").contains(b.round.stime)));
        e.put("/zq/v2_dk_info2.php", r -> records(r, b -> b.round.kind.equals("slot") && b.round.stime.equals("0700")));
        e.put("/zq/dk_detail.php", r -> records(r, b -> !b.round.kind.equals("slot")));
        p.put("/zq/list.php", Boards::morningList);
        e.put("/zq/check.php", Boards::morningCheck);
        e.put("/zq/sign1.php", Boards::sign1);
        e.put("/zq/sign2.php", Boards::sign2);
        p.put("/zq/a4_dk_topone.php", r -> tops("0", "0", "1", "1", "2", "2"));
        p.put("/zq/top2.php", r -> tops("1", "e", "0", "1", "2", "2"));
        p.put("/zq/a4_dk_topall.php", r -> ranking(r.q.getOrDefault("t", "0"), Accounts.parseInt(r.q.getOrDefault("n", "20"))));
        p.put("/zq/top.php", r -> {
            String t = r.q.getOrDefault("type", "0");
            return ranking(t.equals("0") ? "1" : t.equals("1") ? "e" : "s", 20);
        });
    }

    // ---- rounds ----
    static String addMin(String hhmm, int min) {
        int m = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2)) + min;
        return String.format("%02d%02d", m / 60 % 24, m % 60);
    }

    static Round round(String kind, String stime, LocalDate date, int money) {
        String rid = kind.equals("slot") ? ymd(date) + stime + "-" + money : kind + "-" + ymd(date) + "-" + money;
        Round r = rounds.get(rid);
        if (r == null) {
            r = new Round();
            r.rid = rid; r.kind = kind; r.date = date; r.money = money;
            r.stime = kind.equals("slot") ? stime : "0600";
            r.etime = kind.equals("slot") ? addMin(stime, cfg.getInt("windowMinutes")) : "0800";
            rounds.put(rid, r);
        }
        return r;
    }

    /** The listed slot round: today's until its window has ended, then tomorrow's. */
    static Round currentSlot(String stime, int money) {
        String etime = addMin(stime, cfg.getInt("windowMinutes"));
        return round("slot", stime, hhmm() <= Integer.parseInt(etime) ? today() : today().plusDays(1), money);
    }
    static Round currentDay(int money) { return round("day", null, hhmm() <= 800 ? today() : today().plusDays(1), money); }
    static LocalDate monday(LocalDate d) { return d.with(DayOfWeek.MONDAY); }

    static long deadline(Round r) { return epoch(r.date.minusDays(1), "2350"); }
    static long windowEnd(Round r) { return epoch(r.kind.equals("week") ? r.date.plusDays(6) : r.date, r.etime) + 59; }
    static boolean inWindow(Round r) {
        LocalDate t = today();
        int h = hhmm();
        boolean day = r.kind.equals("week") ? !t.isBefore(r.date) && !t.isAfter(r.date.plusDays(6)) : t.equals(r.date);
        return day && h >= Integer.parseInt(r.stime) && h <= Integer.parseInt(r.etime);
    }
    static boolean success(Booking b) {
        if (!b.round.kind.equals("week")) return !b.checks.isEmpty();
        Set<LocalDate> days = new HashSet<>();
        for (long t : b.checks) days.add(dayOf(t));
        return days.size() >= 7;
    }
    static int successes(Round r) {
        int n = 0;
        for (Booking b : r.books) if (success(b)) n++;
        return n;
    }
    static int people(Round r) { return r == null ? 0 : r.books.size(); }
    static Round previous(Round r) {
        LocalDate d = r.date.minusDays(r.kind.equals("week") ? 7 : 1);
        return rounds.get(r.kind.equals("slot") ? ymd(d) + r.stime + "-" + r.money : r.kind + "-" + ymd(d) + "-" + r.money);
    }
    static String avatars(Round r) {
        StringJoiner j = new StringJoiner(";");
        for (Booking b : r.books) j.add(b.tx);
        return j.toString();
    }
    static Booking booking(Round r, int uid) {
        for (Booking b : r.books) if (b.uid == uid) return b;
        return null;
    }

    static void tick() {
        for (Round r : rounds.values()) if (!r.settled && now() > windowEnd(r)) settle(r);
    }

    static void settle(Round r) {
        int ok = successes(r), fail = r.books.size() - ok;
        double share = ok == 0 ? 0 : Math.floor(fail * r.money * 100.0 / ok) / 100;
        for (Booking b : r.books) {
            User u = users.get(b.uid);
            if (success(b)) {
                b.result = 1;
                b.fh = share;
                credit(u, r.money + share, "打卡成功奖励", b.did, false);
                win(u, share);
            } else b.result = 2;
        }
        r.settled = true;
    }

    // ---- slot rounds (a4) ----
    /** S row. success counts check-ins so far; fail is known once the round has settled. */
    static JSONObject slotRow(Round r) {
        int n = r.books.size(), ok = successes(r);
        int status = now() < deadline(r) ? 0 : r.settled ? 2 : 1;
        return obj("rid", r.rid, "type", "day", "money", "" + r.money, "people", "" + n, "lastpeople", "" + people(previous(r)),
                "success", "" + ok, "fail", "" + (r.settled ? n - ok : 0), "touxiang", avatars(r), "stime", r.stime, "etime", r.etime,
                "starttime", ymd(r.date) + r.stime, "endtime", ymd(r.date.minusDays(1)) + "235000", "period", ymd(r.date), "status", status);
    }

    static Object dkList(Req r) {
        String stime = r.s("stime");
        if (!stime.matches("\\d{4}")) return err(1, "参数错误");
        JSONArray a = ok();
        JSONArray stakes = cfg.getJSONArray("slotStakes");
        for (int i = 0; i < stakes.length(); i++) a.put(slotRow(currentSlot(stime, stakes.getInt(i))));
        return a;
    }

    static Object dkCheck(Req r) {
        JSONArray a = ok();
        for (Round x : rounds.values()) {
            Booking b = booking(x, r.user.id);
            if (x.kind.equals("slot") && !x.settled && b != null) a.put(obj("rid", x.rid, "status", b.checks.isEmpty() ? 0 : 1));
        }
        return a;
    }

    static Booking book(Round x, Req r, String did) {
        Booking b = new Booking();
        b.round = x; b.uid = r.user.id; b.did = did; b.booked = now();
        b.nick = r.s("nickname").isEmpty() ? r.user.nickname : r.s("nickname");
        b.tx = r.s("touxiang").isEmpty() ? r.user.touxiang : r.s("touxiang");
        x.books.add(b);
        return b;
    }

    static Object dkAdd(Req r) {
        Round x = rounds.get(r.s("rid"));
        if (x == null || !x.kind.equals("slot") || x.settled) return err(1, "没有该期打卡");
        if (now() >= deadline(x)) return err(1, "预约时间已经截止,下次再来吧");
        if (booking(x, r.user.id) != null) return err(1, "您已预约本期打卡");
        if (!debit(r.user, x.money, "预约打卡", r.s("did"))) return err(1, "余额不足,请先充值");
        book(x, r, r.s("did"));
        return ok("msg", "预约成功");
    }

    static Object dkGo(Req r) {
        Round x = rounds.get(r.s("rid"));
        Booking b = x == null ? null : booking(x, r.user.id);
        if (b == null) return err(1, "您没有预约本期打卡");
        if (x.settled || !inWindow(x)) return err(2, "不在打卡时间");
        if (!b.checks.isEmpty()) return err(3, "您已打卡");
        b.checks.add(now());
        checkin(r.user.id);
        return ok("msg", "打卡成功");
    }

    /** J row of a slot booking (cid "2"). */
    static JSONObject slotJ(Booking b) {
        Round x = b.round;
        int n = x.books.size(), ok = successes(x);
        int status = x.settled ? 2 : today().isBefore(x.date) ? 0 : 1;
        return obj("cid", "2", "rid", x.rid, "nickname", b.nick, "touxiang", avatars(x), "nickname2", "官方", "touxiang2", "",
                "stime", x.stime, "etime", x.etime, "money", "" + x.money, "day", "1", "people", "" + n, "success", "" + ok,
                "fail", "" + (x.settled ? n - ok : 0), "rate", b.checks.isEmpty() ? "0" : "1", "hundred", "0", "deposit", "0",
                "status", "" + status, "status2", "" + (x.settled ? b.result : 0), "sdate", ymd(x.date), "edate", ymd(x.date),
                "udate", b.checks.isEmpty() ? "0" : ymd(dayOf(b.checks.get(0))), "udate2", x.settled ? ymd(x.date) : "0",
                "fh", num(b.fh), "uptime", fmt("yyMMddHHmmss", b.booked));
    }

    /** My check-ins: slot bookings and joined rooms, in progress (type 0) or finished (type 1), newest first. */
    static Object dkInfo(Req r) {
        boolean done = r.json.optInt("type") == 1;
        List<Object[]> rows = new ArrayList<>();
        for (Round x : rounds.values()) {
            Booking b = booking(x, r.user.id);
            if (x.kind.equals("slot") && b != null && x.settled == done) rows.add(new Object[]{b.booked, slotJ(b)});
        }
        rows.addAll(Rooms.joined(r.user, done));
        rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<JSONObject> list = new ArrayList<>();
        for (Object[] o : rows) list.add((JSONObject) o[1]);
        return page(list, r.json.optInt("start"), r.json.optInt("limit", 20));
    }

    /** Record rows: status 0 booked, 1 checked in (awaiting payout), 2 failed, 3 succeeded and paid. */
    static Object records(Req r, Predicate<Booking> which) {
        List<Booking> mine = new ArrayList<>();
        for (Round x : rounds.values()) {
            Booking b = booking(x, r.user.id);
            if (b != null && which.test(b)) mine.add(b);
        }
        mine.sort((a, b) -> Long.compare(b.booked, a.booked));
        List<JSONObject> list = new ArrayList<>();
        for (Booking b : mine) {
            Round x = b.round;
            int st = x.settled ? (b.result == 1 ? 3 : 2) : b.checks.isEmpty() ? 0 : 1;
            list.add(obj("did", b.did, "money", "" + x.money, "status", st,
                    "stime", x.kind.equals("slot") ? x.stime : ymd(x.date), "etime", x.etime, "sdate", ymd(x.date),
                    "uptime", fmt("yyMMddHHmmss", b.checks.isEmpty() ? b.booked : b.checks.get(0)), "fh", num(b.fh)));
        }
        return page(list, r.json.optInt("start"), r.json.optInt("limit", 100));
    }

    // ---- morning challenge (older API) ----
    static JSONObject morningRow(Round r, String status) {
        int n = r.books.size(), ok = successes(r);
        return obj("money", "" + r.money, "type", r.kind, "touxiang", avatars(r), "period", ymd(r.date), "starttime", ymd(r.date),
                "endtime", ymd(r.date.minusDays(1)) + "235000", "success", "" + ok, "fail", "" + (r.settled ? n - ok : 0),
                "status", status, "people", "" + n, "lastpeople", "" + people(previous(r)));
    }

    /** Day rows (status "0", open); week rows: this week's (status "1", running) and next week's (status "0", open). */
    static Object morningList(Req r) {
        JSONArray a = ok();
        JSONArray day = cfg.getJSONArray("morningDayStakes"), week = cfg.getJSONArray("morningWeekStakes");
        for (int i = 0; i < day.length(); i++) a.put(morningRow(currentDay(day.getInt(i)), "0"));
        for (int i = 0; i < week.length(); i++) {
            a.put(morningRow(round("week", null, monday(today()), week.getInt(i)), "1"));
            a.put(morningRow(round("week", null, monday(today()).plusDays(7), week.getInt(i)), "0"));
        }
        return a;
    }

    static String lastCheck(Booking b) { return b.checks.isEmpty() ? "0" : fmt("yyMMddHHmmss", b.checks.get(b.checks.size() - 1)); }

    /** Unsettled morning bookings, day and week, checked in or not; uptime = last check-in or "0". */
    static Object morningCheck(Req r) {
        JSONArray a = ok();
        for (Round x : rounds.values()) {
            Booking b = booking(x, r.user.id);
            if (b == null || x.settled || x.kind.equals("slot")) continue;
            a.put(obj("did", b.did, "money", "" + x.money, "type", x.kind, "period", ymd(x.date), "uptime", lastCheck(b)));
        }
        return a;
    }

    static Object sign1(Req r) {
        String type = r.s("type");
        int money = Accounts.parseInt(r.s("money"));
        JSONArray stakes = cfg.getJSONArray(type.equals("week") ? "morningWeekStakes" : "morningDayStakes");
        if (!type.equals("day") && !type.equals("week") || !stakes.toList().contains(money)) return err(1, "没有该期打卡");
        Round x = type.equals("day") ? currentDay(money) : round("week", null, monday(today()).plusDays(7), money);
        if (!ymd(x.date).equals(r.s("period"))) return err(1, "期次已更新,请刷新后再试");
        if (now() >= deadline(x)) return err(1, "预约时间已经截止,下次再来吧");
        if (booking(x, r.user.id) != null) return err(1, "您已预约本期打卡");
        if (!debit(r.user, money, "预约打卡", r.s("did"))) return err(1, "余额不足,请先充值");
        book(x, r, r.s("did"));
        return ok("msg", "预约成功");
    }

    static Object sign2(Req r) {
        Booking b = null;
        for (Round x : rounds.values()) {
            Booking y = booking(x, r.user.id);
            if (y != null && !x.settled && x.kind.equals(r.s("type")) && y.did.equals(r.s("did"))) b = y;
        }
        if (b == null) return err(1, "您没有预约本期打卡");
        if (!inWindow(b.round)) return err(2, "不在打卡时间哦。早上06:00-08:00为打卡时间");
        if (!b.checks.isEmpty() && dayOf(b.checks.get(b.checks.size() - 1)).equals(today())) return err(3, "今天已经打过卡了");
        b.checks.add(now());
        checkin(r.user.id);
        return ok("msg", "打卡成功");
    }

    // ---- rankings ----
    /**
     * kind "0": today's winnings desc; "1": total winnings desc; "2": check-in count desc;
     * "e": earliest check-in today asc (info yyMMddHHmmss); "s": consecutive check-in days desc.
     */
    static List<Object[]> board(String kind) {
        Map<Integer, Double> v = new TreeMap<>();
        LocalDate t = today();
        switch (kind) {
            case "0": case "1":
                for (Event e : wins) if (kind.equals("1") || dayOf(e.time).equals(t)) v.merge(e.uid, e.amount, Double::sum);
                break;
            case "2":
                for (Event e : checks) v.merge(e.uid, 1.0, Double::sum);
                break;
            case "e":
                for (Event e : checks) if (dayOf(e.time).equals(t)) v.merge(e.uid, (double) e.time, Math::min);
                break;
            case "s": {
                Map<Integer, Set<LocalDate>> days = new HashMap<>();
                for (Event e : checks) days.computeIfAbsent(e.uid, k -> new HashSet<>()).add(dayOf(e.time));
                days.forEach((uid, set) -> {
                    LocalDate d = set.contains(t) ? t : t.minusDays(1);
                    int n = 0;
                    while (set.contains(d)) { n++; d = d.minusDays(1); }
                    if (n > 0) v.put(uid, (double) n);
                });
            }
        }
        List<Object[]> list = new ArrayList<>();
        v.forEach((uid, x) -> list.add(new Object[]{users.get(uid), x}));
        list.sort((a, b) -> kind.equals("e") ? Double.compare((Double) a[1], (Double) b[1]) : Double.compare((Double) b[1], (Double) a[1]));
        return list;
    }

    static String info(String kind, double x) {
        return kind.equals("e") ? fmt("yyMMddHHmmss", (long) x) : kind.equals("2") || kind.equals("s") ? "" + (long) x : num(x);
    }

    static Object ranking(String kind, int n) {
        JSONArray a = ok();
        for (Object[] o : board(kind)) {
            if (a.length() > n) break;
            User u = (User) o[0];
            a.put(obj("nickname", u.nickname, "touxiang", u.touxiang, "info", info(kind, (Double) o[1])));
        }
        return a;
    }

    /**
     * The top-3 strips: one row per card. a4_dk_topone: type "0" today's winnings, "1" total
     * winnings (the cards open the rankings tab of the same index), "2" check-ins.
     * top2.php: type "1" earliest check-in today, "0" total winnings, "2" check-ins.
     */
    static Object tops(String... typeKind) {
        JSONArray a = ok();
        for (int i = 0; i < typeKind.length; i += 2) {
            List<Object[]> b = board(typeKind[i + 1]);
            if (b.isEmpty()) continue;
            User u = (User) b.get(0)[0];
            a.put(obj("nickname", u.nickname, "touxiang", u.touxiang, "info", info(typeKind[i + 1], (Double) b.get(0)[1]), "type", typeKind[i]));
        }
        return a;
    }
}
