/*
 * Tokenizes recognised speech input in the background behind a non-cancelable progress dialog,
 * then hands the combined ParseResult to the parent if it is a SpeechFragment. The constructor
 * initialises the word lists. Each input string becomes an instance in the shared static
 * Tokenizer.tokens, and each token writes into the same ParseResult.
 */
package de.zalrotro.places;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.SpeechFragment;
import de.zalrotro.speech.Tokenizer;

public class ParseInputTask extends AsyncTask<String[], String, ParseResult> {
	private ProgressDialog dialog;
	private String[] input;
	private Fragment parent;
	
	public ParseInputTask(Fragment context, String[] input) {
		this.input=input;
		this.parent=context;
		// initialize lists from strings.xml in res folder
		Tokenizer.initializeWordLists(context.getString(R.string.stopwordurl),
				context.getString(R.string.geonameurl));
	}
	
	@Override
	protected ParseResult doInBackground(String[]... params) {
		this.publishProgress(parent.getString(R.string.sortSpeechString));
		// Uses the input given to the constructor, not the execute arguments. The static token
		// list is cleared afterwards so the next run starts empty.
		for (String x: input) {
			Tokenizer.addInstance(x);
		}
		ParseResult presult = new ParseResult();
		for (Tokenizer tok : Tokenizer.tokens) {
			this.publishProgress(tok.getData());
			tok.getDataFromStringArray(presult);
		}
		Tokenizer.tokens.clear();
		return presult;

	}

	
	@Override
	protected void onPreExecute() {
	   this.dialog = new ProgressDialog(this.parent.getActivity());
	   // Shows the first input string, so input must hold at least one element.
	   this.dialog.setMessage(this.input[0]);
	   this.dialog.setCancelable(false);
	   this.dialog.show();
	 }

	/**
	 * Intermediate updates to OnProgressUpdate.
	 */
	 @Override
	 protected void onProgressUpdate(String... values){
	  // Progress messages are passed only to the superclass, so the dialog text stays as set in
	  // onPreExecute.
	  super.onProgressUpdate(values);
	 }

	/*
	 Finished parsing --> hand the ParseResult to the speech fragment.
	 */
	@Override
	protected void onPostExecute(ParseResult result) {
		dialog.dismiss();
		if (this.parent instanceof SpeechFragment) {
			((SpeechFragment)this.parent).onDataParsed(result);
		}
	}

}
