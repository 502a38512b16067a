/*
 * Bridge meant to be called from JavaScript in a WebView. The page HTML passed to processHTML sets
 * the default shared preference isLoggedIn to true when the text contains "profile", and to false
 * otherwise.
 */
package de.taldavel;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import de.ms.location.Utilities;

public class LogOutCheckInterface {

	@JavascriptInterface
	public void processHTML(String html)
	{
		// The match is a case-sensitive substring test, and a null argument throws
		// NullPointerException.
		if(html.contains("profile")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext());
				settings.edit().putBoolean("isLoggedIn", true).commit();
		}
		else
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext());
			settings.edit().putBoolean("isLoggedIn", false).commit();
		}
	}

}
