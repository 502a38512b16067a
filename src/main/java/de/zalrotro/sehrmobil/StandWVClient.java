/*
 * Steers a WebView showing the portal: navigations go to the dialer, a mail app, the WebView
 * itself or an external app. Each finished page gets script that turns date and time fields into
 * taps routed to the parent's pickers and logs every tap. On the login page it offers stored
 * credentials, and when navigation leaves that page it reads the typed ones back through the
 * bridge to the parent. Load errors with no active network raise NoInternetDialogFragment.
 */
package de.zalrotro.sehrmobil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

public class StandWVClient extends WebViewClient implements PageChangeListener {

	// Der Vater um zu callbacken
	private SMobilFragment parent;
	// Zeitpunkt des Ladeanstosses in ms
	private long pageIsLoading = 0;
	// Laufzeit in ms welche nach dem ersten Ladeaufruf nicht überschritten werden sollte
	private int timeOutThreshold = 10 * 1000;
	// CountDown um die Wartezeit bis zum nächsten Timeout Event in regelmäßigen
	// Abständen auszugeben.
	private CountDownTimer cdt;
	// Is Connected
	boolean isConnected = true;

	/**
	 * Einfacher Konstruktor für den WebViewClient. Dieser erhält den
	 * WebViewFragmente Aufruf um die Callback Methoden zu realisieren.
	 * 
	 * @param parent
	 *            - Das Eltern Fragment welches den
	 *            WebViewClient verwendet.
	 */
	public StandWVClient(SMobilFragment parent) {
		this.parent = parent;
		// Script that reports the departing URL via bridge.pageLeaving on beforeunload, and
		// reports the current URL via bridge.pageLoaded at once if readyState is already complete,
		// otherwise on the next pageshow.
		dataInjected = "javascript:";
		dataInjected += "$(window).on('beforeunload', function() {";
		dataInjected += "console.log('Bridge beforeunload triggered');";
		dataInjected += "bridge.pageLeaving(window.location.href);";
		dataInjected += "});";
		dataInjected += "if(document.readyState ===\"complete\"){";
		dataInjected += "console.log('Page already loaded');";
		dataInjected += "bridge.pageLoaded(window.location.href);";
		dataInjected += "}else{";
		dataInjected += "	$(window).on('pageshow', function() {";
		dataInjected += "console.log('Bridge pageShow triggered');";
		dataInjected += "bridge.pageLoaded(window.location.href);";
		dataInjected += "});";
		dataInjected += "}";

		// Fuer die Eingabemaske zur Datumseingabe
		injectedToggleString = "javascript:$('input#dateInput').addClass('nativeDate');"
			+ "$('input#birthdayPicker').addClass('nativeDate');"
			+ "$('input#timeInput').addClass('nativeTime');"
			+ "var allInputs = document.getElementsByTagName('input');";
		injectedToggleString += "var allInputs = document.getElementsByTagName('input');";
		injectedToggleString += "var readonly_attribute = document.createAttribute(\"readonly\");";
		injectedToggleString += "readonly_attribute.nodeValue = \"readonly\";";
		// Every date or time input becomes a readonly text field marked nativeDate or nativeTime,
		// so the browser's own picker and keyboard stay closed and taps can go to the native
		// pickers.
		injectedToggleString += "for(var i=0; i<allInputs.length; i++){";
		injectedToggleString += "	if(allInputs[i].type==='date' && allInputs[i].id!=='undefined'){";
		injectedToggleString += "		$('#'+allInputs[i].id).addClass('nativeDate');";
		injectedToggleString += "		document.getElementById(allInputs[i].id).type='text';";
		// Each input gets its own clone because a DOM attribute node can belong to only one
		// element at a time.
		injectedToggleString += "		document.getElementById(allInputs[i].id).setAttributeNode(readonly_attribute.cloneNode());";
		injectedToggleString +="	}";
		injectedToggleString += "	if(allInputs[i].type==='time' && allInputs[i].id!=='undefined'){";
		injectedToggleString += "		$('#'+allInputs[i].id).addClass('nativeTime');";
		injectedToggleString += "		document.getElementById(allInputs[i].id).type='text';";
		injectedToggleString += "		document.getElementById(allInputs[i].id).setAttributeNode(readonly_attribute.cloneNode());";
		injectedToggleString +="	}";
		injectedToggleString += "}";
		// Seiteneffekte ausgleichen da eventuell mehr als einmal injected wurde
		injectedToggleString += "if(injectedStringAlready!==true){";
		// Bound directly, so only elements carrying nativeDate at injection time get it;
		// preventDefault and stopPropagation keep the tap from focusing the field or reaching
		// other handlers.
		injectedToggleString +="$('.nativeDate').on('vclick',function(event){"
			+ "bridge.toggleDate(this.id);"
			+ "event.preventDefault();"
			+ "event.stopPropagation();});";
		// Delegated through body, so #birthdayPicker is handled even if inserted after injection.
		injectedToggleString += "$('body').on('vclick','#birthdayPicker',function(event){"
				+ "bridge.toggleDate(this.id);"
			+ "event.preventDefault();"
			+ "event.stopPropagation();});";
		injectedToggleString +="$('.nativeTime').on('vclick',function(event){"
			+ "bridge.toggleTime(this.id);"
			+ "event.preventDefault();"
			+ "event.stopPropagation();});";
		// The var declaration is hoisted, so the first check reads undefined instead of throwing;
		// later injections into the same page see true and skip binding again.
		injectedToggleString +="} var injectedStringAlready = true;";

		// Each vmousedown in the body sends bridge.logEvent the clock time unpadded (e.g. 9:5:3),
		// the source element's id, text and class, plus event timestamp, page URL and offsetParent
		// class.
		injectedToggleString +="$('body').on('vmousedown',function(e){"
				+"var log_now = new Date();" +
				"  bridge.logEvent(JSON.stringify({time:log_now.getHours()+':'+log_now.getMinutes()+':'+log_now.getSeconds()," +
				"id:e.srcElement.id,text:e.srcElement.innerText,class:e.srcElement.className," +
				"details:{timestamp:e.timeStamp, URL:e.srcElement.baseURI,context:e.srcElement.offsetParent.className}})" +
				")});";

	}

	// Speicher fuer die Datenpunkte der Injection
	private String dataInjected;
	private String injectedToggleString;
	private String injectedLoggingString;

	/**
	 * Branches are tested in order and the method returns true on every path, so WebView never
	 * loads on its own; any in-app load is an explicit view.loadUrl.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tel")) {
			final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			parent.getActivity().startActivity(intent);
		} else if (url.startsWith("mailto")) {
			// MailTo splits the URL into to, body, subject and cc for an ACTION_SEND intent typed
			// message/rfc822.
			MailTo mt = MailTo.parse(url);
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
			i.setType("message/rfc822");
			parent.startActivity(i);
		} else if (view != null && view.getUrl() != null && view.getUrl().contains("login") && !url.contains("login")) {
			String injectLoginGrabbber = "var Passt = document.getElementById('j_password');var Name = document.getElementById('j_username');" +
					"bridge.loginHappened(Name.value,Passt.value)";
			// Issued before the navigation below, while the j_username and j_password fields are
			// still in the document.
			view.loadUrl("javascript:" + injectLoginGrabbber);
			Log.d("SehrMobil","Login Try");
			view.loadUrl(url);
		} else if (url.startsWith("https://portal.transit-app.example")) {
			Log.d("SehrMobil", "Loading " + view.getUrl() + "(" + url + ") since (" + pageIsLoading + ") now(" + System.currentTimeMillis());
			view.loadUrl(url);
		} else {
			// Anything else opens in whichever external app handles ACTION_VIEW for it.
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		return true;
	}

	/**
	 * Maskiert einen Wert als JavaScript-String-Literal, damit er sicher in
	 * injizierten Code eingesetzt werden kann.
	 */
	private static String toJsString(String value) {
		// String.valueOf turns null into the text null, so a missing value becomes the literal
		// 'null'.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only ASCII letters and digits pass unchanged; every other UTF-16 unit, each half of
			// a surrogate pair included, becomes a backslash-u escape, so no quote, backslash or
			// line break appears raw.
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads to four hex digits: a space is hex 20, gains two zeros and is written as
				// backslash, u, 0020.
				for (int j = hex.length(); j < 4; j++) sb.append('0');
				sb.append(hex);
			}
		}
		return sb.append("'").toString();
	}

	@Override
	public void onPageFinished(final WebView view, String url) {
		//inject Ergebnis
		view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		Log.d("SehrMobil", "Picker String injecting on " + view.getUrl() + "(" + url + ")");
		if (url.contains("login")) {
			final String[] data = parent.getLoginData();
			// data[0] goes into j_username and data[1] into j_password below; nothing is offered
			// when data[0] is null.
			if (data[0] != null) {
				new AlertDialog.Builder(parent.getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.autoLogin).setMessage(parent.getString(R.string.autoLoginMsg, data[0]))
					.setPositiveButton(R.string.loginPositive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both values pass through toJsString before splicing, then clicking
							// #login submits the form.
							String injectLoginData = "$('#j_password').val(" + toJsString(data[1]) + ");$('#j_username').val(" + toJsString(data[0]) + ");$('#login').click();";
							view.loadUrl("javascript:" + injectLoginData);
						}
					}).setNegativeButton(R.string.loginNegative, null).show();
			}
		}
		// Injected on every finished page, login page or not.
		view.loadUrl(injectedToggleString);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (view.getUrl() != null && url != null){
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e("SehrMobil", errorCode + " " + description + " @ " + failingUrl);
		// Only an error with no connected active network raises the dialog; the result stays in
		// isConnected, which hideafter reads later.
		ConnectivityManager cmanager = (ConnectivityManager) parent.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cmanager.getActiveNetworkInfo();
		isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (!isConnected) {
			NoInternetDialogFragment noCon = new NoInternetDialogFragment();
			noCon.show(parent.getFragmentManager(), "error_no_connection");
		}
	}

	/**
	 * Hilfsmethode um schrittweise die Ein/Ausblenden der Webview zu
	 * implementieren.
	 * @param view die View welche verborgen werden soll.
	 */
	private AnimationListener hideafter(final WebView view) {
		// After the slide-out the view is GONE, and the loading screen appears only if the last
		// error check found a connection; isConnected starts true.
		return new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				if (isConnected){
					parent.showLoadingScreen(R.drawable.loading);
				}
			}
		};
	}


	/**
	 * Direction comes from the parent: normal mode enters from the right and leaves left, reverse
	 * mode the opposite.
	 */
	public boolean isReverse() {
		return parent.isReverse();
	}


	public void setReverse(boolean reverse) {
		parent.setReverse(reverse);
	}

	@Override public void pageLoaded(WebView wv, String url) {}
	@Override public void pageLeaving(WebView wv, String oldurl) {}

    /**
     * Prueft exakt das Laden der Webview, so wie Android das sehen will. Dazu wird der
     * Timer System auf die Webview Klasse appliziert.
     * @param view
     */
    private void checkCorrectLoading(final WebView view) {
	    // Cancelling first keeps at most one timeout running.
	    if (cdt!=null) cdt.cancel();
	    // Starte Timer mit Referenz
	    cdt = new CountDownTimer(timeOutThreshold, 1000) {

		    @Override public void onTick(long millisUntilFinished) {
			    Log.d("SehrMobil", millisUntilFinished + " to go until timeout");
		    }

		    @Override
		    public void onFinish() {
			    // Each expiry lengthens the next wait by five seconds, 10 s then 15 s then 20 s; a
			    // running timer keeps its starting length.
			    timeOutThreshold += 5 * 1000;
			    // The load-error notice and loadComplete happen only when the WebView has history
			    // to go back to.
			    parent.getUIHandler().post(new Runnable() {
				    @Override
				    public void run() {
					    if (view.canGoBack()) {
						    Crouton.makeText(parent.getActivity(), R.string.loadError, Style.INFO).show();
						    parent.loadComplete();
					    }
				    }
			    });
		    }
	    };
	    cdt.start();
    }

	/**
	 * Animator Eingangsfunktion für das Einblenden
	 * @param view die View die eingeblendet werden soll.
	 */
	private void animateIN(final WebView view) {
		if (cdt != null) cdt.cancel();
		parent.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				Animation anim;
				if (!isReverse())
					anim = AnimationUtils.loadAnimation(parent.getActivity(), R.anim.slidein_from_right);
				else
					anim = AnimationUtils.loadAnimation(parent.getActivity(), R.anim.slidein_from_left);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(anim);
				anim.setAnimationListener(new AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}

					@Override public void onAnimationEnd(Animation animation) {
						parent.loadComplete();
					}
				});
				// With the end listener above, parent.loadComplete runs twice per slide-in.
				parent.loadComplete();
			}
		});
	}

	/**
	 * Animator Functionalität für das Ausblenden einer Webview
	 * @param view die View welche verborgen werden soll.
	 */
	private void animateOUT(final WebView view) {
		checkCorrectLoading(view);
		parent.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				// A view without a loaded URL is left as it is.
				if (view!=null && view.getUrl()!=null) {
					Animation anim;
					if (!isReverse()) anim = AnimationUtils.loadAnimation(parent.getActivity(), R.anim.slideout_to_left);
					else anim = AnimationUtils.loadAnimation(parent.getActivity(), R.anim.slideout_to_right);
					anim.setAnimationListener(hideafter(view));
					view.startAnimation(anim);
				}
			}
		});
	}

	@Override
	public void toggleDate(String selector) {
		// selector is the tapped input's id, as the injected script passes this.id.
		parent.showDatePicker(selector);
	}

	@Override
	public void toggleTime(String selector) {
		parent.showTimePicker(selector);
	}

	@Override
	public void loginHappened(String user, String PW) {
			parent.saveLoginData(user, PW);
	}
}
