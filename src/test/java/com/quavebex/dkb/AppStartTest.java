package com.quavebex.dkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, as its users start it: the launcher activity, the consent, the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the launcher activity of the manifest, agrees to the first-run consent, returns the tab screen. */
    static MainTabActivity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavebex.dkb");
        assertNotNull(launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            print("consent", consent.getWindow().getDecorView());
            consent.findViewById(R.id.tv2).performClick();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
    }

    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    static void print(String screen, View root) {
        System.out.println("[" + screen + "] " + String.join(" | ", texts(root, new ArrayList<String>())));
    }

    @Test
    public void launcherReachesTheFiveTabs() throws Exception {
        MainTabActivity tabs = start();
        StandIn.settle(500);
        TabHost host = tabs.getTabHost();
        assertEquals(5, host.getTabWidget().getTabCount());
        for (int i = 0; i < 5; i++) {
            host.setCurrentTab(i);
            StandIn.settle(300);
            print("tab " + host.getCurrentTabTag(), tabs.getWindow().getDecorView());
        }
        assertTrue(texts(tabs.getWindow().getDecorView(), new ArrayList<String>()).size() > 0);
    }
}
