/*
 * Before each test, sets the disclaimer preference to false, marks external storage mounted and
 * creates its directory, and empties the root shell's recorded command list. After each test, root
 * access is set back to given. The helpers start MainActivity and create files with chosen
 * modification times. They also click list rows and dialog buttons, and poll a condition while
 * running posted main-thread work. Each helper that acts idles the main looper afterwards, so
 * dialogs and list changes posted by the app exist before the test inspects them.
 */
package se.dradavio.autoflasher;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.stericson.RootTools.RootTools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the app's tests: root given, disclaimer read, storage mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SharedPreferences prefs;
	protected File sd;

	@Before
	public void setUpApp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("pref_key_disclaimer", false).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		// The shell object and its commands list outlive a single test, so the list is cleared
		// here. FlashTest reads this same list.
		RootTools.getShell(true).commands.clear();
	}

	@After
	public void resetRoot() {
		// Tests may deny root, and resetting it after each test keeps the next test from
		// inheriting that.
		RootTools.accessGiven = true;
	}

	protected ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling runs the work posted during setup, so views and dialogs exist before the test
		// looks at them.
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/**
	 * The modified time is in milliseconds since the epoch. An existing file is kept, and it only
	 * gets the new time.
	 */
	protected static File file(File dir, String name, long modified) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.setLastModified(modified);
		return file;
	}

	/**
	 * The comparison uses equals with the file as receiver, so any File row with the same path
	 * matches, including a subclass. When no row matches, nothing is clicked and no error is
	 * raised.
	 */
	protected static void clickRow(ListView list, File file) {
		for (int i = 0; i < list.getCount(); i++) {
			if (file.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
	}

	protected static AlertDialog dialog() {
		shadowOf(getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition gets about 10 seconds. Each failed check asserts that time remains, sleeps
		// 20 ms and idles the looper, so background threads posting results to the main thread get
		// processed between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}
}
