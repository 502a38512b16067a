package de.zalrotro.places.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class holds the button that represent the categories That may be chosen
 * by the user. Each button will give a special vector to the corresponding
 * textfield which will be displayed as button.
 */
public class PoiCategoryButton extends SMobilFragment {

	/**
	 * Nothing in this class assigns root, label or icon except their setters; onStart does not
	 * bind the views.
	 */
	private View root;
	private Vector<String> types;
	private TextView label;
	private ImageView icon;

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
	 * @param titel
	 *            the POI to be displayed
	 * @param icon
	 *            icon to be displayed
	 * @param types
	 *            types which are used for searching in the mapnik tag
	 * @return
	 */
	public static PoiCategoryButton newInstance(String titel, int icon,
			Vector<String> types) {
		PoiCategoryButton poif = new PoiCategoryButton();
		Bundle typeInfo = new Bundle();
		typeInfo.putString("title", titel);
		typeInfo.putInt("icon", icon);
		// The Vector is copied into an array because a Bundle cannot hold a Vector directly. Its
		// order is kept, so the title entry comes first.
		String[] type = new String[types.size()];
		types.toArray(type);
		typeInfo.putStringArray("type", type);
		poif.setArguments(typeInfo);
		return poif;
	}

	/**
	 * types is only filled through setTypes; the values given to newInstance stay in the arguments
	 * under "type".
	 */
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

}
