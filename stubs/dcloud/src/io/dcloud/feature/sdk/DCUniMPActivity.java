// Stand-in for the mini-program runtime (a host program that cannot be had): the mini-program
// screen. It shows the app id, page path and start arguments, the configured menu button and what
// the host sent it. sendNativeEvent is the mini-program's side of an event to the host; the host
// answers through the JS callback id it carries (kept alive or consumed). Closing reports to the host.
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DCUniMPActivity extends Activity {
    /** The screen on top, the one the host's close, events and JS callbacks go to. */
    static DCUniMPActivity current;
    String appId;
    String path;
    /** What the screen shows, one line each. */
    final List<String> log = new ArrayList<>();
    private final Set<String> liveCallbacks = new HashSet<>();
    private int lastCallbackId;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = getIntent().getStringExtra("appid");
        path = getIntent().getStringExtra("path");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (DCUniMPService.menuButton != null) {
            Button menu = new Button(this);
            menu.setText(DCUniMPService.menuButton);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = args();
                    args.putString("id", DCUniMPService.menuButton);
                    args.putString("path", path);
                    DCUniMPService.toHost("onMenuButtonClick", args);
                }
            });
            root.addView(menu);
        }
        text = new TextView(this);
        root.addView(text);
        setContentView(root);
        show(appId + " " + path + " " + getIntent().getStringExtra("arguments"));
        current = this;
    }

    /** The mini-program sends an event to the host; returns the id of the JS callback it carries. */
    public String sendNativeEvent(String event, String data) {
        String callbackId = String.valueOf(++lastCallbackId);
        liveCallbacks.add(callbackId);
        Bundle args = args();
        args.putString("event", event);
        args.putString("data", data);
        args.putString("callbackId", callbackId);
        DCUniMPService.toHost("onUniMPEventReceive", args);
        return callbackId;
    }

    void receive(String event, Object data) {
        show("event " + event + ": " + data);
    }

    /** A consumed callback takes no more answers. */
    void answer(String callbackId, Object data, boolean keepAlive) {
        if (!liveCallbacks.contains(callbackId)) {
            return;
        }
        if (!keepAlive) {
            liveCallbacks.remove(callbackId);
        }
        show("callback " + callbackId + ": " + data);
    }

    public void requestUniMPPermissions(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        if (current == this) {
            current = null;
        }
        DCUniMPService.toHost("onClose", args());
    }

    private Bundle args() {
        Bundle args = new Bundle();
        args.putString("appid", appId);
        return args;
    }

    private void show(String line) {
        log.add(line);
        text.setText(TextUtils.join("\n", log));
    }
}
