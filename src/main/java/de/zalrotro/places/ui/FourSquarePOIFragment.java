package de.zalrotro.places.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.zalrotro.places.FourSquareListAdapter;
import de.zalrotro.places.FourSquareVenueRequest;
import de.zalrotro.places.Point;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * This class displays a List which is filed by using 4Square. 4Square can be
 * called by giving it the ongoing activity, the desired id of the category and
 * the relevant icon.
 */
public class FourSquarePOIFragment extends SMobilFragment {
	
	private SharedPreferences settings;
	private String categoryID;
	private View root;
	private ListView lv;
	private String iconUrl;
	private Vector<Point> venues;
	private String searchString;
	private FourSquareListAdapter fsla;

	/**
	 * Inflates the Layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.fspoilist, container,
				false);
		// A view inflated again (e.g. on return from the back stack) shows the list loaded before.
		if (lv != null) {
			lv = (ListView) root.findViewById(R.id.list_4sqare_poi);
			lv.setAdapter(fsla);
		}

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * On the first start the settings and the ListView are determined.
	 * Afterwards the query is forwarded to the FourSquareVenueRequest:
	 * without a searchstring the venues of the category are searched,
	 * otherwise all venues corresponding to the searchstring.
	 */
	public void onStart() {
		super.onStart();

		// lv stays null until the first start, so a restart after returning from the back stack
		// keeps the loaded list and sends no second request.
		if(lv==null){

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		// The screen width in pixels is handed to the request together with the icon URL.
		int width = size.x;

		// A missing "lat" or "lon" setting makes the query use 0 for that coordinate.
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		lv = (ListView) root.findViewById(R.id.list_4sqare_poi);
		showLoadingScreen(R.drawable.loading);
		
		

		// Only the search-text factory sets searchString, so null here means the fragment was made
		// for a category.
		if (searchString == null) {
			FourSquareVenueRequest fsvr = new FourSquareVenueRequest(this,
					iconUrl, width);

			fsvr.execute(getString(R.string.categorySearch4squareURL,
					categoryID, settings.getFloat("lat", 0),
					settings.getFloat("lon", 0)));
		} 
		else {

			FourSquareVenueRequest fsvr = new FourSquareVenueRequest(this,
					iconUrl, width);
			
			// The search string is put into the URL as it is because setSearchString already
			// encoded it; the last argument is 25000.
			fsvr.execute(getString(R.string.venueSearch4squareURL,
					settings.getFloat("lat", 0),settings.getFloat("lon", 0),
					searchString, 25000));
		}
		
		}
	}

	/**
	 * Dismisses the Dialog.
	 */
	public void onPause() {
		super.onPause();
		// mSplashDialog is used without a null check, so it must exist by the time the fragment
		// pauses.
		if (mSplashDialog.isShowing()) {
			mSplashDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Creates a fragment which lists the venues of the given category.
	 * 
	 * @param categoryID
	 * @param iconUrl
	 */
	public static FourSquarePOIFragment newInstance(String categoryID,
			String iconUrl) {
		FourSquarePOIFragment poif = new FourSquarePOIFragment();
		
		poif.setIconUrl(iconUrl);
		poif.setCategoryID(categoryID);

		return poif;
	}

	/**
	 * Subroutine for searching venues.
	 * 
	 * @param searchString
	 */
	public static FourSquarePOIFragment newInstance(String searchString) {
		FourSquarePOIFragment poif = new FourSquarePOIFragment();
		poif.setSearchString(searchString);

		return poif;
	}

	/**
	 * Nothing in this class assigns venues except setVenues; setResults does not store its data
	 * here.
	 */
	public Vector<Point> getVenues() {
		return venues;
	}

	public void setVenues(Vector<Point> venues) {
		this.venues = venues;
	}

	
    
    /**
     * After the 4Square query is finished the results are displayed by setting the corresponding list
     * layout and the adapter. 
     * @param data Name of the Venue/Category and possible URL for the image, that should be displayed.
     */
	public void setResults(Vector<Point> data) {
		// Called when the request finishes; the loading dialog is closed before the list is
		// filled.
		if(mSplashDialog.isShowing()){
			mSplashDialog.dismiss();
		}

		
		// A new adapter is built for every result set, so the old list content is replaced, not
		// merged.
		fsla = new FourSquareListAdapter(getActivity(), R.layout.card_ex, data);

		lv.setAdapter(fsla);
		fsla.notifyDataSetChanged();

	}

	/**
	 * Clears the List -> no results and an Info Dialog is presented to the user
	 */
	public void triggerFallback() {
		
		// Called when the request yields nothing; the loading dialog is closed, any previous list
		// is emptied and the no-results dialog is shown.
		if(mSplashDialog.isShowing()){
			mSplashDialog.dismiss();
		}
		// fsla is null if no results were ever set, so there is nothing to clear.
		if(fsla!=null){
		fsla.clear();
		fsla.notifyDataSetInvalidated();
		}
		OSMPoiChooserFragment.NoResultsDialogFragment nrdf = new OSMPoiChooserFragment.NoResultsDialogFragment();
		nrdf.show(getActivity().getSupportFragmentManager(),
				OSMPoiChooserFragment.NoResultsDialogFragment.TAG);

	}

	public View getRoot() {
		return root;
	}

	public void setRoot(View root) {
		this.root = root;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		// URLEncode the searchstring in order to avoid URL mismachting
		try {
			// The value is stored encoded, so getSearchString returns the encoded form. For
			// example "Deutsche Bank" becomes "Deutsche+Bank".
			this.searchString = URLEncoder.encode(searchString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the field keeps its previous value, which is null for a new fragment and
			// leads onStart to the category search.
			e.printStackTrace();
		}
	}

}
