package de.zalrotro.places;

import android.os.AsyncTask;

import de.zalrotro.places.ui.FourSquarePoiChooserFragment;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the venue categories (with their subcategories) from the URL given to execute and hands
 * them to the chooser; a failed or empty answer triggers its fallback.
 */
public class FourSquareCategoryRequest extends AsyncTask<String, Void, Vector<FoursquareCategory>> {
	private FourSquarePoiChooserFragment caller;

	public FourSquareCategoryRequest(FourSquarePoiChooserFragment caller) {
		this.caller = caller;
	}

	@Override
	protected Vector<FoursquareCategory> doInBackground(String... params) {
		try {
			// params[0] is the URL. Any exception, a missing categories array included, returns
			// null and so leads to the fallback.
			String json = OSMNominationJSONQuery.read(params[0]);
			return parse(new JSONObject(json).getJSONArray("categories"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private Vector<FoursquareCategory> parse(JSONArray list) throws Exception {
		Vector<FoursquareCategory> result = new Vector<FoursquareCategory>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			// id and name are required, so one category without them fails the whole answer; icon
			// may be null.
			FoursquareCategory cat = new FoursquareCategory(c.getString("id"), c.getString("name"), c.optString("icon", null));
			// only categories that have subcategories get a list; leaves keep null
			if (c.has("categories"))
				cat.setSubcategories(parse(c.getJSONArray("categories")));
			result.add(cat);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Vector<FoursquareCategory> result) {
		// Runs on the UI thread; an empty list is treated like a failure.
		if (result != null && result.size() > 0)
			caller.setResults(result);
		else
			caller.triggerFallback();
	}
}
