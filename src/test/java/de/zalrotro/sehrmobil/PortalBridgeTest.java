package de.zalrotro.sehrmobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.taldavel.LogOutCheckInterface;
import de.zalrotro.sehrmobil.ui.BaseActivity;
import de.zalrotro.sehrmobil.ui.StartScreen;
import de.zalrotro.sehrmobil.ui.TimesSquareActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UrlLogShadow.class)
public class PortalBridgeTest {
	static final String PORTAL = "https://portal.transit-app.example";
	BaseActivity a;
	StartScreen s;
	WebView wv;
	StandWVClient client;
	PageLoadIndicator bridge;
	List<String> urls = UrlLogShadow.urls;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void start() {
		a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		idle();
		s = (StartScreen) a.getSupportFragmentManager().findFragmentByTag(BaseActivity.SMOBIL_START);
		wv = (WebView) s.getView().findViewById(R.id.startscreenWV);
		client = (StandWVClient) shadowOf(wv).getWebViewClient();
		bridge = (PageLoadIndicator) shadowOf(wv).getJavascriptInterface("bridge");
		urls.clear();
	}

	@Test
	public void linksGoWhereTheClientSendsThem() {
		assertTrue(client.shouldOverrideUrlLoading(wv, "tel:0271740"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:0271740", i.getDataString());

		client.shouldOverrideUrlLoading(wv, "mailto:info@mail.example?subject=Fahrt");
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("info@mail.example", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Fahrt", i.getStringExtra(Intent.EXTRA_SUBJECT));

		client.shouldOverrideUrlLoading(wv, PORTAL + "/trips");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(PORTAL + "/trips", shadowOf(wv).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(wv, "http://elsewhere.example/x");
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://elsewhere.example/x", i.getDataString());
	}

	@Test
	public void loginPageOffersSavedLoginAndNewLoginIsCaptured() {
		// nothing saved: no offer, only the page hooks
		client.onPageFinished(wv, PORTAL + "/login");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(urls.get(0).contains("HTMLOUT.processHTML"));
		assertTrue(urls.get(urls.size() - 1).contains("bridge.toggleDate(this.id)"));

		// leaving the login page grabs the login, the page hands it to the bridge
		wv.loadUrl(PORTAL + "/login");
		urls.clear();
		client.shouldOverrideUrlLoading(wv, PORTAL + "/profile");
		assertTrue(urls.get(0).contains("bridge.loginHappened(Name.value,Passt.value)"));
		assertEquals(PORTAL + "/profile", urls.get(1));
		bridge.loginHappened("anna", "ge'heim");
		assertArrayEquals(new String[] { "anna", "ge'heim" }, s.getLoginData());

		client.onPageFinished(wv, PORTAL + "/login");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.autoLoginMsg, "anna"), shadowOf(d).getMessage());
		urls.clear();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// the password is written as an escaped script string
		assertEquals("javascript:$('#j_password').val('ge\\u0027heim');$('#j_username').val('anna');$('#login').click();",
				urls.get(0));
	}

	@Test
	public void toggleDateOpensCalendarAndItsResultIsWrittenIntoPage() {
		bridge.toggleDate("dateInput");
		Intent req = shadowOf(a).getNextStartedActivity();
		assertEquals(TimesSquareActivity.class.getName(), req.getComponent().getClassName());
		TimesSquareActivity t = Robolectric.buildActivity(TimesSquareActivity.class, req).setup().get();
		t.findViewById(R.id.dati_ok).performClick();
		assertTrue(t.isFinishing());
		shadowOf(a).receiveResult(req, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(urls.get(0), urls.get(0).startsWith("javascript:$('#dateInput').val('" + today + "')"));
		assertEquals(Arrays.asList("javascript:$('#dateInput').change();", "javascript:search();"), urls.subList(1, 3));

		// back in the calendar: nothing is written
		urls.clear();
		bridge.toggleDate("dateInput");
		req = shadowOf(a).getNextStartedActivity();
		t = Robolectric.buildActivity(TimesSquareActivity.class, req).setup().get();
		t.findViewById(R.id.dati_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
		shadowOf(a).receiveResult(req, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertTrue(urls.isEmpty());
	}

	@Test
	public void toggleTimeOpensRadialPickerAndItsTimeIsWrittenIntoPage() {
		bridge.toggleTime("timeInput");
		idle();
		RadialTimePickerDialogFragment p = (RadialTimePickerDialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("fragment_time_picker_name");
		p.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
		idle();
		assertEquals(Arrays.asList("javascript:$('#timeInput').val('00:00');", "javascript:search();"), urls);
	}

	@Test
	public void onlyThePortalGetsTheLocationAndItIsNotRemembered() {
		List<String> answers = new ArrayList<>();
		GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
		shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL + "/", cb);
		shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/", cb);
		assertEquals(Arrays.asList(PORTAL + "/ true false", "https://elsewhere.example/ false false"), answers);
	}

	@Test
	public void pageHtmlSetsLoggedIn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		LogOutCheckInterface out = (LogOutCheckInterface) shadowOf(wv).getJavascriptInterface("HTMLOUT");
		out.processHTML("<head></head><body><a href='/profile'>Profil</a></body>");
		assertTrue(prefs.getBoolean("isLoggedIn", false));
		out.processHTML("<head></head><body></body>");
		assertFalse(prefs.getBoolean("isLoggedIn", true));
	}

	@Test
	public void progressDrivesSplashAndOfflineErrorShowsNoInternetDialog() {
		ProgressBar bar = (ProgressBar) s.mSplashDialog.findViewById(R.id.progressLoading);
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(40, bar.getProgress());
		assertTrue(s.mSplashDialog.isShowing());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertFalse(s.mSplashDialog.isShowing());

		client.onReceivedError(wv, -2, "host lookup", PORTAL);
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("error_no_connection"));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		client.onReceivedError(wv, -2, "host lookup", PORTAL);
		idle();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("error_no_connection") instanceof NoInternetDialogFragment);
	}
}
