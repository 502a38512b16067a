// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (the SlidingMenu
// library, served by no Maven registry): a support FragmentActivity whose window holds a
// SlidingMenu (content and menu both, so findViewById finds the menu's items), with just the
// members the app calls.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Never demands setBehindContentView in onCreate, unlike SlidingMenu, which throws.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			// attached on first use, so requestWindowFeature may still be called before that
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		getSlidingMenu().getContent().removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, getSlidingMenu().getContent(), true);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}
}
