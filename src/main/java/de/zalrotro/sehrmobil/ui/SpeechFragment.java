package de.zalrotro.sehrmobil.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

import de.zalrotro.places.ParseInputTask;
import de.zalrotro.places.ParseListener;
import de.zalrotro.places.ParseResult;
import de.zalrotro.places.Point;
import de.zalrotro.speech.SpeechGeocoder;
import de.zalrotro.util.Logger;

import java.util.ArrayList;
import java.util.Vector;

public class SpeechFragment extends SMobilFragment {

	/**
	 * Must differ from SpeechGeocoder.GEOCODE, since onActivityResult branches on the request
	 * code.
	 */
	private final int REQUEST_CODE = 12345;
	private final int LOGIN_REQUEST_CODE = 10101010;
	private String URL_TO_LOAD = "203.0.113.10";
	private String port = "1200";
	/** The listener. */
	private Vector<ParseListener> listener = new Vector<ParseListener>();
	/** The speech geocoder. */
	private SpeechGeocoder sgc;
	/** The temp results. */
	private Vector<Point> tempResults;

	/** The user. */
	private String user;

	/** The password. */
	private String password;

	/** The settings. */
	private SharedPreferences settings;

	private Vector<String> tempQuery = null;
	private boolean startPicker = false;

	@Override
	public void onStart() {
		super.onStart();
		this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored server_adress replaces the default address when present.
		this.URL_TO_LOAD = settings.getString("server_adress", URL_TO_LOAD);
		this.user = settings.getString("username", null);
		this.password = settings.getString("password", "nopassword");
		this.sgc = new SpeechGeocoder(this);
	}

	/**
	 * Directly gives ParseResult to all attached ParseListener, then handles it itself.
	 * 
	 * @param data The ParseResult from the Speech Recognition.
	 */
	public void onDataParsed(ParseResult data) {
		// Listeners get the raw result before this fragment starts its own geocoding.
		for (ParseListener pl : this.listener) {
			pl.onParseComplete(data);
		}
		onParseComplete(data);
	}

	/**
	 * Callback that is told, when a ListDialog fragment finished to create a valid choice of a
	 * Point, or when the speech recognizer returned its results. Forwards a chosen Point to the
	 * attached ParseListener and starts parsing of recognized speech.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SpeechGeocoder.GEOCODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Captured before the loop clears startPicker, so every listener receives the same
				// flag.
				final boolean start = this.startPicker;
				for (ParseListener x : this.listener) {
					// "index" is the position chosen in the ListDialog within tempResults; it
					// falls back to 0.
					x.onPointFound(this.tempResults.get(data.getIntExtra("index", 0)), start);
					// After the start point is picked, the deferred main query is geocoded. That
					// opens a second chooser with startPicker false.
					if (this.startPicker) {
						this.startPicker = false;
						if (this.tempQuery != null && this.tempQuery.size() > 0) {
							sgc.getSMobilPlacesforQuery(this.tempQuery);
							this.tempQuery = null;
						}
					}
				}
				String logString = "{\"type\":\"Spracheingabe\", \"id\":\"location\", \"value\":\""
						+ String.valueOf(this.tempResults.get(data.getIntExtra("index", 0))) + "\"}";
				Logger.appendLog(logString, Logger.INPUT);
				this.tempResults = null;
			}
		}

		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// All recognition candidates are passed on, not only the best one.
				ArrayList<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String[] resStrings = new String[list.size()];
				list.toArray(resStrings);
				if (resStrings != null) {
					String logString = "{type:'Spracheingabe', text:[";
					for (String x : resStrings) {
						logString += "'" + x + "',";
					}
					logString += "]}";
					ParseInputTask pit = new ParseInputTask(this, resStrings);
					// The input strings travel through the constructor, so execute gets an empty
					// array.
					pit.execute(new String[0][]);
				}
			}
		}
	}

	/**
	 * Open the platform speech recognizer.
	 * 
	 * @param requestCode The request code will be returned back, when the user input has
	 *        been done and the callback has happened.
	 */
	private void openVoiceInput(int requestCode) {
		Intent localIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		localIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "web_search");
		// Recognition is fixed to German.
		localIntent.putExtra("android.speech.extra.LANGUAGE", "de-DE");
		localIntent.putExtra("android.speech.extra.PROMPT", "Ich h\ufffdre zu...");
		startActivityForResult(localIntent, requestCode);
	}

	/**
	 * Starts the listening activity.
	 */
	public void listen() {
		openVoiceInput(REQUEST_CODE);
	}

	public void addParseListener(ParseListener pl) {
		this.listener.add(pl);
	}

	public void onParseComplete(ParseResult pr) {
		// A start query takes priority. It is geocoded first, and the main query waits in
		// tempQuery until a start point is chosen. Without a start query, the main query is
		// geocoded directly.
		if (pr.getStartQuery().size() > 0) {
			for (String query : pr.getStartQuery()) {
				Log.i("SehrMobil Query", query);
			}
			this.startPicker = true;
			this.tempQuery = pr.getQuery();
			sgc.getSMobilPlacesforQuery(pr.getStartQuery());
		} else if (pr.getQuery().size() > 0) {
			for (String query : pr.getQuery()) {
				Log.i("SehrMobil Query", query);
			}
			sgc.getSMobilPlacesforQuery(pr.getQuery());
		}
		// A recognized time goes to the listeners regardless of any place query.
		if (pr.getFav_time() != null) {
			for (ParseListener x : this.listener) {
				x.onTimeFound(pr.getFav_time());
			}
			String logString = "{\"type\":\"Spracheingabe\", \"id\":\"time\"}";
			Logger.appendLog(logString, Logger.INPUT);
		}
	}

	public void onPointGeoCodeResultReceived(Vector<Point> points) {
		// A null or empty result opens no chooser and leaves tempResults unchanged.
		if (points != null && points.size() > 0) {
			String[] queryResults = new String[points.size()];
			int i = 0;
			for (Point x : points) {
				queryResults[i++] = x.toString();
			}
			this.tempResults = points;
			ListDialog ld = new ListDialog(queryResults, this.startPicker);
			// Routes the chosen index back to onActivityResult with requestCode GEOCODE.
			ld.setTargetFragment(this, SpeechGeocoder.GEOCODE);
			ld.show(getFragmentManager(), "chooseLocationDialoag");
		}
	}
}
