package de.taldavel;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

/**
 * Constants for use in the Google Activity Recognition API.
 */
public final class Constants {

	/**
	 * Prevents instantiation.
	 */
	private Constants() {
	}

	/**
	 * Prefix shared by every extra, action and preferences key below, so changing it changes all
	 * of them.
	 */
	public static final String PACKAGE_NAME = "de.taldavel";

	/**
	 * The desired time between activity detections.
	 */
	public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 10 * 1000;

	/**
	 * List of DetectedActivity types that are monitored.
	 */
	protected static final int[] MONITORED_ACTIVITIES = {
			DetectedActivity.STILL,
			DetectedActivity.ON_FOOT,
			DetectedActivity.WALKING,
			DetectedActivity.RUNNING,
			DetectedActivity.ON_BICYCLE,
			DetectedActivity.IN_VEHICLE,
			DetectedActivity.TILTING,
			DetectedActivity.UNKNOWN
	};

	/**
	 * The key in the Intent extras that contains the most probable activity.
	 */
	public static final String ACTIVITY_EXTRA = PACKAGE_NAME + ".ACTIVITY_EXTRA";

	/**
	 * The key in the Intent extras that contains the different types.
	 */
	public static final String DETECTED_ACTIVITIES = PACKAGE_NAME + ".DETECTED_ACTIVITIES";

	/**
	 * The type of broadcast action that can be handled by callers.
	 */
	public static final String BROADCAST_ACTION = PACKAGE_NAME + ".BROADCAST_ACTION";

	/**
	 * The shared preferences file name.
	 */
	public static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".SHARED_PREFERENCES";

	/**
	 * The key in the shared preferences that stores whether activity updates were requested.
	 */
	public static final String ACTIVITY_UPDATES_REQUESTED_KEY = PACKAGE_NAME +
			".ACTIVITY_UPDATES_REQUESTED";


	/**
	 * Returns a string resource reference corresponding to a detected activity type.
	 *
	 * @param context The Context in which the method is called
	 * @param detectedActivityType The id of the desired activity
	 * @return The String which characterizes detectedActivityType
	 */
	public static String getActivityString(Context context, int detectedActivityType) {
		context.getResources();
		// Returns the literal resource reference text, not the resolved string, so the call above
		// reads nothing.
		switch(detectedActivityType) {
			case DetectedActivity.ON_BICYCLE:
				return "@string/on_bicycle";
			case DetectedActivity.ON_FOOT:
				return "@string/on_foot";
			case DetectedActivity.IN_VEHICLE:
				return "@string/in_vehicle";
			case DetectedActivity.RUNNING:
				return "@string/running";
			case DetectedActivity.WALKING:
				return "@string/walking";
			case DetectedActivity.STILL:
				return "@string/still";
			case DetectedActivity.TILTING:
				return "@string/tilting";
			case DetectedActivity.UNKNOWN:
				return "@string/unknown";
			default:
				// Unlisted types get the type number appended, e.g. type 42 gives
				// "@string/unknown42", which keeps unexpected codes visible in the log.
				return "@string/unknown" + detectedActivityType;
		}
	}
}
