/*
 * Hosts two fragment pages, ongoing and ended check-ins, in a ViewPager with a TabLayout over it.
 * fragments and mTabNames are parallel arrays, and the adapter uses the same position to pick a
 * page and its tab title. Both arrays must therefore stay the same length and order, and getCount
 * takes its value from fragments alone.
 */
package com.quavebex.dkb.dk;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.fragment.DkInfo1Fragment;
import com.quavebex.dkb.fragment.DkInfo2Fragment;

/** 我的打卡：进行中 / 已结束 */
public class DkInfoActivity extends FragmentActivity {

    /**
     * Built once with the activity, and getItem only hands these instances out rather than making
     * a new page per call.
     */
    private final Fragment[] fragments = {new DkInfo1Fragment(), new DkInfo2Fragment()};
    private final String[] mTabNames = new String[]{"进行中", "已结束"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roominfo);
        ((TextView) findViewById(R.id.title)).setText("我的打卡");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter is set first because setupWithViewPager, called after it, fills the tabs
        // from this adapter's getCount and getPageTitle.
        ViewPager viewPager = (ViewPager) findViewById(R.id.in_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTabNames[position];
            }
        });
        ((TabLayout) findViewById(R.id.mytab)).setupWithViewPager(viewPager);
    }
}
