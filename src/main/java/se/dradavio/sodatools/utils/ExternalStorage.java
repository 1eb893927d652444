/*
 * Maps SD_CARD to the primary external storage directory. It maps EXTERNAL_SD_CARD to the first
 * entry of the colon-separated SECONDARY_STORAGE variable that is an existing directory and
 * differs from the primary. When the variable is unset or empty, or no entry qualifies, the map
 * holds SD_CARD only.
 */
package se.dradavio.sodatools.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's storages: the primary external storage and, where the system names one in
 * SECONDARY_STORAGE, a second (removable) SD card.
 */
public class ExternalStorage {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdCardPath() {
		// The trailing slash lets callers append a relative name directly.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static Map<String, File> getAllStorageLocations() {
		HashMap<String, File> map = new HashMap<String, File>(4);
		File sdCard = Environment.getExternalStorageDirectory();
		map.put(SD_CARD, sdCard);

		String secondary = System.getenv("SECONDARY_STORAGE");

		if (!TextUtils.isEmpty(secondary)) {
			for (String path : secondary.split(":")) {
				File file = new File(path);

				// Entries that are not directories, and the primary storage itself, are skipped.
				// The break keeps only the first match.
				if (file.isDirectory() && !file.equals(sdCard)) {
					map.put(EXTERNAL_SD_CARD, file);
					break;
				}
			}
		}

		return map;
	}
}
