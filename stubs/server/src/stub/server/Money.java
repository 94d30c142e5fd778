// Stand-in for the app's backend server, which cannot be had: the statement, withdrawal
// accounts, withdrawals and VIP.
package stub.server;

import static stub.server.Store.*;

import java.time.DayOfWeek;
import java.util.*;
import org.json.JSONObject;
import stub.server.StandInServer.Req;

class Money {
    static final double VIP_PRICE = 30;

    static void register() {
        Map<String, StandInServer.H> e = StandInServer.ENV;
        e.put("/zq/a4_money_detail.php", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = ledger.size() - 1; i >= 0; i--) {
                Ledger l = ledger.get(i);
                if (l.uid == r.user.id)
                    rows.add(obj("id", l.id, "did", l.did, "money", num(l.money), "type", l.type, "uptime", fmt("yyyy-MM-dd HH:mm:ss", l.time)));
            }
            return page(rows, r.json.optInt("start"), r.json.optInt("limit", 50));
        });
        e.put("/zq/a4_bank_detail.php", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = r.user.banks.size() - 1; i >= 0; i--) {
                String[] b = r.user.banks.get(i);
                rows.add(obj("type", b[0], "name", b[1], "home", b[2]));
            }
            return page(rows, r.json.optInt("start"), r.json.optInt("limit", 10));
        });
        e.put("/zq/a4_add_bank.php", r -> {
            String type = r.s("type").trim(), name = r.s("name").trim(), home = r.s("home").trim();
            if (type.isEmpty() || name.isEmpty() || home.isEmpty()) return err(1, "请填写完整的账户信息");
            r.user.banks.add(new String[]{type, name, home});
            return ok("msg", "添加成功");
        });
        e.put("/zq/a4_cash_total.php", r -> ok().put(obj("total", weekCount(r.user))));
        e.put("/zq/a4_cash_add.php", Money::cashAdd);
        e.put("/zq/a4_cash_detail.php", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = r.user.cashes.size() - 1; i >= 0; i--) {
                Cash c = r.user.cashes.get(i);
                rows.add(obj("money", c.money, "type", c.type, "name", c.name, "uptime", fmt("yyyy-MM-dd HH:mm:ss", c.time), "status", c.status));
            }
            return page(rows, r.json.optInt("start"), r.json.optInt("limit", 20));
        });
        e.put("/zq/a4_vip_add.php", r -> {
            User u = r.user;
            if (!debit(u, VIP_PRICE, "开通VIP", "" + u.id + now())) return err(1, "余额不足,请先充值");
            u.vipEnd = (vip(u) == 1 ? u.vipEnd : today()).plusDays(30);
            return ok("msg", "开通成功");
        });
        e.put("/zq/v2_vip_endtime.php", r -> vip(r.user) == 1 ? ok().put(obj("etime", ymd(r.user.vipEnd))) : err(1, "您还不是VIP"));
    }

    /** Withdrawals since this Monday. */
    static int weekCount(User u) {
        long monday = epoch(today().with(DayOfWeek.MONDAY), "0000");
        int n = 0;
        for (Cash c : u.cashes) if (c.time >= monday) n++;
        return n;
    }

    /** Up to the withdrawable `money`; from the 4th withdrawal of a week a 1 % fee (at least 1 yuan) comes out of the amount. */
    static Object cashAdd(Req r) {
        User u = r.user;
        double amt;
        try { amt = Double.parseDouble(r.s("money")); } catch (Exception e) { return err(1, "请输入正确的金额"); }
        if (amt <= 0) return err(1, "请输入正确的金额");
        double fee = weekCount(u) >= 3 ? Math.max(1, r2(amt * 0.01)) : 0;
        if (amt > u.money + 0.001) return err(1, "可提现余额不足");
        u.money = r2(u.money - amt);
        u.tikuan = r2(u.tikuan + amt);
        addLedger(u, r.s("did"), -amt, fee > 0 ? "提款(含手续费" + num(fee) + "元)" : "提款");
        Cash c = new Cash();
        c.money = num(amt); c.type = r.s("type"); c.name = r.s("username"); c.time = now(); c.status = 0;
        u.cashes.add(c);
        return ok("msg", "提款申请已提交,客服处理中");
    }
}
