package com.quavebex.dkb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavebex.dkb.user.LoginActivity;
import com.quavebex.dkb.util.StringTools;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import org.robolectric.Robolectric;

/**
 * Brings the stand-in server (stubs/server) up in its own process for a test run and stops it
 * after (a surefire listener), and gives the tests its control paths and its SMS log.
 */
public class StandIn extends RunListener {
    static final int PORT = Integer.getInteger("stub.port", 18089);
    static final File DIR = new File(System.getProperty("stub.dir", "target"));
    static final File LOG = new File(DIR, "stub-server.log");
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        server = new ProcessBuilder("java", "-Duser.timezone=Asia/Shanghai", "-cp",
                new File(DIR, "server-classes") + File.pathSeparator + new File(DIR, "server-lib/json.jar"),
                "stub.server.StandInServer", "" + PORT, new File(DIR, "stub-tls/server.p12").getPath(),
                System.getProperty("stub.pass", "changeit"), "stubs/server/data")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        for (int i = 0; i < 200 && !log().contains("READY"); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.destroy();
        }
    }

    static String log() throws Exception {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The last code the stand-in SMS gateway "sent" to this phone after the log held {@code from} characters. */
    static String smsCode(String phone, int from) throws Exception {
        String code = null;
        for (String line : log().substring(from).split("\n")) {
            if (line.startsWith("SMS " + phone + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        return code;
    }

    /** Calls a path of the stand-in directly (its control paths: /__stub/reset, /__stub/clock?at=HHmm …). */
    static String call(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery)
                .openConnection(Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (the app's replies arrive on OkHttp's threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(40);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets the main looper run for a while (replies that change nothing visible). */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh stand-in state and a logged-out app (the app keeps its session in statics). */
    static void reset() throws Exception {
        call("/__stub/reset");
        StringTools.User_ID = 0;
        StringTools.TOKEN = "";
        StringTools.SID = "";
        StringTools.DELAY = 0;
        StringTools.User_VIP = 0;
        StringTools.User_SCORE = 0;
        StringTools.User_SCORE2 = 0;
    }

    /** Logs in through LoginActivity as a user does: SMS code from the stand-in's log, agreement ticked. */
    static LoginActivity login(final String phone) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
        final int from = log().length();
        a.findViewById(R.id.send_code).performClick();
        until(() -> smsCode(phone, from) != null);
        ((EditText) a.findViewById(R.id.code)).setText(smsCode(phone, from));
        ((CheckBox) a.findViewById(R.id.cb_xieyi)).setChecked(true);
        StringTools.User_ID = 0; // another user may be logged in: wait for this one
        a.findViewById(R.id.signup).performClick();
        until(() -> StringTools.User_ID > 0);
        return a;
    }
}
