package de.zalrotro.sehrmobil.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.zalrotro.sehrmobil.R;

/**
 * 
 * Super class for all Sehrmobil screens.
 * 
 * Provides the loading splash screen and access to the stored login data.
 * 
 */
public class SMobilFragment extends Fragment {

	public Dialog mSplashDialog;
	private ImageView image;
	private ProgressBar pBar;
	private ProgressBar ldgSpinner;

	/** The default SharedPreferences of the app. */
	protected SharedPreferences settings;

	/**
	 * Rebuilds the settings and the splash dialog on every start. The fields stay null until the
	 * first onStart, so the splash methods below must not be called before it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mSplashDialog = new Dialog(getActivity(), R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.loadingscreen);
		this.image = (ImageView) mSplashDialog.findViewById(R.id.imagePoi);
		this.pBar = (ProgressBar) mSplashDialog.findViewById(R.id.progressLoading);
		this.ldgSpinner = (ProgressBar) mSplashDialog.findViewById(R.id.ldgSpinner);
		// The user cannot close the splash with back; only loadComplete or onPause dismiss it.
		mSplashDialog.setCancelable(false);
	}

	/**
	 * Updates the progress bar of the loading screen.
	 * 
	 * @param progress The new progress.
	 * @param view The WebView that initiated the callback.
	 * 
	 */
	public void processUpdate(int progress, WebView view) {
		this.pBar.setProgress(progress);
	}

	/**
	 * Always returns null here, so callers of the base class must handle a null Handler.
	 */
	public Handler getUIHandler() {
		return null;
	}

	/**
	 * Method to be called when current webview url is fully loaded. Dismissing the loading
	 * splash screen.
	 * 
	 */
	public void loadComplete() {
		mSplashDialog.dismiss();
	}

	/**
	 * Hook-method for defining the back behavior on back button pressed.
	 * 
	 */
	public boolean onBackDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Show a splash screen for the time needed to load an website. The image to show is passed
	 * to the function by an image id.
	 * 
	 * @param imageResourceID The resource id of the image to display during loading.
	 */
	public void showLoadingScreen(int imageResourceID) {
		// The spinner is shown only with the generic loading drawable; any other image hides it.
		if (imageResourceID != R.drawable.loading) {
			this.ldgSpinner.setVisibility(ProgressBar.GONE);
		} else {
			this.ldgSpinner.setVisibility(ProgressBar.VISIBLE);
		}
		this.image.setImageResource(imageResourceID);
		mSplashDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the dialog while the activity is paused; the next onStart creates a fresh one.
		if (mSplashDialog.isShowing()) {
			mSplashDialog.dismiss();
		}
	}

	public void showDatePicker(String selector) {}

	public void showTimePicker(String selector) {}

	public boolean isReverse() {
		return false;
	}

	public void setReverse(boolean reverse) {}

	/**
	 * Saves the login data of the user into shared preferences. Readable from the whole app.
	 * 
	 * @param username Name of the user.
	 * @param password The users password.
	 * @return boolean If the saving has been done successfully, true, else false.
	 */
	public boolean saveLoginData(String username, String password) {
		// commit() writes at once and reports success, which becomes the return value. The keys
		// must match those read in getLoginData.
		return settings.edit().putString("sm_username", username).putString("sm_pw", password).commit();
	}

	/**
	 * Returns the user name and password for the current user as a String array of length 2.
	 * 
	 * @return String[] user and password information.
	 */
	public String[] getLoginData() {
		// Index 0 holds the user name and index 1 the password; each is null if nothing was saved.
		String[] loginInfos = new String[2];
		loginInfos[0] = this.settings.getString("sm_username", null);
		loginInfos[1] = this.settings.getString("sm_pw", null);
		return loginInfos;
	}
}
