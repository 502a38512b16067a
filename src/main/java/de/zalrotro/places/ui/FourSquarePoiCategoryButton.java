/*
 * Shows one Foursquare category as a tappable tile: a label and an image loaded from the
 * category's image URL. newInstance puts the name and image URL into the arguments and keeps the
 * category object itself in a field. onStart reads both once and attaches a click listener. A tap
 * either opens a chooser for the category's subcategories or a venue list for the category itself.
 * Either way it replaces the fragment tagged "poi" and records the step on the back stack.
 */
package de.zalrotro.places.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.zalrotro.places.FoursquareCategory;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.BaseActivity;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

import java.util.HashMap;
import java.util.Vector;

/**
 * Provides a button for being placed into the 4Square categoryChooser view
 */
public class FourSquarePoiCategoryButton extends SMobilFragment {

	private View root;
	private Vector<String> types;
	private ImageLoader loader;
	private TextView label;
	private ImageView icon;
	private FoursquareCategory thisCat;

	HashMap<String, String> translation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("SehrMobilButton", "Creating... ");
		return inflater.inflate(R.layout.poibutton, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// label is still null only on the first start, so the lookup and the listener setup run
		// once per instance.
		if(label==null){
		root = getView();
		loader = ImageLoader.getInstance();
		label = (TextView) root.findViewById(R.id.labelpoiButton);
		icon = (ImageView) root.findViewById(R.id.iconPoiButton);

		// These arguments hold the "title" and "icon" values that newInstance stored.
		Bundle typeInfo = getArguments();

		label.setText(typeInfo.getString("title"));
		String iconURL = typeInfo.getString("icon");

		loader.displayImage(iconURL, icon);
		
		
		// A null subcategory vector leads to the venue list. Any non-null vector, even an empty
		// one, leads to a deeper chooser.
		if(thisCat.getSubcategories()!=null){
		root.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			FourSquarePoiChooserFragment fspcf = new FourSquarePoiChooserFragment();
			fspcf.setCategories(thisCat.getSubcategories());
			fspcf.setParentCategory(thisCat);
			
			// The current "poi" fragment is removed and the new one is added under the same tag,
			// so the next navigation step can find and replace it. Back navigation restores the
			// removed fragment.
			transaction.remove(getFragmentManager().findFragmentByTag("poi"))
					.add(R.id.content, fspcf, "poi");
			transaction.addToBackStack(BaseActivity.POI);

			transaction.commit();

			
		}
		});
		}
		else{
			
			root.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
				
				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				// The category id becomes the category filter of the venue query. The image URL
				// becomes the icon for the list.
				FourSquarePOIFragment fspf = FourSquarePOIFragment.newInstance(thisCat.getId(), thisCat.getImgUrl());
				transaction.remove(getFragmentManager().findFragmentByTag("poi")).add(R.id.content, fspf, "poi");
				transaction.addToBackStack(BaseActivity.POI);

				transaction.commit();
				
				
				}
			});
			
			
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * used to return an instance of the Button
	 * 
	 * @param category
	 *            the 4Square category to be displayed
	 * @return
	 */
	public static FourSquarePoiCategoryButton newInstance(FoursquareCategory category) {
		FourSquarePoiCategoryButton poif = new FourSquarePoiCategoryButton();
		Bundle typeInfo = new Bundle();
		
		typeInfo.putString("title", category.getName());
		typeInfo.putString("icon",category.getImgUrl());

		// The category is kept in a field rather than in the Bundle, so thisCat must be set before
		// onStart runs.
		poif.setThisCat(category);
		poif.setArguments(typeInfo);
		return poif;
	}

	public Vector<String> getTypes() {
		return types;
	}

	public void setTypes(Vector<String> types) {
		this.types = types;
	}

	public TextView getLabel() {
		return label;
	}

	public ImageView getIcon() {
		return icon;
	}

	public void setIcon(ImageView icon) {
		this.icon = icon;
	}

	public View getRoot() {
		return root;
	}

	public void setRoot(View root) {
		this.root = root;
	}

	public void setLabel(TextView label) {
		this.label = label;
	}

	public FoursquareCategory getThisCat() {
		return thisCat;
	}

	public void setThisCat(FoursquareCategory thisCat) {
		this.thisCat = thisCat;
	}

	
}
