package de.zalrotro.places.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.SMobilFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class creates a view with different Point Of Interest Options to chose
 * from. As this Option list is mostly static, the search is free text (Mapnik
 * naming scheme has to be taken in account).
 */

public class OSMPoiChooserFragment extends SMobilFragment {

	/**
	 * holds the buttons by their title
	 */
	private HashMap<String, PoiCategoryButton> buttons;
	private SharedPreferences settings = null;
	/**
	 * enables search for free determinable categories
	 */
	private Button search;
	/**
	 * here the (irregular) request from the user is fed into
	 */
	private EditText input;
	/**
	 * Translatetable
	 */
	HashMap<String, String> translation;

	/**
	 * Creates an view inside the fragment Layout for the Option View
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_poichooser, container,
				false);
	}

	/**
	 * On start of the view It Initializes the button options for gaining more
	 * general Categories
	 */

	public void onStart() {
		super.onStart();
		
		// On First Start: initialise everything
		if(settings==null){

		buttons = new HashMap<String, PoiCategoryButton>();
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
		initializeTranslation();

		input = (EditText) getActivity().findViewById(R.id.freePoiText);
		search = (Button) getActivity().findViewById(R.id.poiSearchButton);

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// showPOIFragment builds a transaction and a type list but never commits or shows
				// anything.
				showPOIFragment(input.getText().toString());

			}

		});

		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rv = false;

				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					showPOIFragment(input.getText().toString());
					rv = true;
				}
				return rv;
			}
		});

		Vector<String> arztVector = new Vector<String>();
		arztVector.add("Arzt");
		arztVector.add("Krankenhaus");

		Vector<String> apothekeVector = new Vector<String>();
		apothekeVector.add("Apotheke");

		Vector<String> toilet = new Vector<String>();
		toilet.add("Toilette");
		toilet.add("wc");
		Vector<String> bank = new Vector<String>();
		bank.add("Finanzinstitute");
		bank.add("Sparkasse");
		bank.add("Volksbank");
		bank.add("Commerzbank");
		bank.add("Deutsche Bank");
		bank.add("Postbank");
		bank.add("[atm]");
		// Each button is keyed and titled by the first entry of its vector; the rest of the vector
		// are extra search terms.
		buttons.put(arztVector.firstElement(), addButton(
				arztVector.firstElement(), R.drawable.arzt, arztVector));
		buttons.put(apothekeVector.firstElement(),
				addButton(apothekeVector.firstElement(), R.drawable.apotheke,
						apothekeVector));
		buttons.put(toilet.firstElement(),
				addButton(toilet.firstElement(), R.drawable.wc, toilet));
		buttons.put(bank.firstElement(),
				addButton(bank.firstElement(), R.drawable.bank, bank));

		
		}
	}

	/**
	 * Dismisses the Dialog
	 */
	public void onPause() {
		super.onPause();
		if(mSplashDialog.isShowing()){
			mSplashDialog.dismiss();
		}
	}

	public void onStop() {
		super.onStop();
		
	}

	/**
	 * Tries to read the file from the assets of Sehrmobil. After reading it
	 * breaks down the line by semicolon. The second part is used as key which
	 * points to the first part of the line.
	 */
	private void initializeTranslation() {
		translation = new HashMap<String, String>();
		try {

			InputStream ims = getActivity().getAssets().open("OSMNamen.csv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ims, "UTF-8"));

			String line = reader.readLine();
			while (line != null) {
				// Each line must hold at least two fields separated by ";", or split throws
				// ArrayIndexOutOfBoundsException, which is not caught here. For example, the line
				// "A;B" maps "B" to "A", and a repeated key keeps the last line.
				translation.put(line.split(";")[1], line.split(";")[0]);
				line = reader.readLine();

			}
			// The readers are closed only when the read succeeds; after an IOException the stream
			// stays open.
			ims.close();
			reader.close();

		} catch (MalformedURLException e) {
			System.out.println("hier drin 1");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("hier drin 2");
			e.printStackTrace();
		}
	}

	/**
	 * Defines the layout of the button, initializes it, adds it to the view
	 * and commits the transaction to the flow layout
	 * 
	 * @param titel
	 *            title of the choice
	 * @param i
	 *            icon which represents the POI
	 * @param vector
	 *            used to search the POI in the OSM tags
	 * @return btn layout
	 */
	private PoiCategoryButton addButton(String titel, int i,
			Vector<String> vector) {
		PoiCategoryButton curr = PoiCategoryButton.newInstance(titel, i,
				vector);
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		// The title is used as the fragment tag, so titles should be unique.
		transaction.add(R.id.flowRoot, curr, titel);
		transaction.commit();
		return curr;
	}

	/**
	 * Begins a fragment transaction and collects the given text as POI type.
	 * No POI fragment is shown.
	 * 
	 * @param st
	 *            type of the chosen POI
	 */
	private void showPOIFragment(String st) {
		@SuppressWarnings("unused")
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		Vector<String> types = new Vector<String>();
		types.add(st);

	}

	/**
	 * Displays a message for an query without results
	 * 
	 */
	public static class NoResultsDialogFragment extends DialogFragment {
		public static String TAG = "NO_POI_RESULTS";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.noResultsMsg).setPositiveButton(
					R.string.noResultsOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							NoResultsDialogFragment.this.dismiss();
							// After the dialog closes, the back press leaves the screen that found
							// nothing.
							getActivity().onBackPressed();
						}
					});

			return builder.create();
		}
	}

}
