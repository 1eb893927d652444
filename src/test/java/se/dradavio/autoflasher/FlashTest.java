/*
 * Each test stores flash rules in the preferences, starts MainActivity and opens the flash dialog.
 * The first group of that dialog holds the newest matching files and the second holds the flash
 * options. The positive button starts flashing, and the tests wait until the reboot command
 * appears in the shell's recorded commands. They then compare the recorded commands, which files
 * were removed, and the ticks and open groups kept between dialogs. A last test drives
 * TimeoutThread directly.
 */
package se.dradavio.autoflasher;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import se.dradavio.autoflasher.model.FlashRule;
import se.dradavio.autoflasher.utils.ExpendableCheckBoxAdapter;
import se.dradavio.autoflasher.utils.TimeoutThread;
import se.dradavio.sodatools.utils.ObjectSerializer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashTest extends AppTest {

	/**
	 * This is the same list that AppTest clears before each test. Clearing keeps the list object,
	 * so this field stays valid.
	 */
	private final List<String> shell = RootTools.getShell(true).commands;

	private MainActivity startWithRules(FlashRule... rules) throws Exception {
		prefs.edit().putString("pref_key_flash_rules",
				ObjectSerializer.serialize(new ArrayList<FlashRule>(Arrays.asList(rules)))).commit();
		return start().get();
	}

	private static ExpendableCheckBoxAdapter<Object> openFlashDialog(MainActivity activity) {
		activity.findViewById(R.id.btn_flash).performClick();
		ExpandableListView view = (ExpandableListView) shadowOf(dialog()).getView();
		return (ExpendableCheckBoxAdapter<Object>) view.getExpandableListAdapter();
	}

	private void flash() throws Exception {
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The reboot command is the last one expected, so every earlier command has been
				// recorded by then.
				return shell.contains("reboot recovery");
			}
		});
	}

	@Test
	public void twrpFlashesTheNewestMatchesAndRemovesTheOlder() throws Exception {
		// The .version marker file switches the app to writing openrecoveryscript. Without it, the
		// extendedcommand path in the next test is used.
		file(sd, "TWRP/.version", 0);
		File oldRom = file(sd, "roms/lineage-1.zip", 1000000L);
		File rom = file(sd, "roms/lineage-2.zip", 3000000L);
		File other = file(sd, "roms/other.zip", 4000000L);
		File oldGapps = file(sd, "gapps/gapps-a.zip", 2000000L);
		// lineage-2 is the newest lineage- file, and gapps-b is the newest gapps file. other.zip
		// is newer than both roms but matches no rule.
		File gapps = file(sd, "gapps/gapps-b.zip", 5000000L);
		prefs.edit().putBoolean("pref_key_remove_old_files", true).putBoolean("pref_key_backup", true)
				.putBoolean("pref_key_wipe_cache", true).commit();
		startWithRules(new FlashRule(rom, "lineage-", FlashRule.NameRule.BEGINS_WITH),
				new FlashRule(gapps, "gapps", FlashRule.NameRule.BEGINS_WITH));
		// The activity is created once more, as on a rotation
		MainActivity activity = start().get();

		ExpendableCheckBoxAdapter<Object> adapter = openFlashDialog(activity);
		// Group 0 lists the picked files in rule order, and group 1 lists the options.
		assertEquals(Arrays.asList(rom, gapps), adapter.getGroup(0));
		assertEquals("[Wipe cache, Wipe data, Remove old files, Backup]", adapter.getGroup(1).toString());
		flash();

		// The commands written are a folder creation, a script and a reboot. The script lists the
		// backup line, then the installs in rule order, then wipe cache and wipe dalvik, which
		// both come from the wipe cache option.
		assertEquals(Arrays.asList("mkdir -p /cache/recovery/",
				"echo 'backup SDBOM autoflasherbackup\ninstall " + rom.getAbsolutePath() + "\ninstall "
						+ gapps.getAbsolutePath() + "\nwipe cache\nwipe dalvik' >/cache/recovery/openrecoveryscript",
				"reboot recovery"), shell);
		assertFalse(oldRom.exists());
		assertFalse(oldGapps.exists());
		// Removing old files deletes only older files that match a rule, so other.zip stays.
		assertTrue(rom.exists() && gapps.exists() && other.exists());
	}

	@Test
	public void withoutTwrpTheExtendedCommandIsWritten() throws Exception {
		// The apostrophe in the name tests shell quoting: inside the single-quoted echo, each '
		// must become '\''.
		File rom = file(sd, "roms/it's.zip", 1000L);
		File old = file(sd, "roms/old.zip", 500L);
		MainActivity activity = startWithRules(new FlashRule(rom, ".zip", FlashRule.NameRule.ENDS_WITH));

		openFlashDialog(activity);
		flash();

		assertEquals("echo 'install_zip(\"" + rom.getAbsolutePath().replace("'", "'\\''")
				+ "\");\n' >/cache/recovery/extendedcommand", shell.get(1));
		// old.zip also matches .zip but is older, and with remove old files off it stays.
		assertTrue(old.exists());
	}

	@Test
	public void thirteenRulesFlashAllThirteenFiles() throws Exception {
		FlashRule[] rules = new FlashRule[13];
		for (int i = 0; i < rules.length; i++) {
			// Each rule matches exactly one file of its own.
			rules[i] = new FlashRule(file(sd, "roms/rom" + i + ".zip", 1000L), "rom" + i + ".zip", FlashRule.NameRule.IS_EXCATLY);
		}
		openFlashDialog(startWithRules(rules));
		flash();

		// Splitting on install_zip gives one more piece than there are occurrences, so 14 pieces
		// means 13 installs.
		assertEquals(14, shell.get(1).split("install_zip").length);
	}

	@Test
	public void ticksAndOpenGroupsAreRemembered() throws Exception {
		File rom = file(sd, "roms/rom.zip", 1000L);
		MainActivity activity = startWithRules(new FlashRule(rom, "rom.zip", FlashRule.NameRule.IS_EXCATLY));

		openFlashDialog(activity);
		ExpandableListView view = (ExpandableListView) shadowOf(dialog()).getView();
		// Position 2 is the header of group 1, because group 0 is open and shows its header and
		// one file. Opening group 1 puts its options at positions 3 to 6, so child 4 is Wipe data.
		view.performItemClick(view.getChildAt(2), 2, 1);
		shadowOf(getMainLooper()).idle();
		assertTrue(view.isGroupExpanded(1));
		((CheckBox) view.getChildAt(4)).performClick();
		dialog().dismiss();

		ExpendableCheckBoxAdapter<Object> adapter = openFlashDialog(activity);
		view = (ExpandableListView) shadowOf(dialog()).getView();
		assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(1));
		// Only Wipe data was ticked, and both the tick and the open groups survive reopening the
		// dialog.
		assertEquals("[false, true, false, false]", adapter.getGroupItemsAndValue(1).values().toString());
	}

	@Test
	public void flashNeedsMatchingFilesAndRoot() throws Exception {
		File rom = file(sd, "roms/rom.zip", 1000L);
		MainActivity activity = startWithRules(new FlashRule(rom, "nothing", FlashRule.NameRule.BEGINS_WITH),
				new FlashRule(rom, "ROM", FlashRule.NameRule.BEGINS_WITH));
		activity.findViewById(R.id.btn_flash).performClick();
		assertEquals(activity.getString(R.string.no_files), message(dialog()));

		activity = startWithRules(new FlashRule(rom, "rom", FlashRule.NameRule.BEGINS_WITH));
		openFlashDialog(activity);
		RootTools.accessGiven = false;
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.no_root_permissions), ShadowToast.getTextOfLatestToast());
		// With root denied, a toast appears and no command is recorded.
		assertTrue(shell.isEmpty());
	}

	@Test
	public void aRunnablePastItsTimeoutIsInterrupted() throws Exception {
		final List<Object> events = new ArrayList<Object>();
		TimeoutThread thread = new TimeoutThread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					events.add("interrupted");
				}
			}
		}, 50);
		thread.setTimeoutListener(new TimeoutThread.TimeoutListener() {
			public void onTimeout(long timeout) {
				events.add(timeout);
			}
		});
		thread.start();
		thread.join(5000);
		// TimeoutThread does not wait for the interrupted worker to finish, so this pause gives
		// the worker's catch block time to record the interruption.
		Thread.sleep(100);
		// The listener receives the long 50, which is boxed as 50L in the list.
		assertTrue(events.contains(50L) && events.contains("interrupted"));
	}
}
