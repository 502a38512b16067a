// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, served
// by no Maven registry): a small working replacement with just the members the app calls. The menu
// view lies behind the content; toggle() opens and closes it by moving the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;
	private OnOpenListener openListener;
	private boolean open = false;
	private int behindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		shadow = new View(context);
		behind.setVisibility(View.GONE);
		shadow.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	/** The frame that holds the activity's content. */
	public FrameLayout getContent() {
		return above;
	}

	public void setMode(int mode) {
		// only LEFT is used: the menu lies at the left edge
	}

	public void setTouchModeAbove(int mode) {
		// the menu is opened through toggle() only
	}

	public void setShadowWidth(int width) {
		shadow.getLayoutParams().width = width;
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setFadeEnabled(boolean enabled) {
		// the menu is never dragged half open, so there is nothing to fade
	}

	public void setFadeDegree(float degree) {
		// see setFadeEnabled
	}

	/** Inflates the menu layout behind the content, replacing any earlier menu. */
	public void setMenu(int layoutId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	/** Opens the menu when it is closed (telling the open listener) and closes it when open. */
	public void toggle() {
		open = !open;
		// Moves at once here, whereas SlidingMenu animates toggle().
		int shift = open ? Math.max(getWidth() - behindOffset, 0) : 0;
		behind.setVisibility(open ? View.VISIBLE : View.GONE);
		above.setTranslationX(shift);
		shadow.setTranslationX(shift - shadow.getLayoutParams().width);
		shadow.setVisibility(open ? View.VISIBLE : View.GONE);
		if (open && openListener != null) {
			openListener.onOpen();
		}
	}
}
