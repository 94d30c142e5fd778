// Stand-in for the app's backend server, which cannot be had: the account paths (server time,
// SMS gateway, login, sign-up, password reset, WeChat login, session restore, sign-out,
// real-name verification) and the invitation figures.
package stub.server;

import static stub.server.Store.*;

import java.util.*;
import org.json.JSONArray;
import stub.server.StandInServer.Req;

class Accounts {
    static void register() {
        StandInServer.PLAIN.put("/zq/servicetime.php", r -> ok("time2", now()));
        StandInServer.ENV.put("/zq/a4_sendsms.php", Accounts::sendsms);
        StandInServer.ENV.put("/zq/a4_login.php", Accounts::login);
        StandInServer.ENV.put("/zq/signup.php", Accounts::signup);
        StandInServer.ENV.put("/zq/forget.php", Accounts::forget);
        StandInServer.ENV.put("/zq/loginwx3.php", Accounts::loginwx3);
        StandInServer.ENV.put("/zq/phone_up.php", Accounts::phoneUp);
        StandInServer.ENV.put("/zq/a4_userinfo.php", r -> ok().put(userJson(r.user, sessions.get(r.s("token")))));
        StandInServer.ENV.put("/zq/getuserinfo.php", r -> ok().put(userJson(r.user, null)));
        StandInServer.ENV.put("/zq/sign_out.php", r -> { sessions.remove(r.s("token")); return ok("msg", "已退出"); });
        StandInServer.ENV.put("/zq/a4_idcard.php", Accounts::idcard);
        StandInServer.ENV.put("/zq/invitation.php", Accounts::invitation);
        StandInServer.ENV.put("/zq/invitation_detail.php", Accounts::invitationDetail);
        StandInServer.PLAIN.put("/zq/top3.php", Accounts::top3);
    }

    static boolean phoneOk(String p) { return p.matches("1\\d{10}"); }

    static boolean codeOk(String phone, String code) { return !code.isEmpty() && code.equals(sms.get(phone)); }

    static JSONArray loggedIn(User u, String msg) { return ok("msg", msg).put(userJson(u, newSession(u))); }

    static Object sendsms(Req r) {
        String phone = r.s("phone");
        if (!phoneOk(phone)) return err(1, "手机号码格式错误");
        String code = String.format("%04d", RND.nextInt(10000));
        sms.put(phone, code);
        // The code is only printed to standard output, not sent as a text message as the real
        // server's SMS gateway would do; it stays in sms until the next send for the same phone
        // replaces it.
        System.out.println("SMS " + phone + " " + code);
        return ok("msg", "OK");
    }

    /** SMS login; a phone seen for the first time becomes a new account. */
    static Object login(Req r) {
        String phone = r.s("phone");
        if (!phoneOk(phone)) return err(1, "手机号码格式错误");
        if (!codeOk(phone, r.s("code"))) return err(1003, "验证码错误");
        User u = byPhone(phone);
        if (u == null) u = newUser(phone, 0);
        return loggedIn(u, "登录成功");
    }

    static Object signup(Req r) {
        String phone = r.s("phone"), pw = r.s("password");
        if (!phoneOk(phone)) return err(1, "手机号码格式错误");
        if (!codeOk(phone, r.s("code"))) return err(1003, "验证码错误");
        if (byPhone(phone) != null) return err(1, "该手机号已注册");
        if (pw.length() < 6 || pw.length() > 20) return err(1, "密码长度为6-20位");
        User u = newUser(phone, parseInt(r.s("tg")));
        u.password = pw;
        return loggedIn(u, "注册成功");
    }

    static Object forget(Req r) {
        String phone = r.s("phone"), pw = r.s("password");
        User u = byPhone(phone);
        if (u == null) return err(1, "该手机号未注册");
        if (!codeOk(phone, r.s("code"))) return err(1003, "验证码错误");
        if (pw.length() < 6 || pw.length() > 20) return err(1, "密码长度为6-20位");
        u.password = pw;
        return ok("msg", "密码重置成功");
    }

    /** WeChat login: a bound openid logs in; otherwise phone + code bind it (11001 asks for them). */
    static Object loginwx3(Req r) {
        String openid = r.s("openid"), phone = r.s("phone");
        User u = null;
        for (User x : users.values()) if (!openid.isEmpty() && openid.equals(x.openid)) u = x;
        if (u == null) {
            if (phone.isEmpty()) return err(11001, "请绑定手机号");
            if (!phoneOk(phone)) return err(1, "手机号码格式错误");
            if (!codeOk(phone, r.s("code"))) return err(1003, "验证码错误");
            u = byPhone(phone);
            if (u == null) u = newUser(phone, parseInt(r.s("tg")));
            u.openid = openid;
            if (!r.s("nickname").isEmpty()) u.nickname = r.s("nickname");
            if (!r.s("headimgurl").isEmpty()) u.touxiang = r.s("headimgurl");
        }
        return loggedIn(u, "登录成功");
    }

    static Object phoneUp(Req r) {
        String phone = r.s("phone");
        if (!phoneOk(phone)) return err(1, "手机号码格式错误");
        if (!codeOk(phone, r.s("code"))) return err(1003, "验证码错误");
        User other = byPhone(phone);
        if (other != null && other != r.user) return err(1, "该手机号已被绑定");
        r.user.phone = phone;
        return ok("msg", "绑定成功");
    }

    static Object idcard(Req r) {
        String name = r.s("name"), id = r.s("idcard");
        if (name.isEmpty()) return err(1, "请输入姓名");
        if (id.length() != 15 && id.length() != 18) return err(1, "身份证号码格式错误");
        r.user.name = name;
        r.user.idcard = id;
        return ok("msg", "认证成功");
    }

    static int invited(int uid) {
        int n = 0;
        for (User u : users.values()) if (u.tg == uid) n++;
        return n;
    }

    static Object invitation(Req r) {
        int mine = invited(r.user.id), rank = 1;
        for (User u : users.values()) if (invited(u.id) > mine) rank++;
        double earned = 0;
        for (Ledger l : ledger) if (l.uid == r.user.id && l.type.equals("邀请奖励")) earned += l.money;
        return ok().put(obj("people", mine, "money", r2(earned), "top", rank));
    }

    static Object invitationDetail(Req r) {
        JSONArray a = ok();
        List<User> list = new ArrayList<>(users.values());
        Collections.reverse(list);
        for (User u : list)
            if (u.tg == r.user.id) a.put(obj("nickname", u.nickname, "touxiang", u.touxiang, "uptime", fmt("yyyy-MM-dd", u.created)));
        return a;
    }

    static Object top3(Req r) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (invited(u.id) > 0) list.add(u);
        list.sort((a, b) -> invited(b.id) - invited(a.id));
        JSONArray a = ok();
        for (User u : list) a.put(obj("nickname", u.nickname, "touxiang", u.touxiang, "info", "" + invited(u.id)));
        return a;
    }

    static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
