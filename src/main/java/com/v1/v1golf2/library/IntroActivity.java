/*
 * Runs a four-page introduction in a ViewPager, each page built from an Intro held by
 * IntroFragmentAdapter. The page-change listener and nextScreen both use NUM_ITEMS to find the
 * last page. There the skip button is hidden and the next button reads "continue". Pressing it on
 * that page finishes the activity, as skip does.
 */
package com.v1.v1golf2.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;
import java.util.List;

public class IntroActivity extends FragmentActivity {

	/**
	 * Must equal the number of Intro entries added in onCreate (four), or the last-page checks
	 * fall on the wrong page.
	 */
	private static final int NUM_ITEMS = 4;
	private List<Intro> intros = new LinkedList<Intro>();
	private IntroFragmentAdapter mAdapter;
	private ViewPager introPager;
	private Button mSkipButton;
	private Button mNextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= 11) setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		setContentView(R.layout.activity_intro);
		introPager = (ViewPager) findViewById(R.id.intro_viewpager);
		mSkipButton = (Button) findViewById(R.id.skip_button);
		mNextButton = (Button) findViewById(R.id.next_button);
		
		intros.add(new Intro("Welcome", "Capture. Compare. Improve.", R.drawable.intro_v1_logo, "V1 lets you record, analyze, and share your swing"));
		intros.add(new Intro("Learn", "Learn from the pros.", R.drawable.intro_learn, "Watch model swings and training drills done by the pros."));
		intros.add(new Intro("Analyze", "Analyze your swing.", R.drawable.intro_analyze, "Use V1's analysis tools to break down your swing and compare with the pros."));
		intros.add(new Intro("Social", "Make it social.", R.drawable.intro_social, "Share your analyzed videos with friends and coaches."));
		
		mAdapter = new IntroFragmentAdapter(getSupportFragmentManager());
		mAdapter.setContent(intros);
		introPager.setAdapter(mAdapter);
		
		introPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// With four pages, positions 0 to 2 show skip and next, while position 3 hides
				// skip and shows continue.
				if(position<NUM_ITEMS-1){
					mSkipButton.setVisibility(View.VISIBLE);
					mNextButton.setText(getString(R.string.intro_next_button));
				} else {
					mSkipButton.setVisibility(View.INVISIBLE);
					mNextButton.setText(getString(R.string.intro_continue_button));
				}				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	
	
	public void goToMenu(View v) {
		this.finish();
	}
	
	public void nextScreen(View v) {
		int cur = introPager.getCurrentItem();
		
		// At position 3 of 4 there is no next page, so the activity finishes instead of paging.
		if (cur < NUM_ITEMS - 1){
			introPager.setCurrentItem(cur+1);
		} else {
			this.finish();
		}
	}

}
