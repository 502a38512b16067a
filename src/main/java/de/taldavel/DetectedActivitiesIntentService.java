package de.taldavel;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.ms.location.Utilities;
import de.ms.location.locationtools.PTNMELocationManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Service that receives Activity Recognition updates. It receives updates
 * in the background, even if the main Activity is not visible.
 */
public class DetectedActivitiesIntentService extends IntentService {

	/**
	 * Also names the worker thread through the constructor.
	 */
	protected static final String TAG = "DetectedActivitiesIS";
	private String lastActivity = "";
	private String myAct = "";

	/**
	 * This constructor is required, and calls the super IntentService(String)
	 * constructor with the name for a worker thread.
	 */
	public DetectedActivitiesIntentService() {
		// Use the TAG to name the worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when a new activity detection update is available.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("IntentService", "Recieved Activity at Intent Service");
		// extractResult gives null when the intent carries no recognition result, and the loop
		// below would then throw.
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

		Intent localIntent = new Intent("de.taldavel.ACTIVITY_RECEIVED");

		// Get the list of the probable activities associated with the current state of the
		// device. Each activity is associated with a confidence level, which is an int between
		// 0 and 100.
		ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

		// Log each activity.
		Log.i(TAG, "activities detected");

		for (DetectedActivity da: detectedActivities) {
			Log.i(TAG, Constants.getActivityString(getApplicationContext(), da.getType()) + " " + da.getConfidence() + "%");

			// Only activities above 50 percent confidence change the GPS interval or are written
			// to history; several can pass in one result, and each one switches the mode again.
			if(da.getConfidence() > 50) {
				int type = da.getType();
				if(type == DetectedActivity.IN_VEHICLE) {
					// Switch to fast interval
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					// The flag defaults to false here and to true in the other branch, so with no
					// stored value the interval is always set once.
					boolean isFastGPSMode = settings.getBoolean("isFastGPSMode", false);
					if(!isFastGPSMode) {
						PTNMELocationManager.getService().setFastInterval();
						// The stored flag keeps repeated detections of the same kind from
						// resetting the location service interval each time.
						settings.edit().putBoolean("isFastGPSMode", true).commit();
						Log.d("DetectedActivities", "FastMode");
					}
				}else {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					boolean isFastGPSMode = settings.getBoolean("isFastGPSMode", true);
					if (isFastGPSMode) {
						settings.edit().putBoolean("isFastGPSMode", false).commit();
						PTNMELocationManager.getService().setNormalInterval();
						Log.d("DetectedActivities", "NormalMode");
					}
				}

				// Write a history Item
				// Prepare Database
				Log.d(TAG, "Write in DB");
				Utilities.isDbOpen();
				// Each qualifying activity gets its own history row stamped with the time of
				// handling, not the detection time.
				Utilities.openDBConnection().save2ActivityHistory(da, new Date().getTime());



			}
		}
	}


}
