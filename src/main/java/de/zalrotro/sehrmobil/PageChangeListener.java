/*
 * Receives what PageLoadIndicator relays from page script: page load and leave, picker taps and
 * entered login credentials.
 */
package de.zalrotro.sehrmobil;

import android.webkit.WebView;

public interface PageChangeListener {

	public void pageLoaded(WebView wv, String url);

	public void pageLeaving(WebView wv, String oldurl);

	public void toggleDate(String selector);

	public void toggleTime(String selector);

	public void loginHappened(String user, String PW);

}
