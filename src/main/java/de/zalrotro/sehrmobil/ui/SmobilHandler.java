package de.zalrotro.sehrmobil.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the UI thread through which the WebView clients post their work. It also keeps
 * whether the current page change goes backwards, so the page slides in from the other side.
 */
public class SmobilHandler extends Handler {

	private boolean reverse = false;

	public SmobilHandler() {
		// Uses the main looper, so posted work runs on the UI thread whichever thread creates the
		// handler.
		super(Looper.getMainLooper());
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
}
