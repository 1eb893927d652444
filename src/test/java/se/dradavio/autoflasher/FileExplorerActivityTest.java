/*
 * Opens FileExplorerActivity with a map of two storage roots passed as an intent extra. It checks
 * which entries are listed, in what order and with which icons. It also checks switching between
 * the roots from the menu, going up with back, and returning a picked zip as the result. Reopening
 * with the same map shows that the folder of the last pick is remembered.
 */
package se.dradavio.autoflasher;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileExplorerActivityTest extends AppTest {

	private FileExplorerActivity open(HashMap<String, File> storages) {
		// A HashMap is Serializable, so the storage map travels as an intent extra.
		Intent intent = new Intent().putExtra(FileExplorerActivity.INTENT_KEY_STORAGE_PATHS, storages);
		FileExplorerActivity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((File) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static int icon(ListView list, int position) {
		// Renders a row outside the list and reads which drawable resource its icon was created
		// from.
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.img_file_icon);
		Drawable drawable = image.getDrawable();
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void browsesSortedFoldersAndZipsAndRemembersTheFolder() throws Exception {
		// The usb folder sits next to the SD card, so going up lists both roots.
		File other = new File(sd.getParentFile(), "usb");
		other.mkdirs();
		file(sd, "b.zip", 0);
		file(sd, "A.zip", 0);
		// A hidden zip, a non-zip file and a zip inside a hidden folder are all created, and none
		// appears in the rows below.
		file(sd, ".hidden.zip", 0);
		file(sd, "notes.txt", 0);
		file(sd, ".secret/x.zip", 0);
		File zip = file(sd, "Roms/rom.zip", 0);
		new File(sd, "apps").mkdirs();
		HashMap<String, File> storages = new HashMap<String, File>();
		storages.put("sdCard", sd);
		storages.put("externalSdCard", other);

		FileExplorerActivity activity = open(storages);
		ListView list = activity.getListView();
		assertEquals(sd.getParentFile(), list.getItemAtPosition(0));
		// Row 0 is the parent folder. Folders come before zips, and names sort without regard to
		// case, so apps precedes Roms and A.zip precedes b.zip.
		assertEquals("[" + sd.getParentFile().getName() + ", apps, Roms, A.zip, b.zip]", rows(list).toString());
		assertEquals(R.drawable.ic_up, icon(list, 0));
		assertEquals(R.drawable.ic_folder, icon(list, 1));
		assertEquals(R.drawable.ic_zip, icon(list, 3));

		// The switch-card item swaps storages
		shadowOf(activity).clickMenuItem(R.id.menu_switch_card);
		// The action bar title is the absolute path of the folder shown.
		assertEquals(other.getAbsolutePath(), activity.getSupportActionBar().getTitle());
		shadowOf(activity).clickMenuItem(R.id.menu_switch_card);
		assertEquals(sd.getAbsolutePath(), activity.getSupportActionBar().getTitle());

		// Back goes up, where both storage roots show the SD card icon
		activity.onBackPressed();
		// The index must be above 0, because row 0 is the up row.
		assertTrue(rows(list).indexOf(sd.getName()) > 0);
		assertEquals(R.drawable.ic_sdcard, icon(list, rows(list).indexOf(sd.getName())));
		assertEquals(R.drawable.ic_sdcard, icon(list, rows(list).indexOf("usb")));
		clickRow(list, sd);


		// A folder opens; a zip returns it and the folder is remembered
		clickRow(list, zip.getParentFile());
		clickRow(list, zip);
		assertEquals(zip, shadowOf(activity).getResultIntent().getSerializableExtra(MainActivity.INTENT_KEY_FILE));
		assertTrue(activity.isFinishing());
		// The reopened list starts in Roms: its up row is the SD card folder, followed by rom.zip.
		assertEquals("[" + sd.getName() + ", rom.zip]", rows(open(storages).getListView()).toString());
	}
}
