/*
 * Shadows let the real tab framework run under Robolectric. RealTabActivity passes getTabHost and
 * getTabWidget to the framework's own methods through a @Direct reflector; RealTabHost and
 * RealTabSpec declare no @Implementation, so the real TabHost and TabSpec code runs. TabActivities
 * replaces LocalActivityManager: it keeps one ActivityController per tab id and the one in front,
 * and the real TabHost gets each tab's Window from its startActivity. getActivity and
 * getCurrentActivity read the same map and field, so a tab's activity can be fetched by id only
 * after its tab has been shown once.
 */
package com.quavebex.dkb;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric fakes TabActivity and TabHost (a detached TabHost that only records its tabs and
 * starts no tab activity). These shadows, named in robolectric.properties, let the framework's
 * own TabActivity and TabHost run; the tab activities that LocalActivityManager would start through
 * the framework's ActivityThread are started by Robolectric instead, so MainTabActivity hosts its
 * five tab activities.
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity real;

        @Implementation
        protected TabHost getTabHost() {
            // @Direct reaches the framework's method body instead of this shadow, which would
            // otherwise call itself.
            return reflector(TabActivityReflector.class, real).getTabHost();
        }

        @Implementation
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, real).getTabWidget();
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        /**
         * Tab ids map to their controllers; entries are never removed, so each tab activity is
         * created once for this manager's life.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;

        /** Starts the tab's activity the first time; later the shown one pauses and it resumes. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The first visit builds the activity from the intent's component class; later visits
            // reuse the stored controller.
            ActivityController<? extends Activity> next = started.get(id);
            if (next == null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // create, start and postCreate only: resume waits until the tab in front has
                // paused, keeping the platform's order.
                next = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
                started.put(id, next);
            } else if (next == current) {
                return current.get().getWindow();
            }
            if (current != null) {
                current.pause();
            }
            current = next.resume();
            return current.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // null for a tab that was never shown.
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }
}
