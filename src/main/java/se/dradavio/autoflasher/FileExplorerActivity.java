/*
 * Lets the user browse the file system and pick a .zip file. Browsing starts from the directory
 * last used, or from the sdCard entry of the storage map passed in the launching intent. A private
 * adapter holds the current directory and rebuilds a sorted list each time setDirectory is called:
 * the parent entry, then visible folders, then zip files. Back presses, list clicks and the
 * storage switch menu item all navigate through that adapter. Picking a file saves the current
 * directory in shared preferences, returns the file to the caller as the "intent_key_file" extra,
 * and finishes the activity.
 */
package se.dradavio.autoflasher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import se.dradavio.sodatools.utils.ExternalStorage;

public class FileExplorerActivity extends SherlockListActivity {
	
	/**
	 * Intent extra key for the Map of storage names to root File; onCreate reads its "sdCard"
	 * entry and the switch menu also reads "externalSdCard".
	 */
	public static final String INTENT_KEY_STORAGE_PATHS = "intent_key_storage_paths";
	
	private Drawable 
		icFile, 
		icFolder, 
		icSdCard, 
		icZip, 
		icUp;
	
	private static final String PREF_KEY_LAST_DIRECTORY = "pref_key_last_directory"; 
	
	/**
	 * One decimal place, used by formatBytes; for example 2.54 is shown as "2.5".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.0");
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Compares names case-insensitively, so "B.zip" and "a.zip" sort as a.zip, B.zip.
	 */
	private static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
		
		public int compare(File lhs, File rhs) {
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	private Map<String, File> storages;
	
	private MenuItem menuItemStorage;
	
	private FileBrowserAdapter adapter;
	
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The launching intent must carry this map, as startActivity below puts it, and the next
		// line requires its sdCard entry.
		storages = (Map<String, File>) getIntent().getExtras().getSerializable(INTENT_KEY_STORAGE_PATHS);
		
		// This is the directory saved when a file was last picked, and it defaults to the sdCard
		// storage root.
		String lastPath = prefs.getString(PREF_KEY_LAST_DIRECTORY, storages.get(ExternalStorage.SD_CARD).getAbsolutePath());
		File startFile = new File(lastPath);
		
		// The saved directory may have been removed since it was stored, so fall back to the SD
		// card path from ExternalStorage.
		if (!startFile.exists())
			startFile = new File(ExternalStorage.getSdCardPath());
		
		if (!startFile.exists() || !ExternalStorage.isAvailable()) {
			Toast.makeText(FileExplorerActivity.this, R.string.sd_card_fail, Toast.LENGTH_LONG).show();
			finish();
		}
		
		// Icons are loaded once here and reused by getView for every row.
		icFile = getResources().getDrawable(R.drawable.ic_file);
		icFolder = getResources().getDrawable(R.drawable.ic_folder);
		icSdCard = getResources().getDrawable(R.drawable.ic_sdcard);
		icZip = getResources().getDrawable(R.drawable.ic_zip);
		icUp = getResources().getDrawable(R.drawable.ic_up);
		
		// The adapter constructor lists startFile at once and sets the action bar title to its
		// path.
		adapter = new FileBrowserAdapter(this, startFile, getSupportActionBar(),
				getString(R.string.up_to));
		setListAdapter(adapter);
	}
	
	@Override
	public void onBackPressed() {
		// Back walks up one directory level; only at the file-system root, which has no parent,
		// does the activity handle back normally.
		File file = adapter.getCurrentDirectory();
		if (file.getParentFile() != null) {
			adapter.setDirectory(file.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The switch-storage item is shown only when more than one storage root was passed in.
		if (storages.size() > 1) {
			menuItemStorage = menu.findItem(R.id.menu_switch_card);
			menuItemStorage.setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
			case R.id.menu_switch_card: {
				File fileToSwitch;
				Drawable icon;
				String title;
				
				// If the current path lies under the sdCard root, switch to externalSdCard,
				// otherwise switch to sdCard. The icon and title set here describe the storage the
				// next press would switch to.
				if (adapter.getCurrentDirectory().getAbsolutePath().startsWith(storages.get(ExternalStorage.SD_CARD).getAbsolutePath())) {
					fileToSwitch = storages.get(ExternalStorage.EXTERNAL_SD_CARD);
					icon = getResources().getDrawable(R.drawable.ic_action_sdcard);
					title = getString(R.string.view_internal_sd_card);
				} else {
					fileToSwitch = storages.get(ExternalStorage.SD_CARD);
					icon = getResources().getDrawable(R.drawable.ic_action_external_sdcard);
					title = getString(R.string.view_external_sd_card);
				}
				
				// When the target is absent from the map or from disk, nothing changes: menu item
				// and directory stay as they were.
				if (fileToSwitch != null && fileToSwitch.exists()) {
					menuItemStorage.setIcon(icon);
					menuItemStorage.setTitle(title);
					adapter.setDirectory(fileToSwitch);
				}
				
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = adapter.getItem(position);
		
		// Only directories and .zip files are enabled rows (see isEnabled), so a non-directory
		// click here is a zip file.
		if (file.isDirectory()) {
			adapter.setDirectory(file);
		} else {
			// Remember this directory so the next launch opens here.
			prefs.edit().putString(PREF_KEY_LAST_DIRECTORY, adapter.getCurrentDirectory().getAbsolutePath()).commit();
			Intent data = new Intent();
			data.putExtra(MainActivity.INTENT_KEY_FILE, file);
			
			// When hosted inside a parent activity, the result is set on the parent so the caller
			// receives it.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, data);
			} else {
				getParent().setResult(Activity.RESULT_OK, data);
			}
			
			finish();
		}
	}
	
	/**
	 * When not at the root, list position 0 is the parent directory. isSdCard maps list positions
	 * to folders that are storage roots. setDirectory rebuilds both wholesale.
	 */
	private class FileBrowserAdapter extends BaseAdapter {
		
		private List<File> fileList;
		
		private ActionBar actionBar;
		
		private LayoutInflater inflater;
		
		/**
		 * True when currentDirectory has no parent; it decides whether row 0 is the up entry and
		 * so shifts every other position by one.
		 */
		private boolean isRoot = false;
		
		private SparseBooleanArray isSdCard;
		
		private final String strUpTo;
		
		private File currentDirectory;
		
		public File getCurrentDirectory() {
			return currentDirectory;
		}
		
		public FileBrowserAdapter(Context c, File startFile, ActionBar actionBar, String strUpTo) {
			this.actionBar = actionBar;
			this.inflater = LayoutInflater.from(c);
			this.strUpTo = strUpTo;
			
			setDirectory(startFile);
		}
		
		/**
		 * Zip files whose names start with a dot and hidden folders are left out. listFiles
		 * returns null when dir cannot be read, and that group is then simply absent.
		 */
		public void setDirectory(File dir) {
			actionBar.setTitle(dir.getAbsolutePath());
			
			currentDirectory = dir;
			
			if (currentDirectory.getParentFile() == null) {
				isRoot = true;
			} else {
				isRoot = false;
			}
			
			List<File> fileList = null;
			List<File> folderList = null;
			
			int totalSize = 0;
			
			File[] files = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".zip") && !pathname.getName().startsWith(".");
				}
			});
			
			File[] folders = dir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory() && !pathname.isHidden();
				}
			});
			
			if (folders != null) {
				folderList = Arrays.asList(folders);
				totalSize += folders.length;
				
				Collections.sort(folderList, FILE_NAME_COMPARATOR);
				
				// Keys are list positions, so they start at 1 when the parent row holds position
				// 0. Example: not at root, with sorted folders [a, sdcard] and sdcard a storage
				// root, position 2 is marked.
				isSdCard = new SparseBooleanArray(folders.length + (isRoot ? 0 : 1));
				
				int storageSize = storages.size();
				int fileIndex = isRoot ? 0 : 1;
				int sdCardCount = 0;
				
				// mark list positions of folders that are storage roots
				for (File f : folderList) {
					if (storages.containsValue(f)) {
						isSdCard.append(fileIndex, true);
						sdCardCount++;
					}
					
					// Stops scanning once as many storage roots have been found as the map holds.
					if (sdCardCount == storageSize)
						break;
					
					fileIndex++;
				}
			}
			
			if (files != null) {
				fileList = Arrays.asList(files);
				totalSize += files.length;
				Collections.sort(fileList, FILE_NAME_COMPARATOR);
			}
			
			// Capacity covers both groups plus the optional parent entry.
			this.fileList = new ArrayList<File>(totalSize + (isRoot ? 0 : 1));
			
			if (!isRoot)
				this.fileList.add(currentDirectory.getParentFile());
			
			if (folderList != null)
				this.fileList.addAll(folderList);
			
			if (fileList != null)
				this.fileList.addAll(fileList);
			
			// Makes the ListView redraw from the rebuilt list.
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return fileList == null ? 0 : fileList.size();
		}
		
		@Override
		public boolean isEnabled(int position) {
			File f = fileList.get(position);
			
			// Only folders and zip files can be clicked; the parent row is a directory, so it
			// stays enabled.
			return f.isDirectory() || f.getName().endsWith(".zip");
		}
		
		public File getItem(int position) {
			return fileList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Recycled rows reuse the ViewHolder kept in the view tag instead of looking up child
		 * views again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_file, null);
				
				holder = new ViewHolder(
						(TextView) convertView.findViewById(R.id.txt_file_name),
						(TextView) convertView.findViewById(R.id.txt_file_meta),
						(ImageView) convertView.findViewById(R.id.img_file_icon));
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			File file = getItem(position);
			
			// Outside the root, row 0 is the up link. A parent with an empty name is the
			// file-system root and is shown as "/".
			if (position == 0 && !isRoot) {
				holder.imgIcon.setImageDrawable(icUp);
				holder.txtName.setText(strUpTo + " " + (file.getName().equals("") ? "/" : file.getName()));
				holder.txtMeta.setVisibility(View.GONE);
			} else {
				holder.txtMeta.setVisibility(View.VISIBLE);
				
				String size = formatBytes(file.length());
				String modified = DATE_FORMAT.format(file.lastModified());
				
				if (file.isDirectory()) {
					// Folders that setDirectory marked as storage roots get the SD card icon
					// instead of the folder icon.
					if (isSdCard.get(position)) {
						holder.imgIcon.setImageDrawable(icSdCard);
					} else {
						holder.imgIcon.setImageDrawable(icFolder);
					}
				} else if (file.isFile()) {
					if (file.getName().endsWith(".zip")) {
						holder.imgIcon.setImageDrawable(icZip);
					} else {
						holder.imgIcon.setImageDrawable(icFile);
					}
				}
				
				holder.txtName.setText(file.getName());
				holder.txtMeta.setText(size + ", " + modified);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches the name, meta and icon views of one list_item_file row.
	 */
	private static class ViewHolder {
		public TextView txtName;
		public TextView txtMeta;
		public ImageView imgIcon;
		
		public ViewHolder(TextView name, TextView meta, ImageView icon) {
			this.txtName = name;
			this.txtMeta = meta;
			this.imgIcon = icon;
		}
	}
	
	/**
	 * Uses decimal units, stepping by 1000, and each branch divides by its power of 1000. Example:
	 * 2500000 is not below 1000 or 1000000 but is below 10^9, so 2500000 / 10^6 = 2.5 gives "2.5
	 * MB". Below 1000 the raw count is shown, for example "999 bytes".
	 */
	private String formatBytes(long bytes) {
		long k = 1000;
		
		return bytes < k ? bytes + " bytes" : bytes >= k && bytes < k * k ? DECIMAL_FORMAT.format(((double) bytes / k)) + " KB"
				: bytes >= k * k && bytes < k * k * k ? DECIMAL_FORMAT.format(((double) bytes / (k * k))) + " MB"
						: bytes >= k * k * k && bytes < k * k * k * k ? DECIMAL_FORMAT.format(((double) bytes / (k * k * k))) + " GB"
								: DECIMAL_FORMAT.format(((double) bytes / (k * k * k * k))) + " TB";
	}
	
	/**
	 * The map is cast to Serializable, so its implementation must be serializable. The activity is
	 * started with request code 0, and the picked file comes back in the caller's
	 * onActivityResult.
	 */
	public static void startActivity(Activity activity, Map<String, File> storagePaths) {
		Intent intent = new Intent(activity, FileExplorerActivity.class);
		intent.putExtra(INTENT_KEY_STORAGE_PATHS, (Serializable) storagePaths);
		
		activity.startActivityForResult(intent, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds menu_switch_card, which onPrepareOptionsMenu may make
		// visible.
		getSupportMenuInflater().inflate(R.menu.menu_file_browser, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
}
