package se.dradavio.autoflasher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android hosts the app, here Robolectric. Launches the manifest's launcher activity with
 * the root shell stand-in, writes target/start.png of its window and prints the texts on screen.
 * Run: mvn -q test -Dtest=Start [-DsyncUrl=http://127.0.0.1:8080/%s]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String syncUrl = System.getProperty("syncUrl");

		if (syncUrl != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(MainActivity.PREF_KEY_SYNC_URL, syncUrl).commit();
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(getMainLooper()).idle();
		Screenshot.save(activity, "start");

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}
}
