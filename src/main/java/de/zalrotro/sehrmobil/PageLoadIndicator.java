/*
 * Receives calls from JavaScript in the WebView and passes each one to every registered
 * PageChangeListener in registration order, adding the WebView for load and leave events.
 * StandWVClient's injected scripts call these methods by the same names on an object named bridge.
 * Tap-log events skip the listeners and go to Logger as a small JSON record.
 */
package de.zalrotro.sehrmobil;

import android.webkit.WebView;

import de.zalrotro.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

/**
 * Diese Klasse nimmt die Rückrufe aus dem JavaScript des Webviews entgegen. Zusätzlich ist hier die Möglichkeit gegeben andere Klassen von Veränderungen im Webview zu informieren.
 */
public class PageLoadIndicator {


	private WebView wv;
	/**
	 * Listeners run on whatever thread invokes the bridge method; WebView makes
	 * JavascriptInterface calls on its own background thread, not the UI thread.
	 */
	private Vector<PageChangeListener> listener = new Vector<PageChangeListener>();

	public PageLoadIndicator(WebView wv) {
		this.wv=wv;
	}
	
	public void addChangeListener(PageChangeListener listener) {
		this.listener.add(listener);
	}
	
	public void removeChangeListener(PageChangeListener listener) {
		this.listener.remove(listener);
	}
	
	@android.webkit.JavascriptInterface
	public void pageLeaving(String oldurl) {
		for(PageChangeListener x : listener) {
			x.pageLeaving(wv, oldurl);
		}
	}
	
	@android.webkit.JavascriptInterface
	public void pageLoaded(String url) {
		for(PageChangeListener x : listener) {
			x.pageLoaded(wv, url);
		}
	}
	
	@android.webkit.JavascriptInterface
	public void toggleDate(String selector) {
		for(PageChangeListener x : listener) {
			x.toggleDate(selector);
		}
	}
	
	@android.webkit.JavascriptInterface
	public void toggleTime(String selector) {
		for(PageChangeListener x : listener) {
			x.toggleTime(selector);
		}
	}

	@android.webkit.JavascriptInterface
	public void loginHappened(String user, String PW) {
			for (PageChangeListener x : listener) {
				x.loginHappened(user, PW);
			}
	}
	@android.webkit.JavascriptInterface
	public void logEvent(String element) {
		String strdate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.GERMANY);
		Calendar calendardate = Calendar.getInstance();
		if(calendardate!=null) {
			strdate = sdf.format(calendardate.getTime());
		}
		String toLog = "";
		toLog+="{\"eventtime\":";
		toLog+="\""+strdate+"\",";
		// element is inserted unquoted, so it must already be JSON text; the injected tap logger
		// passes JSON.stringify output, giving a record like
		// {"eventtime":"yyyy-MM-ddTHH:mm:ss","action":{...}}.
		toLog+="\"action\":"+element;
		Logger.appendLog(toLog+"}", Logger.INPUT);
	}
}
