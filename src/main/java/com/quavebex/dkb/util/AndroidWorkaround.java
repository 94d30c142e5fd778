/*
 * Keeps an activity's root content view as tall as the visible window area. The constructor takes
 * the first child of the given container and registers a global layout listener, which is the only
 * thing that keeps the instance alive. On every layout pass the listener compares the bottom of
 * the visible display frame with the height it last applied. assistActivity is the entry point,
 * and checkDeviceHasNavigationBar is a separate static query.
 */
package com.quavebex.dkb.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 有虚拟导航栏的手机,布局高度跟随可见区域,避免底部被导航栏遮住
 */
public class AndroidWorkaround {

    private View mChildOfContent;
    private int mUsableHeightPrevious;
    private ViewGroup.LayoutParams mFrameLayoutParams;

    private AndroidWorkaround(View content) {
        // content must be a ViewGroup with at least one child, or the cast or the child lookup
        // fails.
        mChildOfContent = ((ViewGroup) content).getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // The same LayoutParams object is changed later, and each change takes effect on
        // requestLayout.
        mFrameLayoutParams = mChildOfContent.getLayoutParams();
    }

    public static void assistActivity(View content, Activity activity) {
        new AndroidWorkaround(content);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The frame's bottom is used and not its height, so the status bar area above is included.
        int usableHeightNow = r.bottom;
        // The comparison stops an endless loop, because the resize triggers another layout pass;
        // the first pass always applies, since the previous height starts at 0.
        if (usableHeightNow != mUsableHeightPrevious) {
            mFrameLayoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the resource is absent, which yields false.
        return id > 0 && rs.getBoolean(id);
    }
}
