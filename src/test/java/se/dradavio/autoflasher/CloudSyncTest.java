/*
 * Starts a local KeyValueStore before each test, points the app's sync URL preference at it and
 * stops it afterwards. The tests drive the cloud dialog through sync, which finds fields by child
 * position: 0 is the status text, 1 the user id, 2 the password, and 3 a row holding Restore at 0
 * and Backup at 1. result waits until a toast exists or the front dialog is no longer a
 * ProgressDialog, then returns the toast text or the dialog message. The tests cover a backup and
 * restore round trip plus each failure outcome.
 */
package se.dradavio.autoflasher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import keyvalue.KeyValueStore;
import se.dradavio.autoflasher.model.FlashRule;
import se.dradavio.sodatools.utils.ObjectSerializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CloudSyncTest extends AppTest {

	private KeyValueStore store;

	@Before
	public void startStore() throws Exception {
		// Port 0 is passed, and the actual port is read back with getPort.
		store = new KeyValueStore(0);
		// The %s is left in the URL for the app to fill.
		useUrl("http://127.0.0.1:" + store.getPort() + "/%s");
	}

	@After
	public void stopStore() {
		store.stop();
	}

	private void useUrl(String url) {
		prefs.edit().putString(MainActivity.PREF_KEY_SYNC_URL, url).commit();
	}

	/** Opens the cloud dialog, types the credentials given and presses Backup or Restore. */
	private static LinearLayout sync(MainActivity activity, String userId, String password, boolean backup) {
		shadowOf(activity).clickMenuItem(R.id.menu_cloud);
		LinearLayout layout = (LinearLayout) shadowOf(dialog()).getView();
		// A null user id leaves the fields as the dialog filled them, which the restore checks
		// below depend on.
		if (userId != null) {
			((EditText) layout.getChildAt(1)).setText(userId);
			((EditText) layout.getChildAt(2)).setText(password);
		}
		((LinearLayout) layout.getChildAt(3)).getChildAt(backup ? 1 : 0).performClick();
		return layout;
	}

	private static String result() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The toast check covers outcomes reported by toast, and the dialog check covers
				// those shown in a dialog.
				return ShadowToast.getTextOfLatestToast() != null || !(dialog() instanceof ProgressDialog);
			}
		});
		AlertDialog dialog = dialog();
		// A toast, once shown, stays the latest for the rest of the test, which is why the error
		// test resets ShadowToast before each new outcome.
		return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : message(dialog);
	}

	private static String text(LinearLayout layout, int child) {
		return ((TextView) layout.getChildAt(child)).getText().toString();
	}

	@Test
	public void backupAndRestoreTheRules() throws Exception {
		File rom = file(sd, "roms/rom.zip", 1000L);
		prefs.edit().putString("pref_key_flash_rules", ObjectSerializer.serialize(new ArrayList<FlashRule>(Arrays.asList(
				new FlashRule(rom, "rom", FlashRule.NameRule.BEGINS_WITH),
				new FlashRule(rom, ".zip", FlashRule.NameRule.ENDS_WITH))))).commit();
		MainActivity activity = start().get();

		// The password contains + and /, which must come back unchanged.
		LinearLayout layout = sync(activity, "user", "secret+/", true);
		assertEquals(activity.getString(R.string.sync_completed), result());
		// After a backup, the status line no longer ends with the text for never.
		assertFalse(text(layout, 0).endsWith(activity.getString(R.string.never)));

		prefs.edit().remove("pref_key_flash_rules").commit();
		activity = start().get();
		ListView list = (ListView) activity.findViewById(R.id.lst_main);
		// With the rules removed and the activity restarted, the list is empty, so the count of 2
		// below can only come from the restore.
		assertEquals(0, list.getAdapter().getCount());
		layout = sync(activity, null, null, false);
		// The credentials come back, decrypted
		assertEquals("user", text(layout, 1));
		assertEquals("secret+/", text(layout, 2));
		assertEquals(activity.getString(R.string.sync_completed), result());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(".zip", ((FlashRule) list.getAdapter().getItem(1)).getMatchPhrase());

		// A backup holding anything but rules restores none
		prefs.edit().putString("pref_key_flash_rules", ObjectSerializer.serialize(new ArrayList<Object>(Arrays.asList(new Date())))).commit();
		sync(activity, null, null, true);
		result();
		sync(activity, null, null, false);
		result();
		// The list showed two rules before this restore, so 0 shows that the restore replaced them
		// with none.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void syncErrorsAreShown() throws Exception {
		MainActivity activity = start().get();

		LinearLayout layout = sync(activity, "abc", "", true);
		// For this input, both fields get the validation error and no request starts.
		assertEquals(activity.getString(R.string.field_validation, activity.getString(R.string.user_id)),
				((EditText) layout.getChildAt(1)).getError().toString());
		assertEquals(activity.getString(R.string.field_validation, activity.getString(R.string.password)),
				((EditText) layout.getChildAt(2)).getError().toString());
		// Nothing was sent: no progress dialog came up
		assertEquals(layout, shadowOf(dialog()).getView());

		sync(activity, "other", "credentials", false);
		// No backup exists under these credentials, so a restore reports no_backup_found.
		assertEquals(activity.getString(R.string.no_backup_found), result());

		ShadowToast.reset();
		// A host in the .invalid domain cannot resolve, which gives the no-connection outcome.
		useUrl("http://nohost.invalid/%s");
		sync(activity, "other", "credentials", true);
		assertEquals(activity.getString(R.string.sync_no_connection), result());

		ShadowToast.reset();
		store.stop();
		useUrl("http://127.0.0.1:" + store.getPort() + "/%s");
		sync(activity, "other", "credentials", true);
		// The same address with the store stopped expects sync_failed rather than the
		// no-connection message of the unresolvable host.
		assertEquals(activity.getString(R.string.sync_failed), result());
	}
}
