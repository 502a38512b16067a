/*
 * Shows a date or time picker that runs as HTML and JavaScript in a WebView, configured by intent
 * extras for title, selector, picker style (default DATE) and default date. A PickerBridge is
 * exposed to the page as "android" and seeded with the defaults. The page reads and writes the
 * bridge's values. When loading reaches 100%, the picker script is started and the hidden root
 * slides in. OK returns the bridge values that are not -1 plus the selector as RESULT_OK, and
 * cancel returns RESULT_CANCELED.
 */
package de.zalrotro.sehrmobil.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrotro.sehrmobil.R;

public class DatiPickerDialog extends Activity {
	public static final int TIME = 0;
	public static final int DATE = 1;
	public static final String TITLE_INFO = "TITLE_INFO";
	public static final String PICKER_STYLE = "PICKER_STYLE";
	public static final String SELECTOR = "SELECTOR";
	public static final String DEFAULT_VALUES = "DEFAULT_VALUES";
	private String title;
	private int style;
	private WebView wv;
	private PickerBridge values;
	private LinearLayout root;
	private String selector;
	/**
	 * Indexed as year at 0, month at 1 and day at 2; the extra must be supplied with at least
	 * three entries, since onCreate reads all three unconditionally.
	 */
	private int[] defaultVal;
	private Intent resultData;
	private TextView heading, ok, cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragement_datipicker);
		title = getIntent().getStringExtra(TITLE_INFO);
		selector = getIntent().getStringExtra(SELECTOR);
		style = getIntent().getIntExtra(PICKER_STYLE, DATE);
		defaultVal = getIntent().getIntArrayExtra(DEFAULT_VALUES);
		root = ((LinearLayout) this.findViewById(R.id.dati_root));
		heading = (TextView) this.findViewById(R.id.dati_title);
		ok = (TextView) this.findViewById(R.id.dati_ok);
		cancel = (TextView) this.findViewById(R.id.dati_back);
		wv = ((WebView) this.findViewById(R.id.datiWV));
		// Kept hidden until the page has loaded, then revealed with the slide-in animation.
		root.setVisibility(View.GONE);
		values = new PickerBridge();
		// Registered before the page loads so the script can reach the bridge under the name
		// "android"; only methods annotated with JavascriptInterface are callable from it.
		wv.addJavascriptInterface(values, "android");
		// These defaults replace the current date that the PickerBridge constructor filled in.
		values.setDay(defaultVal[2]);
		values.setMonth(defaultVal[1]);
		values.setYear(defaultVal[0]);
		wv.loadUrl("file:///android_asset/dati/test.html");
		heading.setText(title);
		wv.setWebChromeClient(getWebClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePickedValues();
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelPick();
				finish();
			}
		});
	}

	public boolean isVisible() {
		return !(root.getVisibility() == View.GONE);
	}

	/**
	 * Takes a View visibility constant; it is an overload of Activity.setVisible(boolean), not an
	 * override.
	 */
	public void setVisible(int visibility) {
		root.setVisibility(visibility);
	}

	/**
	 * A value of -1 marks a field the picker left unset, and such fields are left out of the
	 * result, so the caller's getIntExtra default applies. Example: day 12, month 3, year 2020 and
	 * every time field at -1 give only the day, month, year and SELECTOR extras.
	 */
	private void savePickedValues() {
		resultData = new Intent();
		if (values.getDay() != -1)
			resultData.putExtra("day", values.getDay());
		if (values.getMonth() != -1)
			resultData.putExtra("month", values.getMonth());
		if (values.getYear() != -1)
			resultData.putExtra("year", values.getYear());
		if (values.getStartHour() != -1)
			resultData.putExtra("startHour", values.getStartHour());
		if (values.getStartMin() != -1)
			resultData.putExtra("startMinute", values.getStartMin());
		if (values.getEndHour() != -1)
			resultData.putExtra("endHour", values.getEndHour());
		if (values.getEndMin() != -1)
			resultData.putExtra("endMinute", values.getEndMin());
		resultData.putExtra(SELECTOR, selector);
		setResult(Activity.RESULT_OK, resultData);
	}

	/**
	 * Reports RESULT_CANCELED to the caller.
	 */
	private void cancelPick() {
		resultData = new Intent();
		resultData.putExtra(SELECTOR, selector);
		setResult(Activity.RESULT_CANCELED);

	}

	private WebChromeClient getWebClient() {
		return new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Forwards page console output to standard output; returning true marks each
				// message as handled.
				System.out.println("[JAVASCRIPT:]" + cm.messageLevel() + "("
						+ cm.sourceId() + ")[" + cm.lineNumber() + "]: \n"
						+ cm.message());
				return true;
			}

			@Override
			public void onProgressChanged(final WebView view, int newProgress) {
				// Runs every time loading reaches 100%, including after the reload below. If the
				// bridge is missing, the page reloads first; then the picker is created in date or
				// time mode with the bridge and the page's setResult.
				if (newProgress == 100) {
					wv.loadUrl("javascript:if(typeof android==='undefined'){console.log('bridge unavailable');document.location.reload(true)};");
					if (style == DATE) {
						wv.loadUrl("javascript:"
								+ "var picker = dateTimePicker('test','date','wp light', android ,setResult); ");
					} else {
						wv.loadUrl("javascript:"
								+ "var picker = dateTimePicker('test','time','wp light', android , setResult); ");
					}
					final Animation anim = AnimationUtils.loadAnimation(
							root.getContext(), R.anim.slidein_bottom);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

							// The soft keyboard is hidden as the picker slides in so it does not
							// cover it.
							InputMethodManager inputMethodManager = (InputMethodManager) view
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(
									wv.getWindowToken(),
									0);

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});

					root.setVisibility(View.VISIBLE);
					root.startAnimation(anim);
				}
			}
		};
	}
}
