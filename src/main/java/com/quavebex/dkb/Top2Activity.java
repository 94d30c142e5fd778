/*
 * Shows a leaderboard screen. Three fragments sit in a ViewPager tied to a TabLayout, two top
 * buttons restyle the header, and a menu icon opens WebActivity with aboutUrl. onCreate builds the
 * pager and tabs. onResume then reads Home3Activity.mTopType and selects that tab, so the starting
 * tab depends on state set by another screen.
 */
package com.quavebex.dkb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.fragment.FirstFragment;
import com.quavebex.dkb.fragment.SecondFragment;
import com.quavebex.dkb.fragment.ThirdFragment;

import java.util.ArrayList;
import java.util.List;

public class Top2Activity extends FragmentActivity  {

	Context mContext;

	Button mTop1;
	Button mTop2;

	TabLayout mytab;
	private ViewPager viewPager;
	private List<Fragment> fragments;
	TabPageAdapter pageAdapter;
	/**
	 * getPageTitle indexes this array by pager position, so it needs one title per fragment, in
	 * the same order.
	 */
	private String[] mTabNames = {"今日好运榜","总奖金榜","打卡次数榜"};

	int mType = 0;

	/**
	 * Passed to WebActivity on a menu click; showTopTabs resets it to the same value.
	 */
	private String aboutUrl = "https://www.articles.example/article.php?name=about_top1.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top2);

		mContext = this;

        /* 设置标题栏 */
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText("排行榜");

        /* 设置菜单按钮 */
		ImageView menuImageView = (ImageView) findViewById(R.id.menu);
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("title", "排行榜说明");
				intent.putExtra("url", aboutUrl);
				Top2Activity.this.startActivity(intent);
			}
		});

		mTop1 = (Button) findViewById(R.id.top1);
		mTop1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTopTabs(0);
			}
		});

		mTop2 = (Button) findViewById(R.id.top2);
		mTop2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTopTabs(1);
			}
		});

		mytab = (TabLayout) findViewById(R.id.mytab);
		viewPager = (ViewPager) findViewById(R.id.in_viewpager);
		//将要分页显示的Fragment装入列表中
		fragments = new ArrayList<Fragment>();
		fragments.add(new FirstFragment());
		fragments.add(new SecondFragment());
		fragments.add(new ThirdFragment());


		pageAdapter = new TabPageAdapter(getSupportFragmentManager(), fragments, mTabNames);
		viewPager.setAdapter(pageAdapter);
		// setupWithViewPager creates the tabs from the adapter's count and titles, so getTabAt
		// works only after this line.
		mytab.setupWithViewPager(viewPager);

	}

	/**
	 * Marks mTop1 as selected, with dark text and the top_btn2 background, and mTop2 as
	 * unselected. It also resets aboutUrl and makes the tabs and pager visible. Both buttons and
	 * onResume end in this same state.
	 */
	public void showTopTabs(int i) {
		aboutUrl = "https://www.articles.example/article.php?name=about_top1.jpg";
		mTop2.setTextColor(Color.parseColor("#999999"));
		mTop2.setBackgroundResource(0);

		mTop1.setTextColor(Color.parseColor("#333333"));
		mTop1.setBackgroundResource(R.drawable.top_btn2);

		mytab.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}

	public class TabPageAdapter extends FragmentPagerAdapter {

		private String[] tabNames;
		private List<Fragment> fragments;


		public TabPageAdapter(FragmentManager fm, List<Fragment> fragments, String[] tabNames) {
			super(fm);
			this.fragments = fragments;
			this.tabNames = tabNames;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		//标题
		@Override
		public CharSequence getPageTitle(int position) {
			return tabNames[position];
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// mType must be 0, 1 or 2. getTabAt returns null for any other index, and select() then
		// throws.
		mType = Home3Activity.mTopType;
		showTopTabs(1);
		mytab.getTabAt(mType).select();
	}
}
