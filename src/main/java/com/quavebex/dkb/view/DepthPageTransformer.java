/*
 * ViewPager calls transformPage for each page with its position relative to the current page: 0 is
 * centred, -1 is one page to the left and 1 is one page to the right. A page moving left slides
 * normally. A page on the right is held in place by a counter-translation while it fades and
 * scales, so it appears from beneath the current page.
 */
package com.quavebex.dkb.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ViewPager切换动画:左边的页滑出,右边的页淡入并由小变大
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1) 已在屏幕左边外
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0] 向左滑出,正常移动
            // Values are reset because the same view may have been faded or scaled earlier in the
            // (0,1] branch.
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) { // (0,1] 淡出,抵消默认移动,缩小
            view.setAlpha(1 - position);
            // This cancels the pager's own offset: at position 0.5 with width 1080 the translation
            // is -540, so the page stays centred.
            view.setTranslationX(pageWidth * -position);
            // Scale runs from 1 at position 0 to MIN_SCALE at position 1; at position 0.5 it is
            // 0.75 + 0.25 × 0.5 = 0.875.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity] 已在屏幕右边外
            view.setAlpha(0);
        }
    }
}
