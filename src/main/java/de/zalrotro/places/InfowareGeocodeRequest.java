/*
 * Fetches geocoding XML over HTTP in the background and turns the responses into Point results for
 * a SpeechGeocoder. The URL list comes from the constructor when one was given, otherwise from the
 * arguments to execute. Each response body is parsed by InfowareGeocodeXMLQuery and all points are
 * merged into one vector. Back on the UI thread, the caller gets onContentLoaded with the points,
 * or triggerFallback when the result is null.
 */
package de.zalrotro.places;

import android.os.AsyncTask;
import android.util.Log;

import de.zalrotro.speech.SpeechGeocoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class InfowareGeocodeRequest extends AsyncTask<String, Void, Vector<Point>> {
	private SpeechGeocoder caller;
	private Vector<String> urls;
	private int port;
	
	public InfowareGeocodeRequest(SpeechGeocoder caller, int port) {
		this.caller=caller;
		this.port = port;
	}
	
	/**
	 * Only this constructor sets the URL list; a task made with the other fetches the URLs given
	 * to execute.
	 */
	public InfowareGeocodeRequest(SpeechGeocoder caller, Vector<String> urls) {
		this.caller=caller;
		this.port = 80;
		this.urls = urls;
	}
	
	
	@Override
	protected void onPostExecute(Vector<Point> data) {
		if (data!=null) {
			this.caller.onContentLoaded(data);
		} else {
			this.caller.triggerFallback();
		}
	}
	
	@Override
	protected Vector<Point> doInBackground(String... params) {
			Vector<String> data = new Vector<String>();
			// Null URLs are skipped. Any encoding, protocol or IO exception aborts the whole task
			// with null, so one failed URL discards the responses already fetched.
			for (String url : urls != null ? urls : Arrays.asList(params)) {
				if (url==null) continue;
				try {
					HttpClient httpclient = new DefaultHttpClient();
					Log.i("SehrMobil", "Requesting: "+url);
					
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					// Response handler
					BasicResponseHandler rh = new BasicResponseHandler();
					// BasicResponseHandler returns the body as a string and throws for error
					// status codes, which also ends the task with null.
					String content = rh.handleResponse(response);
					if (data.add(content)) {
						Log.i("SehrMobil", "Received Content: "+content);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			if (data!=null && data.size()>0) {
				Vector<Point> vector = new Vector<Point>();
				for (String result : data) {
					if (result==null) continue;
					// A response that fails to parse is only logged and skipped, unlike a fetch
					// error. When getLocations returns null, because no address was accepted or an
					// error element had text, nothing is added.
					InfowareGeocodeXMLQuery xp = new InfowareGeocodeXMLQuery(result);
					try {
						Vector<Point> toAdd = xp.getLocations();
						if (toAdd!=null) {
							vector.addAll(toAdd);
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// An empty merge counts as failure, so the caller gets triggerFallback rather than
				// an empty vector.
				if (vector.size()>0) 
					return vector;
				else 
					return null;
			} else {			
				return null;		
			}
	}
}
