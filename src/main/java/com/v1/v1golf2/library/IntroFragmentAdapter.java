/*
 * Serves one IntroFragment per Intro in the list given to setContent, which replaces the list and
 * notifies the pager.
 */
package com.v1.v1golf2.library;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.LinkedList;
import java.util.List;

class IntroFragmentAdapter extends FragmentPagerAdapter {
	private List<Intro> Intros = new LinkedList<Intro>();

	public IntroFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo wraps the position, e.g. position 5 with 4 items maps to item 1. With an
		// empty list getCount returns 0.
		return IntroFragment.newInstance(Intros.get(position % Intros.size()));
	}

	@Override
	public int getCount() {
		return Intros == null ? 0 : Intros.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return Intros.get(position % Intros.size()).getPagerTitle();
	}

	public void setContent(List<Intro> uploads) {
		this.Intros = uploads;
		notifyDataSetChanged();
	}
}
