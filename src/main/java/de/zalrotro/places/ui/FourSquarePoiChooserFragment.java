package de.zalrotro.places.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.wefika.flowlayout.FlowLayout;

import de.zalrotro.places.FourSquareCategoryRequest;
import de.zalrotro.places.FoursquareCategory;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.BaseActivity;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class displays the categories which are present at 4Square. It is
 * highly based on the class for displaying the OSM categories but in this
 * case it will navigate through the categories and display subcategories
 * dynamically.
 */
public class FourSquarePoiChooserFragment extends SMobilFragment {
	/**
	 * holds the options
	 */
	private SharedPreferences settings = null;
	/**
	 * hold the button vector
	 */
	private HashMap<String, PoiCategoryButton> buttons;
/**
 * holds the categories to be displayed
 */
	private Vector<FoursquareCategory> categories = null;
	/**
	 * displays the search button
	 */
	private Button search;
	/**
	 * input field
	 */
	private EditText input;
	/**
	 * Holds the latest selected parent Category It is determined with each,
	 * which is chosen
	 */
	private FoursquareCategory parentCategory;
	
	private View root;
	
	HashMap<String, String> translation;

	/**
	 * Inflates the Layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_poichooser, container,
				false);

		return root;
	}

	/**
	 * If there are no results yet, runs a new Request to 4Square corresponding
	 * to what category is selected. If not runs the setup part again with the
	 * given results.
	 */
	public void onStart() {
		super.onStart();
		
		// settings is null only on the first start, so the buttons map and preferences are created
		// once.
		if(settings==null){
		buttons = new HashMap<String, PoiCategoryButton>();
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		// Subcategory choosers get their categories before start, so only the top level sends a
		// category request. The view stays hidden until setResults shows it.
		if (categories == null) {

			FourSquareCategoryRequest fscr = new FourSquareCategoryRequest(this);
			fscr.execute(getString(R.string.category4squareURL));
			root.setVisibility(View.GONE);
			showLoadingScreen(R.drawable.loading);
			
		} else {
			// On a later start the stored categories are rebuilt without a new request.
			setResults(categories);
		}

		// The search field and button are looked up in the activity, not in this fragment's own
		// view.
		input = (EditText) getActivity().findViewById(R.id.freePoiText);
		search = (Button) getActivity().findViewById(R.id.poiSearchButton);

		// The free-text search opens a venue search fragment in the "poi" slot and can be undone
		// with Back.
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();

				FourSquarePOIFragment fspf = FourSquarePOIFragment
						.newInstance(input.getText().toString());

				transaction
						.remove(getFragmentManager().findFragmentByTag("poi"))
						.add(R.id.content, fspf, "poi");
				transaction.addToBackStack(BaseActivity.POI);

				transaction.commit();

			}

		});

		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rv = false;

				// Only the key-down of Enter triggers a search; its key-up is consumed as well.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						search.performClick();
					rv = true;

				}
				return rv;
			}
		});
	}

	/**
	 * dismisses the Dialog
	 */
	public void onPause() {
		super.onPause();
		if(mSplashDialog.isShowing()){
			mSplashDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Using the given categories and parents the subcategory search will
	 * display the chosen categories.
	 * 
	 * @param results
	 *            Results from the query which determine what choices are
	 *            displayed
	 */
	public void setResults(Vector<FoursquareCategory> results) {
		
		// Shows the view again and ends the loading state before the buttons are built.
		root.setVisibility(View.VISIBLE);
		this.loadComplete();
		
		this.categories = results;

		FlowLayout fl = (FlowLayout) getActivity().findViewById(R.id.flowRoot);

		// Old buttons are removed first so that a second call does not add duplicates.
		if (fl.getChildCount() > 0) {
			fl.removeAllViews();
		}
		
		// Only the top level shows the free-text search; a sublevel shows the "show all" button
		// for its parent category instead.
		if(parentCategory==null){
			getActivity().findViewById(R.id.button_showAllSubResults).setVisibility(View.GONE); 
			getActivity().findViewById(R.id.view_searchPOI).setVisibility(View.VISIBLE);
		}
		else {
			
			getActivity().findViewById(R.id.view_searchPOI).setVisibility(View.GONE);
			// The button is made visible only in the top-level branch, so its visibility at
			// sublevels depends on the layout.
			getActivity().findViewById(R.id.button_showAllSubResults).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();

					FourSquarePOIFragment fspf = FourSquarePOIFragment
							.newInstance(parentCategory.getId(),parentCategory.getImgUrl());
					transaction.remove(getFragmentManager().findFragmentByTag("poi")).add(R.id.content, fspf, "poi");
					transaction.addToBackStack(BaseActivity.POI);
					transaction.commit();
				}	
			});
		}
		
		for (FoursquareCategory cat : categories) {
			addButton(cat);
		}

	}

	/**
	 * if the request fails a failure message is taken up in the logcat and the view is shown
	 * without categories
	 */
	public void triggerFallback() {
		// The loading screen ends and the free-text search is shown, as setResults does at the top
		// level.
		root.setVisibility(View.VISIBLE);
		this.loadComplete();
		getActivity().findViewById(R.id.button_showAllSubResults).setVisibility(View.GONE);
		Log.e("SehrMobil", "Error while retrieving 4Square Categories");

	}

	/**
	 * Defines the layout of the button, initializes it, adds it to the view
	 * and commits the transaction to the flow layout
	 * 
	 * @param category
	 *            category represented by the button
	 * @return btn layout
	 */
	private FourSquarePoiCategoryButton addButton(FoursquareCategory category) {
		FourSquarePoiCategoryButton curr = FourSquarePoiCategoryButton
				.newInstance(category);
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		// Each button is its own fragment tagged with the category id; the button of an earlier
		// start is replaced.
		if (getFragmentManager().findFragmentByTag(category.getId()) != null)
			transaction.remove(getFragmentManager().findFragmentByTag(category.getId()));
		transaction.add(R.id.flowRoot, curr, category.getId());
		transaction.commit();
		return curr;
	}

	public Vector<FoursquareCategory> getCategories() {
		return categories;
	}

	public void setCategories(Vector<FoursquareCategory> foursquareCategories) {
		this.categories = foursquareCategories;
	}

	public FoursquareCategory getParentCategory() {
		return parentCategory;
	}

	public void setParentCategory(FoursquareCategory parentCategory) {
		this.parentCategory = parentCategory;
	}
	
}
