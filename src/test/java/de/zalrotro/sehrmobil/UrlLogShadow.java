package de.zalrotro.sehrmobil;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL (and javascript: injection) loaded into a WebView, in order. */
@Implements(WebView.class)
public class UrlLogShadow extends ShadowWebView {
	/**
	 * Static, so entries pile up across WebViews and tests until a test clears the list before the
	 * calls it checks.
	 */
	public static final List<String> urls = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		// The URL is still passed on, so getLastLoadedUrl keeps working next to this log.
		super.loadUrl(url);
	}
}
