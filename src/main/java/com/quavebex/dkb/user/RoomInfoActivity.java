/*
 * Hosts RoomInfo1Fragment and RoomInfo2Fragment in a ViewPager with a TabLayout above it, titled
 * from mTabNames in the same order. onCreate builds the fragment list, wraps it with the names in
 * TabPageAdapter and sets that adapter on the pager. Only then does it link the tab bar, which
 * builds its tabs from the adapter's page count and titles.
 */
package com.quavebex.dkb.user;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.fragment.RoomInfo1Fragment;
import com.quavebex.dkb.fragment.RoomInfo2Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomInfoActivity extends FragmentActivity {


    Context mContext;
    private List<Map<String, Object>> mData;
    TabLayout mytab;
    private List<Fragment> fragments;
    private ViewPager viewPager;
    /**
     * Tab titles by page index. The array must have at least as many entries as the fragment list,
     * because getPageTitle indexes it by pager position.
     */
    private String[] mTabNames = new String[]{"进行中", "已结束"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roominfo);
        mContext = this;
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("加入的房间");
        ImageView mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mytab = (TabLayout) findViewById(R.id.mytab);
        mData = new ArrayList<>();
        fragments = new ArrayList<>();
        fragments.add(new RoomInfo1Fragment());
        fragments.add(new RoomInfo2Fragment());
        TabPageAdapter adapter = new TabPageAdapter(getSupportFragmentManager(), fragments, mTabNames);
        viewPager = (ViewPager) findViewById(R.id.in_viewpager);
        viewPager.setAdapter(adapter);
        // Must follow setAdapter: the tab bar reads getCount and getPageTitle from the adapter
        // attached at this moment.
        mytab.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Serves pages from a fixed list built by the caller; the list and the name array are kept by
     * reference as given.
     */
    public class TabPageAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;        //ViewPager显示的Fragment列表
        private String[] tabNames;               //标题列表

        public TabPageAdapter(FragmentManager fm, List<Fragment> fragments, String[] tabNames) {
            super(fm);
            this.fragments = fragments;
            this.tabNames = tabNames;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance; FragmentPagerAdapter asks for an item only when it
            // does not already hold a fragment for that position.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames[position];
        }
    }
}
