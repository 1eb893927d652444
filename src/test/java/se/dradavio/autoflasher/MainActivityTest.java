/*
 * Drives MainActivity under Robolectric with helpers inherited from AppTest, such as start,
 * dialog, click, prefs and sd. Each test acts on the screen as a user would, then checks views,
 * dialogs, preferences or the notification manager. pickZip and answerRuleDialog are called in
 * that order: the first hands a chosen zip back to the activity, and the second fills in and
 * confirms the dialog that follows. The last test builds a second activity to check that rules
 * outlast the first one.
 */
package se.dradavio.autoflasher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	@Test
	public void firstStartShowsEmptyListAndDisclaimer() {
		// Clearing every preference makes the activity see a first start; the version key is put
		// back after the clear so the update check has a known old value.
		prefs.edit().clear().putInt("pref_key_update_notification_version", 0).commit();
		MainActivity activity = start().get();

		assertFalse(activity.findViewById(R.id.btn_flash).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_list_empty).getVisibility());
		AlertDialog disclaimer = dialog();
		assertEquals(activity.getString(R.string.disclaimer_title), shadowOf(disclaimer).getTitle());
		// Accepting the disclaimer is what stores pref_key_disclaimer as false, which the next
		// assertion checks.
		click(disclaimer, DialogInterface.BUTTON_POSITIVE);

		assertFalse(prefs.getBoolean("pref_key_disclaimer", true));
		// The remembered version 0 is older than the app's: one update notification
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void withoutRootTheAlertClosesTheApp() {
		// With the static flag off, RootTools.isAccessGiven answers false, so the activity's
		// dialog is the no-root alert.
		RootTools.accessGiven = false;
		MainActivity activity = start().get();

		AlertDialog alert = dialog();
		assertEquals(activity.getString(R.string.no_root), message(alert));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Taps the add menu item, then runs the file explorer on the intent that the activity started
	 * for a result. A tap on the zip's folder opens it and a tap on the zip picks it. The
	 * explorer's result intent is then delivered with RESULT_OK, as if the explorer had returned.
	 */
	private void pickZip(MainActivity activity, File zip) {
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, browse).setup().get();
		clickRow(explorer.getListView(), zip.getParentFile());
		clickRow(explorer.getListView(), zip);
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
	}

	/**
	 * The rule dialog's view is a LinearLayout whose child 1 is the kind spinner and child 2 the
	 * phrase field. As the row texts in the test show, kinds 0, 1 and 2 give "begins with", "ends
	 * with" and "is exactly". The looper is idled after typing so that work posted by the
	 * selection and the text change runs before the positive button is clicked.
	 */
	private static void answerRuleDialog(int kind, String phrase) {
		AlertDialog dialog = dialog();
		LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
		((Spinner) layout.getChildAt(1)).setSelection(kind);
		EditText input = (EditText) layout.getChildAt(2);
		input.setText(phrase);
		shadowOf(getMainLooper()).idle();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Asks the adapter for a fresh view of the row instead of reading a laid-out child, so it
	 * works without layout. text1 holds the rule, a line break, then the folder.
	 */
	private static String row(MainActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lst_main);
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void rulesAreAddedEditedRemovedReorderedAndKept() throws Exception {
		File dir = new File(sd, "roms");
		File zip = file(dir, "lineage-20.zip", 1000L);
		MainActivity activity = start().get();

		pickZip(activity, zip);
		// Two rules on the same zip; rows keep the order in which they were added.
		answerRuleDialog(0, "lineage-");
		pickZip(activity, zip);
		answerRuleDialog(1, ".zip");
		assertTrue(activity.findViewById(R.id.btn_flash).isEnabled());
		assertEquals("Name begins with \"lineage-\"\nin " + dir.getPath(), row(activity, 0));
		assertEquals("Name ends with \".zip\"\nin " + dir.getPath(), row(activity, 1));

		// A tap edits the rule
		ListView list = (ListView) activity.findViewById(R.id.lst_main);
		shadowOf(list).performItemClick(0);
		answerRuleDialog(2, "lineage-20.zip");
		// The edit replaces the rule at position 0 rather than adding a third row.
		assertEquals("Name is exactly \"lineage-20.zip\"\nin " + dir.getPath(), row(activity, 0));

		// A drop reorders
		((DragSortListView) list).moveItem(1, 0);
		// After the move, the "is exactly" rule sits at position 1, which the long press below
		// removes.
		assertEquals("Name ends with \".zip\"\nin " + dir.getPath(), row(activity, 0));

		// A long press and Yes removes
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());

		// Kept after the activity is created anew
		MainActivity again = start().get();
		assertEquals(1, ((ListView) again.findViewById(R.id.lst_main)).getAdapter().getCount());
		assertEquals("Name ends with \".zip\"\nin " + dir.getPath(), row(again, 0));
	}
}
