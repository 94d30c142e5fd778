/*
 * Lets the user pick one of six home backgrounds. Slot 0 shows the theme stored under
 * "theme"/"day", and the five mChoose views show the other themes in order. A tap stores the
 * chosen index under both "day" and "week", then redraws the screen with showThemes.
 */
package com.quavebex.dkb.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;

public class ThemeActivity extends Activity {
	private Context mContext;
	private ImageView mBack;
	/**
	 * There are only five choosers against six theme slots, because slot 0 always holds the
	 * current theme and has no chooser.
	 */
	private TextView[] mChoose = new TextView[5];
	private TextView[] mTextView = new TextView[6];
	private ImageView[] mImage1 = new ImageView[6];
	private ImageView[] mImage2 = new ImageView[6];
		
	/**
	 * These three arrays are parallel and indexed by theme id 0–5: name, first image and second
	 * image.
	 */
	private String[] mThemeName = {"可爱卡通", "秀丽风景", "暖色背景", "冷色背景", "青枝绿叶", "粉红世界"};
	private int[] mThemeImg1 = {R.drawable.home_bg1, R.drawable.home_bg2, 
			R.drawable.home_bg4, R.drawable.home_bg5, R.drawable.home_bg6, R.drawable.home_bg7};
	private int[] mThemeImg2 = {R.drawable.home2_bg1, R.drawable.home2_bg2,
			R.drawable.home2_bg4, R.drawable.home2_bg5, R.drawable.home2_bg6, R.drawable.home2_bg7};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		
		mContext = this;
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("切换主题");
		initViews();
		showThemes(AndroidTools.getSharedPreferencesInt(mContext, "theme", "day"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void initViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mImage1[0] = (ImageView) findViewById(R.id.img1);
		mImage1[1] = (ImageView) findViewById(R.id.img3);
		mImage1[2] = (ImageView) findViewById(R.id.img5);
		mImage1[3] = (ImageView) findViewById(R.id.img7);
		mImage1[4] = (ImageView) findViewById(R.id.img9);
		mImage1[5] = (ImageView) findViewById(R.id.img11);
		mImage2[0] = (ImageView) findViewById(R.id.img2);
		mImage2[1] = (ImageView) findViewById(R.id.img4);
		mImage2[2] = (ImageView) findViewById(R.id.img6);
		mImage2[3] = (ImageView) findViewById(R.id.img8);
		mImage2[4] = (ImageView) findViewById(R.id.img10);
		mImage2[5] = (ImageView) findViewById(R.id.img12);
		mTextView[0] = (TextView) findViewById(R.id.t1);
		mTextView[1] = (TextView) findViewById(R.id.t2);
		mTextView[2] = (TextView) findViewById(R.id.t3);
		mTextView[3] = (TextView) findViewById(R.id.t4);
		mTextView[4] = (TextView) findViewById(R.id.t5);
		mTextView[5] = (TextView) findViewById(R.id.t6);
		mChoose[0] = (TextView) findViewById(R.id.choose1);
		mChoose[1] = (TextView) findViewById(R.id.choose2);
		mChoose[2] = (TextView) findViewById(R.id.choose3);
		mChoose[3] = (TextView) findViewById(R.id.choose4);
		mChoose[4] = (TextView) findViewById(R.id.choose5);
	}
	
	/**
	 * chooseId must be in 0–5, or the array lookups throw. Each chooser's tag holds the theme id
	 * it shows, and the click handler reads it back from the tag.
	 */
	private void showThemes(int chooseId) {
		mTextView[0].setText(mThemeName[chooseId]);
		mImage1[0].setImageResource(mThemeImg1[chooseId]);
		mImage2[0].setImageResource(mThemeImg2[chooseId]);

		// 其余主题依次排列，跳过当前选中的主题
		for(int i = 0; i < 5; ++i) {
			// Ids below the current theme keep their index, and ids above it move down by one.
			// Example: with chooseId 2, choosers 0–4 get ids 0, 1, 3, 4 and 5, and id 2 stays in
			// slot 0.
			if(i < chooseId) {
				mTextView[i + 1].setText(mThemeName[i]);
				mImage1[i + 1].setImageResource(mThemeImg1[i]);
				mImage2[i + 1].setImageResource(mThemeImg2[i]);
				mChoose[i].setTag(i);
			}else {
				mTextView[i + 1].setText(mThemeName[i + 1]);
				mImage1[i + 1].setImageResource(mThemeImg1[i + 1]);
				mImage2[i + 1].setImageResource(mThemeImg2[i + 1]);	
				mChoose[i].setTag(i + 1);
			}
			mChoose[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					// The same id is written to both keys, so they always match after a choice
					// made on this screen. Listeners are set again on every redraw, replacing the
					// old ones.
					AndroidTools.setSharedPreferencesInt(mContext, "theme", "day", id);
					AndroidTools.setSharedPreferencesInt(mContext, "theme", "week", id);
					showThemes(id);
				}
			});
		}
		
	}
}
