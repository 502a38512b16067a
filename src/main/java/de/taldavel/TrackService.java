/*
 * Background job that runs at most once an hour, and only when a user name is stored. It runs
 * track detection and posts a notification saying whether new trips were found. It then logs in to
 * the backend and syncs tracks for that user name. The time of the last run is kept under
 * lastTimeTracks in default shared preferences.
 */
package de.taldavel;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.eldavik.android.BaasHandler;
import com.eldavik.android.BaasResult;
import com.eldavik.android.BaasUser;

import de.ms.location.Utilities;
import de.zalrotro.sehrmobil.ui.innolab.EditorActivity;

import java.util.Date;

public class TrackService extends IntentService {

    public TrackService() {
        super("TrackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext());
        SharedPreferences.Editor edit = prefs.edit();

        long now = new Date().getTime();

        // Run track detection and synchronisation at most once an hour
        if ((now - prefs.getLong("lastTimeTracks", 0)) > 60 * 60 * 1000) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String email = settings.getString("sm_username", "");
            email = email.replace(" ", "").toLowerCase();
            // A final copy is needed so the anonymous login handler below can read it.
            final String syncEmail = email;
            if (!email.equals("")) {
                // A true result selects the new-trips text and false the no-new-trips text. Both
                // notifications open EditorActivity when tapped and dismiss themselves.
                if (TrackManager.addTracksToDB(4)) {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(Utilities.getContext())
                                    .setSmallIcon(de.zalrotro.sehrmobil.R.drawable.ic_launcher)
                                    .setContentTitle("Neue Fahrten erkannt.")
                                    .setContentText("Klicken Sie hier, um Ihre Fahrten zu bearbeiten.")
                                    .setAutoCancel(true);
                    Intent resultIntent = new Intent(Utilities.getContext(), EditorActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes both branches share one
                    // pending intent, whose extras are updated rather than duplicated.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(Utilities.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    // Both branches post with id 1, so each notification replaces the previous one
                    // instead of stacking.
                    int mNotificationId = 1;
                    NotificationManager mNotifyMgr =
                            (NotificationManager) Utilities.getContext().getSystemService(Utilities.getContext().NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                } else {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(Utilities.getContext())
                                    .setSmallIcon(de.zalrotro.sehrmobil.R.drawable.ic_launcher)
                                    .setContentTitle("Leider wurden keine neuen Fahrten erkannt.")
                                    .setContentText("Klicken Sie hier, um alte Fahrten anzuschauen.")
                                    .setAutoCancel(true);
                    Intent resultIntent = new Intent(Utilities.getContext(), EditorActivity.class);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(Utilities.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    int mNotificationId = 1;
                    NotificationManager mNotifyMgr =
                            (NotificationManager) Utilities.getContext().getSystemService(Utilities.getContext().NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                }

                BaasUser user = BaasUser.withUserName("demo-app-user")
                        .setPassword("YOUR_PASSWORD");
                // Login completes asynchronously. Syncing happens only in the success callback,
                // and a failed login just skips the sync.
                user.login(new BaasHandler<BaasUser>() {
                    @Override
                    public void handle(BaasResult<BaasUser> res) {
                        if (res.isSuccess()) {
                            BaasUser user = res.value();
                            // User logged in
                            Log.d("LOG", "The user is currently logged in: " + user);
                            TrackManager.syncTracks(syncEmail);
                        }
                    }
                });

                // The timestamp is saved as soon as login has been started, without waiting for
                // the sync. It is saved only inside the non-empty user name branch, so with no
                // user name the hourly check repeats on every intent.
                edit.putLong("lastTimeTracks", now).commit();
            }
        }
    }
}
