/*
 * Reads the app's version code and compares it with the one kept in the default preferences,
 * storing the new code on every call that finds package info. Only a rise over a remembered code
 * posts a notification. That notification is titled with the app's label and shows the version
 * name.
 */
package se.dradavio.sodatools.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Remembers the app's version and posts one notification when the app runs at a newer version than
 * the one remembered; none on the first run.
 */
public class UpdateNotificationUtil {

	private static final String PREF_KEY_VERSION = "pref_key_update_notification_version";
	private static final String CHANNEL_ID = "updates";
	private static final int NOTIFICATION_ID = 1;

	@SuppressWarnings("deprecation")
	public static void EnableUpdateNotification(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PackageInfo info;

		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without the app's own package info there is nothing to compare, so nothing is stored
			// or shown.
			return;
		}

		int remembered = prefs.getInt(PREF_KEY_VERSION, -1);
		// The current code is stored before the comparison, so each version notifies at most once,
		// and a lower code replaces a higher one.
		prefs.edit().putInt(PREF_KEY_VERSION, info.versionCode).commit();

		// Here -1 means no version has been remembered yet. For example, remembered 12 and now 13
		// notifies; remembered 13 and now 13 or 12 does not; a first run stores the code silently.
		if (remembered == -1 || info.versionCode <= remembered) {
			return;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;

		// Notification channels exist from Android 8.0 (API 26) on, and the builder that takes a
		// channel id needs that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		// The fixed id makes a later update notification replace one still shown, and auto cancel
		// removes it when tapped.
		manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(appName).setContentText(info.versionName).setAutoCancel(true).build());
	}
}
