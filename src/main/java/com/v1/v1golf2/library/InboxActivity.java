package com.v1.v1golf2.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Vector;

/**
 * The coach's inbox: incoming swings, the outbox and sent lessons as three swipeable tabs, with
 * the preview of the tapped swing beside or (when the list layout is tagged) instead of the list.
 * Tab positions are what PreviewFragment reads through getActiveTab: 0 in, 1 out, 2 sent.
 */
public class InboxActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
		InboxFragment_In.OnInboxSelectedListener, InboxFragment_Out.OnInboxSelectedListener,
		InboxFragment_Sent.OnInboxSelectedListener {

	private SwipeyTabsPagerAdapter adapter;
	SwipeyTabs mTabs;
	CustomViewPager mViewPager;
	/**
	 * This order fixes the tab positions: 0 in, 1 out, 2 sent. getActiveTab and the casts in
	 * refreshLoaders depend on it.
	 */
	List<Fragment> fragments = new Vector<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_activity_fragment);
		loader(getString(R.string.v1pro_inbox));

		mViewPager = (CustomViewPager) findViewById(R.id.viewpager);
		mTabs = (SwipeyTabs) findViewById(R.id.swipeytabs);
		fragments.add(Fragment.instantiate(this, InboxFragment_In.class.getName()));
		fragments.add(Fragment.instantiate(this, InboxFragment_Out.class.getName()));
		fragments.add(Fragment.instantiate(this, InboxFragment_Sent.class.getName()));

		adapter = new SwipeyTabsPagerAdapter(this, getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(adapter);
		mTabs.setAdapter(adapter);
		// The pager's page changes reach SwipeyTabs only through this activity's listener methods.
		mViewPager.setOnPageChangeListener(this);
		// All three lists stay alive, so refreshLoaders can reach each of them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0);
		// Selecting page 0 when it is already current calls no onPageSelected, so the first tab is
		// set up here by hand.
		setPagerPage(0, adapter.getItem(0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		bannerLayoutUpdate();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onInboxSelected(String SwingID, String Academy, Integer getFolderID) {
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
		// A tagged list layout marks the single-pane layout, where the preview replaces the list
		// instead of sitting beside it.
		if (listLayout.getTag() != null) {
			listLayout.setVisibility(View.GONE);
		}
		findViewById(R.id.preview_layout).setVisibility(View.VISIBLE);

		PreviewFragment frag = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
		frag.setUpView(SwingID, Academy, getFolderID, 0);
	}

	public int getActiveTab() {
		return mViewPager.getCurrentItem();
	}

	public boolean isListVisible() {
		return findViewById(R.id.list_layout).getVisibility() == View.VISIBLE;
	}

	/**
	 * The tab's fragment as the pager added it (after a restart these are not the instances in
	 * fragments), or null before the pager has added it.
	 */
	private Fragment getTabFragment(int position) {
		// The tag FragmentPagerAdapter gives its pages, "android:switcher:<pager id>:<position>".
		// It only works with that adapter.
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	public void refreshLoaders() {
		Fragment in = getTabFragment(0), out = getTabFragment(1), sent = getTabFragment(2);
		if (in != null) ((InboxFragment_In) in).refreshLoader();
		if (out != null) ((InboxFragment_Out) out).refreshLoader();
		if (sent != null) ((InboxFragment_Sent) sent).refreshLoader();
	}

	/** Clears the highlighted row of every tab that has its list. */
	public void deselect() {
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = getTabFragment(i);
			// A tab whose view is not yet created has no list to clear.
			if (f != null && f.getView() != null) {
				((BaseListFragment) f).getListView().setItemChecked(-1, true);
			}
		}
	}

	/** Lays a fragment (the voice memo) over the preview; Back takes it off again. */
	public void switchContent(final Fragment fragment, String tag) {
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.preview_fragment, fragment, tag);
			// On the back stack, so popBackStack in onBackPressed takes the memo off again.
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Back first takes off a voice memo (and frees the tabs again), then closes a preview that
	 * replaced the list, and only then leaves the inbox.
	 */
	@Override
	public void onBackPressed() {
		Fragment audio = getSupportFragmentManager().findFragmentByTag("audio");
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.list_layout);
		if (audio != null && audio.isVisible()) {
			// The memo holds the user on one page. Paging and the tabs are freed before it is
			// taken off.
			mViewPager.setPagingEnabled(true);
			mTabs.setUsable(true);
			getSupportFragmentManager().popBackStack();
		} else if (listLayout.getVisibility() == View.GONE) {
			listLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.preview_layout).setVisibility(View.GONE);
			// Clears the highlight first, so after the refresh no row stays marked for a swing
			// that is no longer previewed.
			deselect();
			refreshLoaders();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mTabs.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// While the tabs are not usable, a page change neither sets up the page nor moves the tab
		// strip.
		if (mTabs.getUsable()) {
			setPagerPage(position, adapter.getItem(position));
			mTabs.onPageSelected(position);
		}
	}

	private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {

		private final Context mContext;
		private List<Fragment> mFragments;

		public SwipeyTabsPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			mContext = context;
			mFragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public TextView getTab(final int position, SwipeyTabs root) {
			// The titles follow the fragment order: in, out, sent.
			String[] tabs = {getString(R.string.coach_inbox_tab_in).toUpperCase(), getString(R.string.coach_inbox_tab_out).toUpperCase(), getString(R.string.coach_inbox_tab_sent).toUpperCase()};
			TextView tab = (TextView) LayoutInflater.from(mContext).inflate(R.layout.swipey_tab_indicator, root, false);
			tab.setText(tabs[position]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on a tab does nothing while the tabs are not usable, as with swiping.
					if (mTabs.getUsable()) {
						setPagerPage(position, adapter.getItem(position));
						mViewPager.setCurrentItem(position);
					}
				}
			});
			return tab;
		}
	}
}
