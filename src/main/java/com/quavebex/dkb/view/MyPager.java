/*
 * Adapts a list of prebuilt Views into ViewPager pages. Each view serves as its own key object, so
 * instantiateItem adds the view and returns it, and isViewFromObject compares by identity. The
 * list is kept by reference, so changes to it need notifyDataSetChanged.
 */
package com.quavebex.dkb.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager适配器,每页一个View
 */
public class MyPager extends PagerAdapter {

    private List<View> mViewList;

    public MyPager(List<View> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so destroyItem must have removed it before it is added
        // again.
        container.addView(mViewList.get(position));
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object); // 列表可能已被清空重建, 按对象移除旧页面
    }
}
