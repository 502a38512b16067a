/*
 * Chrome-side WebView callbacks: with debug set, page console output is printed and geolocation
 * requests are logged, and load progress goes to the owning SMobilFragment when one was given.
 */
package de.zalrotro.sehrmobil;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.zalrotro.sehrmobil.ui.SMobilFragment;
import de.zalrotro.sehrmobil.ui.StartScreen;

public class MyWebViewClient extends WebChromeClient {

	private SMobilFragment parent;
	private boolean debug=true;

	public MyWebViewClient(SMobilFragment parent, boolean debug) {
		this.parent = parent;
		this.debug = debug;
	}
	
	/**
	 * Without a parent, progress updates are dropped.
	 */
	public MyWebViewClient(boolean debug) {
		this.parent=null;
		this.debug = debug;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (debug) {
			System.out.println("[JAVASCRIPT:]"
					+ consoleMessage.messageLevel() + "("
					+ consoleMessage.sourceId() + "):"
					+ consoleMessage.lineNumber() + consoleMessage.message());
		}
		// Returning true marks the message as handled, so WebView does not log it again; the line
		// number is printed directly before the message text with no separator.
		return true;
	}

	@Override
    public void onProgressChanged(WebView view, int progress)
    {
		if(parent!=null) parent.processUpdate(progress, view);
    }

    public void onReceivedError(WebView view, int errorCode, String description, 
                                    String failingUrl)
    {
        System.err.println(errorCode + ": " + description + "[" + failingUrl + "]");
    }
	

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		if(debug) Log.i("SehrMobil",origin+" requested Location");
		// only the portal's own origin gets the location, and it is not remembered
		callback.invoke(origin, StartScreen.BASE_URL.equals(origin.replaceFirst("/$", "")), false);
	 }
	
}
