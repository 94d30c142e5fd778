// Stand-in for the app's backend server, which cannot be had. It is the core: an HTTP proxy
// target (absolute-form http requests, CONNECT + TLS for https), request parsing, the ENV
// envelope (AES json + MD5 sign), sessions, routing by path and the /__stub/ control paths.
package stub.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    interface H { Object handle(Req r) throws Exception; }

    static class Req {
        String method, target, path, query = "";
        Map<String, String> headers = new HashMap<>(), form = new HashMap<>(), q = new HashMap<>();
        byte[] body = new byte[0];
        boolean tls;          // came inside CONNECT (https)
        JSONObject json;      // decrypted ENV, when the path takes one
        Store.User user;      // the session's user, when json carries uid/token/sid
        String s(String k) { return json.optString(k); }
    }

    /** A raw reply: status, content type and bytes. */
    static class Resp {
        int code; String type; byte[] body;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Resp text(int code, String s) { return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    static final Map<String, H> ENV = new HashMap<>(), PLAIN = new HashMap<>();
    static SSLContext ssl;

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, a[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[2].toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Store.dataDir = new File(a[3]);
        Accounts.register(); Boards.register(); Rooms.register(); Money.register(); Shop.register(); Static.register();
        Store.reset();
        ServerSocket ss = new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
        System.out.println("READY " + port);
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            Req r = read(in);
            if (r == null) return;
            if (r.method.equals("CONNECT")) {
                OutputStream o = sock.getOutputStream();
                o.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                o.flush();
                SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(sock, r.target.split(":")[0], sock.getPort(), true);
                t.setUseClientMode(false);
                t.startHandshake();
                Req r2 = read(t.getInputStream());
                if (r2 != null) {
                    r2.tls = true;
                    write(t.getOutputStream(), dispatch(r2));
                }
                t.close();
            } else {
                write(sock.getOutputStream(), dispatch(r));
            }
        } catch (Exception e) {
            System.out.println("ERR " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static Req read(InputStream in) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        String[] p = first.split(" ");
        Req r = new Req();
        r.method = p[0];
        r.target = p.length > 1 ? p[1] : "/";
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int i = h.indexOf(':');
            if (i > 0) r.headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
        }
        if (r.method.equals("CONNECT")) return r;
        String t = r.target;
        if (t.startsWith("http://") || t.startsWith("https://")) {
            int i = t.indexOf('/', t.indexOf("//") + 2);
            t = i < 0 ? "/" : t.substring(i);
        }
        int qi = t.indexOf('?');
        r.path = qi < 0 ? t : t.substring(0, qi);
        if (qi >= 0) { r.query = t.substring(qi + 1); parseForm(r.query, r.q); }
        String cl = r.headers.get("content-length");
        if (cl != null) r.body = in.readNBytes(Integer.parseInt(cl));
        parseForm(new String(r.body, StandardCharsets.UTF_8), r.form);
        return r;
    }

    static void parseForm(String s, Map<String, String> m) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void write(OutputStream o, Resp r) throws IOException {
        String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 404 ? " Not Found" : " Error") + "\r\n"
                + "Content-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n";
        o.write(head.getBytes(StandardCharsets.ISO_8859_1));
        o.write(r.body);
        o.flush();
    }

    static Resp dispatch(Req r) {
        Resp out;
        String plain = "";
        synchronized (Store.LOCK) {
            try {
                Store.tick();
                Object res;
                H h;
                if (r.path.startsWith("/__stub/")) res = control(r);
                else if ((h = ENV.get(r.path)) != null) {
                    String enc = r.form.get("json"), sign = r.form.get("sign");
                    try {
                        plain = decrypt(enc);
                        r.json = new JSONObject(plain);
                    } catch (Exception e) {
                        r.json = null;
                    }
                    if (r.json == null) res = Store.err(1000, "数据解析错误");
                    else if (sign == null || !sign.equalsIgnoreCase(md5(plain))) res = Store.err(1001, "签名错误");
                    else if ((r.json.has("uid") || r.json.has("token") || r.json.has("sid"))
                            && (r.user = Store.session(r.json)) == null) res = Store.err(1002, "登录已失效,请重新登录");
                    else res = h.handle(r);
                } else if ((h = PLAIN.get(r.path)) != null) res = h.handle(r);
                else res = Static.file(r);
                if (res == null) out = Resp.text(404, "not found");
                else if (res instanceof Resp) out = (Resp) res;
                else if (res instanceof JSONArray || res instanceof JSONObject)
                    out = new Resp(200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
                else out = Resp.text(200, res.toString());
            } catch (Exception e) {
                e.printStackTrace(System.out);
                out = new Resp(200, "application/json; charset=utf-8",
                        Store.err(1000, "服务器错误").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String shown = out.type.startsWith("image") || out.type.contains("android") ? out.body.length + " bytes"
                : new String(out.body, StandardCharsets.UTF_8);
        System.out.println((r.tls ? "TLS " : "") + r.method + " " + r.path + (r.query.isEmpty() ? "" : "?" + r.query)
                + (plain.isEmpty() ? "" : " " + plain) + " -> " + out.code + " " + cut(shown));
        return out;
    }

    static String cut(String s) { s = s.replace('\n', ' '); return s.length() > 400 ? s.substring(0, 400) + "…" : s; }

    /** Test hooks: clock, reset, payment notify, balance top-up, a newer app release, fewer rounds. */
    static Object control(Req r) {
        switch (r.path) {
            case "/__stub/clock": {
                if (r.q.containsKey("shift")) Store.shift = Long.parseLong(r.q.get("shift"));
                else if (r.q.containsKey("at")) {
                    String at = r.q.get("at");
                    ZoneId z = ZoneId.systemDefault();
                    LocalDate day = LocalDate.now(z).plusDays(Long.parseLong(r.q.getOrDefault("days", "0")));
                    long target = day.atTime(LocalTime.of(Integer.parseInt(at.substring(0, 2)), Integer.parseInt(at.substring(2, 4))))
                            .atZone(z).toEpochSecond();
                    Store.shift = target - System.currentTimeMillis() / 1000;
                }
                System.out.println("CLOCK shift=" + Store.shift + " now=" + Store.fmt("yyyy-MM-dd HH:mm:ss", Store.now()));
                return Resp.text(200, "" + Store.shift);
            }
            case "/__stub/release":
                return Static.release(r);
            case "/__stub/reset":
                Store.reset();
                return Resp.text(200, "OK");
            case "/__stub/stakes":   // e.g. ?slotStakes=1,5 or ?morningDayStakes= : the rounds.json lists, until the next reset
                for (String k : r.q.keySet()) Boards.cfg.put(k, new JSONArray("[" + r.q.get(k) + "]"));
                return Resp.text(200, "OK");
            case "/__stub/paid":
            case "/__stub/credit": {
                Store.User u = Store.users.get(Integer.parseInt(r.q.getOrDefault("uid", "0")));
                if (u == null) return Resp.text(404, "no such user");
                double m = Double.parseDouble(r.q.get("money"));
                boolean paid = r.path.endsWith("paid");
                // paid: a recharge (score, counts as chongzhi); credit: a test top-up of withdrawable money
                if (paid) u.chongzhi = Store.r2(u.chongzhi + m);
                Store.credit(u, m, "充值", r.q.getOrDefault("order", "" + u.id + Store.now()), paid);
                return Resp.text(200, "OK");
            }
        }
        return null;
    }

    static final byte[] KEY = "qbDkbAesKey2026!".getBytes(StandardCharsets.UTF_8), IV = "qbDkbAesIv-2026!".getBytes(StandardCharsets.UTF_8);

    static String decrypt(String b64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
