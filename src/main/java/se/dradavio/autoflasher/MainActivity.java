/*
 * Keeps an ordered list of file-name rules, saves them in shared preferences, and on request
 * builds a recovery script from the newest file matching each rule, then reboots into recovery
 * through a root shell. onCreate fills the shared settings list, checks root access and loads the
 * saved rules into the adapter. Every change to the list (drag, long-press removal, tap to edit, a
 * file picked in FileExplorerActivity) ends in updateData, which saves the adapter's list again
 * and turns the flash button on or off. The cloud dialog sends or fetches that same saved rules
 * string over HTTP, under a key built from the entered user id and password.
 */
package se.dradavio.autoflasher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.dradavio.autoflasher.model.FlashFile;
import se.dradavio.autoflasher.model.FlashRule;
import se.dradavio.autoflasher.model.FlashSetting;
import se.dradavio.autoflasher.utils.Base64;
import se.dradavio.autoflasher.utils.ExpendableCheckBoxAdapter;
import se.dradavio.autoflasher.utils.SimpleCrypto;
import se.dradavio.autoflasher.utils.TextValidator;
import se.dradavio.autoflasher.utils.TimeoutThread;
import se.dradavio.sodatools.utils.ExternalStorage;
import se.dradavio.sodatools.utils.FastArrayAdapter;
import se.dradavio.sodatools.utils.ObjectSerializer;
import se.dradavio.sodatools.utils.UpdateNotificationUtil;

public class MainActivity extends SherlockActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Static list shared by every instance. onCreate clears and refills it with four FlashSetting
	 * entries. It is then used as the child list of the settings group in the flash dialog, and
	 * its order is the order of the checked values read from preferences.
	 */
	private static final List<Object> FLASH_SETTINGS = new ArrayList<Object>(100);

	/**
	 * Shared formatter used by getLastBackupText on the UI thread to render the stored backup
	 * timestamp.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Extra key that onActivityResult reads to get the File chosen in the file explorer.
	 */
	public static final String INTENT_KEY_FILE = "intent_key_file";

	private static final String PREF_KEY_DISCLAIMER = "pref_key_disclaimer";
	private static final String PREF_KEY_FLASH_RULES = "pref_key_flash_rules";
	private static final String PREF_KEY_EXPENDED_TITLES = "pref_key_expended_titles";
	private static final String PREF_KEY_USER_ID = "pref_key_user_id";
	private static final String PREF_KEY_PASSWORD = "pref_key_password";
	private static final String PREF_KEY_WIPE_CACHE = "pref_key_wipe_cache";
	private static final String PREF_KEY_WIPE_DATA = "pref_key_wipe_data";
	private static final String PREF_KEY_REMOVE_OLD_FILES = "pref_key_remove_old_files";
	private static final String PREF_KEY_BACKUP = "pref_key_backup";
	private static final String PREF_KEY_FIX_PERMISSIONS = "pref_key_fix_permissions";
	private static final String PREF_KEY_LAST_BACKUP = "pref_key_last_backup";
	/**
	 * Holds a format string with one %s, which doCloudSync fills with the derived storage key;
	 * when the key is unset, a built-in default format is used.
	 */
	public static final String PREF_KEY_SYNC_URL = "pref_key_sync_url";

	/**
	 * Accepts directories only; deleteOldBackup uses it at both levels of its walk so that plain
	 * files are never examined.
	 */
	private static final FileFilter FOLDER_FILTER = new FileFilter() {
		public boolean accept(File pathname) {
			return pathname != null && pathname.isDirectory();
		}
	};

	/**
	 * Holds the live, ordered rules; updateData serializes exactly this list into preferences.
	 */
	private FastArrayAdapter<FlashRule> adapter;
	/**
	 * Written by the spinner listener in editRule and read when that dialog's OK is pressed, so a
	 * rule gets whichever mode was selected last.
	 */
	private FlashRule.NameRule currentRule;

	private DragSortListView listView;
	private SharedPreferences prefs;
	private Map<String, File> storages;
	private Button btnFlash;
	/**
	 * Kept so that a successful sync on the worker thread can close the cloud dialog from the UI
	 * thread.
	 */
	private AlertDialog cloudDialog;
	/**
	 * Decided once in onCreate; it picks both the script file name and the command syntax written
	 * in showFlashDialog.
	 */
	private boolean twrp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Setup list of flashing settings
		FLASH_SETTINGS.clear();
		FLASH_SETTINGS.add(new FlashSetting(PREF_KEY_WIPE_CACHE, getString(R.string.wipe_cache)));
		FLASH_SETTINGS.add(new FlashSetting(PREF_KEY_WIPE_DATA, getString(R.string.wipe_data)));
		FLASH_SETTINGS.add(new FlashSetting(PREF_KEY_REMOVE_OLD_FILES, getString(R.string.remove_old_files)));
		FLASH_SETTINGS.add(new FlashSetting(PREF_KEY_BACKUP, getString(R.string.flash_backup)));

		// Init pref storage
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		twrp = hasTWRP();

		// The no-root dialog cannot be cancelled, so its only exit is OK, which finishes the
		// activity; the rest of onCreate still runs meanwhile.
		if (!RootTools.isAccessGiven()) {
			// We're not having root access, show alert
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.no_root))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create().show();
		} else {
			// The flag defaults to true, so the disclaimer appears on first launch. It is stored
			// as false only from the positive button, so dismissing the dialog any other way shows
			// it again on the next launch.
			boolean showDisclaimer = prefs.getBoolean(PREF_KEY_DISCLAIMER, true);

			if (showDisclaimer) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.disclaimer_message)
						.setTitle(getString(R.string.disclaimer_title))
						.setPositiveButton(getString(R.string.understod),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Enable update notification
										UpdateNotificationUtil.EnableUpdateNotification(MainActivity.this);
										// Save the fact that we're understod the disclaimer
										prefs.edit().putBoolean(PREF_KEY_DISCLAIMER, false).commit();
									}
								}).create().show();
			} else {
				// Enable update notification
				UpdateNotificationUtil.EnableUpdateNotification(this);
			}
		}

		// The timing log brackets only the storage lookup.
		long t = System.currentTimeMillis();

		// Get list of external storages
		storages = ExternalStorage.getAllStorageLocations();

		Log.d(TAG, "Time: " + (System.currentTimeMillis() - t));

		// Setup button to flash
		btnFlash = (Button) findViewById(R.id.btn_flash);
		adapter = new FastArrayAdapter<FlashRule>(this, loadRules(),
				R.layout.list_item_flash_rule);

		btnFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFlashDialog();
			}
		});

		listView = (DragSortListView) findViewById(R.id.lst_main);

		DragSortController dragSortController = buildController(listView);
		listView.setOnTouchListener(dragSortController);
		listView.setFloatViewManager(dragSortController);
		listView.setEmptyView(findViewById(R.id.txt_list_empty));
		listView.setAdapter(adapter);
		listView.setDropListener(onDrop);

		// The position is captured when the long press happens and used when Yes is pressed.
		// Returning true consumes the long press, so the item click does not also open the editor.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(getString(R.string.remove_confirm))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										adapter.remove(adapter.getItem(position));
										updateData();
									}
								}).setNegativeButton(getString(R.string.no), null)
						.create().show();
				return true;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passing false edits the existing FlashRule object in place; editRule does not
				// add it to the adapter again.
				editRule(adapter.getItem(position), false);
			}
		});

	}

	/**
	 * Moves a rule by removing it and inserting it at the target index, then saves the list.
	 * Example: with [A,B,C], from 0 to 2 first gives [B,C], then inserts A at 2, giving [B,C,A].
	 * When from equals to, nothing is saved.
	 */
	private DragSortListView.DropListener onDrop =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					if (from != to) {
						FlashRule item = adapter.getItem(from);
						adapter.remove(item);
						adapter.insert(item, to);
						updateData();
					}
				}
			};

	/**
	 * Dragging starts on touch-down on the handle view. Swipe removal is off, so the drop listener
	 * is the only path that changes the list from a drag, and long press is the only way to
	 * remove.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.img_drag_handle);
		controller.setRemoveEnabled(false);
		controller.setBackgroundColor(Color.TRANSPARENT);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		return controller;
	}


	/**
	 * When the key is absent, the default is a serialized empty list, so a first run deserializes
	 * to an empty list. If any of the three caught exceptions occurs, the empty list made here is
	 * returned and the flash button is left unchanged. The extra classes are passed to
	 * ObjectSerializer together with the string.
	 */
	private List<FlashRule> loadRules() {
		List<FlashRule> lst = new ArrayList<FlashRule>(10);

		try {
			lst = (ArrayList<FlashRule>) ObjectSerializer.deserialize(
					prefs.getString(PREF_KEY_FLASH_RULES, ObjectSerializer.serialize(new ArrayList<FlashRule>())),
					ArrayList.class, FlashRule.class, FlashRule.NameRule.class, Enum.class, File.class);
			btnFlash.setEnabled(!lst.isEmpty());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return lst;
	}

	/**
	 * The trailing slash lets callers append relative paths directly.
	 */
	public static String getExternalPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * Walks two directory levels under TWRP/BACKUPS and removes the first folder named
	 * autoflasherbackup, the same name the flash script gives its backup. rm runs through
	 * Runtime.exec rather than the root shell, and the method returns without waiting for the
	 * process to finish. A missing BACKUPS folder or no match does nothing.
	 */
	private void deleteOldBackup() {
		File file = new File(getExternalPath() + "TWRP/BACKUPS/");

		if (!file.exists())
			return;

		File[] list = file.listFiles(FOLDER_FILTER);

		if (list != null) {
			for (File folder : list) {
				File[] insideList = folder.listFiles(FOLDER_FILTER);
				if (insideList != null) {
					for (File backupFolder : insideList) {
						if (backupFolder.getName().equals("autoflasherbackup")) {
							// Attempt to remove the first backup folder we find
							// and no more.
							Log.i(TAG, "old removing backup folder: " + backupFolder.getAbsolutePath());
							String command = "rm -r " + backupFolder.getAbsolutePath();
							Runtime runtime = Runtime.getRuntime();

							try {
								runtime.exec(command);

								return;
							} catch (IOException e) {
								e.printStackTrace();

								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the newest matching file for each rule, shows them with the flash settings as
	 * checkable groups, and on confirm writes and runs the recovery script on a worker thread.
	 * Older matches are collected so they can be deleted when the remove-old-files setting is
	 * checked.
	 */
	private void showFlashDialog() {
		List<FlashRule> lst = adapter.getItems();
		List<FlashFile> filesToFlash = new ArrayList<FlashFile>();
		final List<File> filesToRemove = new ArrayList<File>();
		// Defaults with one entry per group: the files group expanded and the settings group
		// collapsed.
		Boolean[] tempExpendedTitles = new Boolean[]{true, false};

		// If the saved expansion state cannot be deserialized, the defaults above stay in use.
		if (prefs.contains(PREF_KEY_EXPENDED_TITLES)) {
			try {
				tempExpendedTitles = (Boolean[]) ObjectSerializer.deserialize(
						prefs.getString(PREF_KEY_EXPENDED_TITLES, ObjectSerializer.serialize(tempExpendedTitles)),
						Boolean[].class, Boolean.class);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// This is the same array object as tempExpendedTitles, so the group-click handler changes
		// both before saving.
		final Boolean[] extendedGroups = tempExpendedTitles;

		for (final FlashRule rule : lst) {
			File dir = rule.getFile().getParentFile();
			// Matches on name only, inside the rule file's parent folder, using the rule's mode; a
			// null name never matches.
			File[] arrayFileList = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean match = false;

					if (filename != null) {
						switch (rule.getNameRule()) {
							case BEGINS_WITH:
								match = filename.startsWith(rule.getMatchPhrase());
								break;
							case ENDS_WITH:
								match = filename.endsWith(rule.getMatchPhrase());
								break;
							case IS_EXCATLY:
								match = filename.equals(rule.getMatchPhrase());
								break;
						}
					}

					return match;
				}
			});

			// listFiles returns null when the folder is missing or unreadable, so such rules, like
			// rules with no match, add nothing to either list.
			if (arrayFileList != null && arrayFileList.length > 0) {
				// Sort array by last modified date
				List<File> filterdList = Arrays.asList(arrayFileList);
				// Sorts newest first by comparing rhs to lhs. Example: modification times 100,
				// 300, 200 become 300, 200, 100.
				Collections.sort(filterdList, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						Long lhsM = lhs.lastModified();
						Long rhsM = rhs.lastModified();

						return rhsM.compareTo(lhsM);
					}
				});

				// Mark all but the first file for removal
				int removeIndex = filesToRemove.size();
				filesToRemove.addAll(filterdList);
				filesToRemove.remove(removeIndex);

				filesToFlash.add(new FlashFile(filterdList.get(0)));
			}
		}

		if (filesToFlash.isEmpty()) {
			// Show warning to user about no files matching the rules
			new AlertDialog.Builder(this).setMessage(R.string.no_files)
					.setPositiveButton(getString(R.string.ok), null).create().show();
			return;
		}

		ExpandableListView view = new ExpandableListView(this);
		// Copied into a List<Object> so that both groups share one element type for the adapter
		// map.
		List<Object> flashList = new ArrayList<Object>(filesToFlash.size());

		for (FlashFile f : filesToFlash) {
			flashList.add(f);
		}

		// Built in FLASH_SETTINGS order with false as the default, so index k is the checked state
		// of setting k.
		List<Boolean> checkedList = new ArrayList<Boolean>(FLASH_SETTINGS.size());

		for (Object flashSettings : FLASH_SETTINGS) {
			checkedList.add(prefs.getBoolean(((FlashSetting) flashSettings).getPrefKey(), false));
		}

		// LinkedHashMap keeps insertion order, so files become group 0 and settings group 1. That
		// matches the hard-coded 1 passed to setCheckedItems and getGroupItemsAndValue.
		Map<String, List<Object>> adapterItems = new LinkedHashMap<String, List<Object>>(
				filesToFlash.size() + FLASH_SETTINGS.size());
		adapterItems.put(getString(R.string.files), flashList);
		adapterItems.put(getString(R.string.flash_settings), FLASH_SETTINGS);

		final ExpendableCheckBoxAdapter<Object> checkedAdapter =
				new ExpendableCheckBoxAdapter<Object>(this, view, R.layout.list_item_checked_item, R.layout.list_item_group,
						adapterItems);
		checkedAdapter.setCheckedItems(1, checkedList);
		// Only setting toggles are saved to preferences; file toggles last only as long as the
		// dialog.
		checkedAdapter.setItemCheckedChangeListener(new ExpendableCheckBoxAdapter.OnItemCheckedChangeListener<Object>() {
			@Override
			public void onCheckedChange(Object object, int groupPosition, int childPosition, CompoundButton buttonView, boolean isChecked) {
				if (object instanceof FlashSetting) {
					prefs.edit().putBoolean(((FlashSetting) object).getPrefKey(), isChecked).commit();
				}
			}
		});
		view.setAdapter(checkedAdapter);
		view.setCacheColorHint(Color.TRANSPARENT);
		// The click toggles the group, so the new state is the inverse of the current one.
		// Returning false lets the list perform the default expand or collapse.
		view.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				extendedGroups[groupPosition] = !parent.isGroupExpanded(groupPosition);
				try {
					prefs.edit().putString(PREF_KEY_EXPENDED_TITLES,
							ObjectSerializer.serialize(extendedGroups)).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}
		});

		// Restores the saved expansion, one flag per group index.
		int i = 0;
		for (boolean expand : tempExpendedTitles) {
			if (expand) {
				view.expandGroup(i);
			}
			i++;
		}

		new AlertDialog.Builder(this).setTitle(getString(R.string.flash_confirm_title))
				.setPositiveButton(getString(R.string.flash), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// Root access is checked again at confirm time, since it may have been
						// revoked since onCreate.
						if (RootTools.isAccessGiven()) {
							final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setMessage(getString(R.string.rebooting));
							progressDialog.show();

							// The worker builds the command list and runs it; a 30000 ms timeout
							// is handed to TimeoutThread, whose listener below reports it.
							final TimeoutThread thread = new TimeoutThread(new Runnable() {
								@Override
								public void run() {
									try {
										List<String> commands = new ArrayList<String>();
										boolean backup = false, wipeData = false, removeOldFiles = false, wipeDalvikCache = false;

										// Turns the checked settings in group 1 into flags by
										// matching their preference keys.
										for (Map.Entry<Object, Boolean> e : checkedAdapter.getGroupItemsAndValue(1).entrySet()) {
											Object o = e.getKey();

											if (o instanceof FlashSetting) {
												FlashSetting flashSetting = (FlashSetting) o;
												boolean checked = e.getValue();

												if (checked && flashSetting.getPrefKey().equals(PREF_KEY_BACKUP)) {
													backup = true;
												}

												if (checked && flashSetting.getPrefKey().equals(PREF_KEY_WIPE_DATA)) {
													wipeData = true;
												}

												if (checked && flashSetting.getPrefKey().equals(PREF_KEY_REMOVE_OLD_FILES)) {
													removeOldFiles = true;
												}

												if (checked && flashSetting.getPrefKey().equals(PREF_KEY_WIPE_CACHE)) {
													wipeDalvikCache = true;
												}

												if (checked && flashSetting.getPrefKey().equals(PREF_KEY_FIX_PERMISSIONS)) {
												}
											}
										}

										// Old files are deleted before the script is written, and
										// each delete result is ignored.
										if (removeOldFiles && filesToRemove.size() > 0) {
											for (File f : filesToRemove) {
												f.delete();
											}
										}

										// Creates the recovery folder so the echo redirection
										// below has a target.
										commands.add("mkdir -p /cache/recovery/");
										String extCmd = "", recovery = "";

										if (twrp) {
											recovery = "openrecoveryscript";
										} else {
											recovery = "extendedcommand";
										}

										// The previous autoflasherbackup folder is removed first
										// so the new backup can use the same name.
										if (backup) {
											deleteOldBackup();

											// Script line order is backup, wipe data, installs,
											// then cache wipes, so the backup is taken before any
											// wipe.
											extCmd += "backup SDBOM autoflasherbackup\n";
										}

										if (wipeData) {
											extCmd += "wipe data\n";
										}

										// Only checked entries that are File instances produce
										// install lines; checked settings are skipped here.
										for (Object obj : checkedAdapter.getItemsWithValue(true)) {
											if (obj instanceof File) {
												File file = (File) obj;

												if (twrp) {
													extCmd += "install " + file.getAbsolutePath() +"\n";
												} else {
													extCmd += "install_zip(\"" + file.getAbsolutePath() +"\");\n";
												}
											}
										}

										if (wipeDalvikCache) {
											if (twrp) {
												extCmd += "wipe cache\n";
												extCmd += "wipe dalvik";
											} else {
												extCmd += "delete_recursive DATA:dalvik-cache\n";
											}
										}

										// Escape single quotes so file names can't break out of the quoted shell argument
										commands.add("echo '"+extCmd.replace("'", "'\\''")+"' >/cache/recovery/"+recovery);
										// Rebooting comes after the script is written, so recovery
										// finds it on startup.
										commands.add("reboot recovery");

										int size = commands.size();
										String[] arrCom = new String[size];
										for (int i = 0; i < size; i++) {
											arrCom[i] = commands.get(i);
										}

										// The shell commands run in list order: mkdir, echo of the
										// script, reboot.
										CommandCapture command = new CommandCapture(0, arrCom);
										// Runs in a root shell, and waitForFinish blocks this
										// worker thread. On success nothing dismisses the dialogs,
										// because the device reboots.
										RootTools.getShell(true).add(command).waitForFinish();
									} catch (Exception e) {
										e.printStackTrace();
										Log.e(TAG, "Unable to reboot into recovery mode:", e);
										// Dialogs and the toast must be handled on the UI thread,
										// hence runOnUiThread from the worker.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dialog.dismiss();
												progressDialog.dismiss();
												Toast.makeText(MainActivity.this, R.string.apply_unable_to_reboot, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}, 30000L);

							// The timeout path does the same UI cleanup as the failure path but
							// shows a longer toast.
							thread.setTimeoutListener(new TimeoutThread.TimeoutListener() {
								@Override
								public void onTimeout(long timeout) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
											progressDialog.dismiss();
											Toast.makeText(MainActivity.this, R.string.operation_timeout, Toast.LENGTH_LONG).show();
										}
									});
								}
							});

							thread.start();
						} else {
							Toast.makeText(MainActivity.this, R.string.no_root_permissions, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).setView(view)
				.setInverseBackgroundForced(invertBackground()).create().show();
	}

	/**
	 * True only below API 9 (Gingerbread), where the dialog background is inverted.
	 */
	private boolean invertBackground() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Runs a backup (upload) or restore (download) of the saved rules string. Both fields must be
	 * marked valid by their validators, which require at least 4 characters. Credentials are
	 * encrypted and stored before the request, whether or not the request later succeeds.
	 */
	private void doCloudSync(final boolean backup, EditText txtUserId, EditText txtPass, final TextView txtLastBackup) {
		final String userId = txtUserId.getText().toString();
		final String password = txtPass.getText().toString();

		TextValidator.checkValidation(txtUserId, txtPass);

		// The validators store their result as a Boolean tag on each field, and sync proceeds only
		// when both tags are true.
		boolean allValid = (Boolean) txtUserId.getTag() && (Boolean) txtPass.getTag();

		if (allValid) {
			SharedPreferences.Editor edit = prefs.edit();

			try {
				// Encrypt and save values
				edit.putString(PREF_KEY_USER_ID, SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY",
						userId));
				edit.putString(PREF_KEY_PASSWORD, SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY",
						password));
				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String message = getString(backup ? R.string.backing_up_data : R.string.restoring_data);
			final ProgressDialog progressDialog = new ProgressDialog(this);

			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String credentials = userId + ":" + password;
					// The storage key is "autoflasher_" plus Base64 of "userId:password" with any
					// '=' padding removed, so the same credentials always give the same key.
					String gkey = "autoflasher_" + Base64.encodeToString(credentials.getBytes(), 0).replace("=", "").trim();

					// This is the same serialized string that updateData writes; it is uploaded
					// unchanged.
					String gvalue = prefs.getString(PREF_KEY_FLASH_RULES, "").trim();

					try {
						// The key fills the single %s in the configured format string.
						URL website = new URL(String.format(prefs.getString(PREF_KEY_SYNC_URL, "https://api.openkeyval.org/%s"), gkey));
						URLConnection connection = website.openConnection();
						// Only a backup writes a body, sent as the data form field; both
						// directions then read the response.
						if (backup) {
							connection.setDoOutput(true);
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

							OutputStream output = connection.getOutputStream();

							try {
								output.write(("data=" + gvalue).getBytes("UTF-8"));
								output.flush();
							} finally {
								if (output != null) {
									output.close();
								}
							}
						}

						// Interruption from the cancel button is checked here and once per
						// response line, and a cancelled sync returns without touching any UI.
						if (!Thread.currentThread().isInterrupted()) {
							Log.i(TAG, "----PERFORMING CLOUD SYNC---");
							Log.i(TAG, "value:\n" + gvalue);
							Log.i(TAG, "----------------------------");

							BufferedReader in = new BufferedReader(
									new InputStreamReader(
											connection.getInputStream()));

							String inputLine;
							StringBuilder response = new StringBuilder();

							try {
								while ((inputLine = in.readLine()) != null) {
									if (Thread.currentThread().isInterrupted()) {
										return;
									}

									response.append(inputLine);
								}
							} finally {
								in.close();
							}

							final String result = response.toString();

							Log.d(TAG, result);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();

									// On success, a backup records the current time, which the
									// dialog shows as the last backup.
									if (backup) {
										prefs.edit().putLong(PREF_KEY_LAST_BACKUP, new Date().getTime()).commit();
										txtLastBackup.setText(getLastBackupText());
									} else {
										// A restore stores the response body as the rules string
										// itself and reloads it. If the body does not deserialize,
										// loadRules returns an empty list and the adapter becomes
										// empty.
										updateData(result);

										List<FlashRule> lst = loadRules();
										adapter.setItems(lst);
										adapter.notifyDataSetChanged();
									}

									// The cloud dialog is closed only on success; after an error
									// it stays open so the user can retry.
									cloudDialog.dismiss();

									new AlertDialog.Builder(MainActivity.this)
											.setMessage(R.string.sync_completed)
											.setPositiveButton(getString(R.string.ok), null).create()
											.show();
								}
							});
						}
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								e.printStackTrace();

								Toast.makeText(MainActivity.this, exceptionToString(e, backup),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});

			progressDialog.setMessage(message);
			// The Cancel button and cancelling with back both interrupt the worker; the interrupt
			// takes effect only at its isInterrupted checks.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							thread.interrupt();
						}
					});

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					thread.interrupt();
				}
			});

			progressDialog.show();
			// Low priority keeps the network thread behind the UI thread.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Maps a sync failure to a user message. HttpURLConnection throws FileNotFoundException from
	 * getInputStream on a 404 or 410 status, which a restore reports as no backup found and a
	 * backup reports with a separate message. Any other exception gives the generic failure text.
	 */
	private String exceptionToString(Exception e, boolean backup) {
		String response;

		if (e instanceof UnknownHostException || e instanceof EOFException) {
			response = getString(R.string.sync_no_connection);
		} else if (e instanceof FileNotFoundException) {
			response = backup ? getString(R.string.sync_to_long) : getString(R.string.no_backup_found);
		} else {
			response = getString(R.string.sync_failed);
		}

		return response;
	}

	private void updateData() {
		updateData(null);
	}

	/**
	 * A null argument serializes the adapter's current list; a non-null string is stored as is,
	 * which is how a restore saves the downloaded data. On IOException the key is left unchanged
	 * but commit still runs. Afterward the list view is refreshed and the flash button is enabled
	 * only for a non-empty list.
	 */
	private void updateData(String gvalue) {
		List<FlashRule> lst = adapter.getItems();
		SharedPreferences.Editor editor = prefs.edit();

		// Update pref database
		try {
			// The cast relies on the adapter's item list being Serializable.
			editor.putString(PREF_KEY_FLASH_RULES, gvalue == null ? ObjectSerializer.serialize((Serializable) lst) : gvalue);
		} catch (IOException e) {
			e.printStackTrace();
		}

		editor.commit();

		adapter.notifyDataSetChanged();

		btnFlash.setEnabled(!lst.isEmpty());
	}

	/**
	 * Builds a dialog with a mode spinner and a phrase field prefilled from the rule. OK writes
	 * both back into the same FlashRule object. A new rule is added to the adapter only on OK, so
	 * cancelling discards it.
	 */
	private void editRule(final FlashRule rule, final boolean newFile) {
		int padding = dpToPx(8, this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, 0, padding, 0);

		TextView txtMessage = new TextView(this);
		txtMessage.setText(getString(R.string.name_prefix_description));
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		txtMessage.setPadding(padding, padding, padding, padding);

		final EditText input = new EditText(this);
		input.append(rule.getMatchPhrase());

		final String[] spinnerVals = new String[]{
				getString(R.string.begins_with), getString(R.string.ends_with),
				getString(R.string.is_exactly)};

		// Create the adapter and set it to the dropdown list.
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, spinnerVals);
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(spAdapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
									   int pos, long id) {
				// Maps the chosen label back to a NameRule by comparing with the same resource
				// strings used to build spinnerVals.
				String selectedVal = spinnerVals[pos];

				if (selectedVal.endsWith(getString(R.string.begins_with))) {
					currentRule = FlashRule.NameRule.BEGINS_WITH;
				} else if (selectedVal.endsWith(getString(R.string.ends_with))) {
					currentRule = FlashRule.NameRule.ENDS_WITH;
				} else {
					currentRule = FlashRule.NameRule.IS_EXCATLY;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		int selection = 0;

		// The indexes follow spinnerVals: 0 begins with, 1 ends with, 2 is exactly. Setting the
		// selection fires onItemSelected, which sets currentRule to the rule's own mode, so OK
		// keeps the mode if the user does not change it.
		switch (rule.getNameRule()) {
			case BEGINS_WITH:
				selection = 0;
				break;
			case ENDS_WITH:
				selection = 1;
				break;
			case IS_EXCATLY:
				selection = 2;
				break;
		}

		spinner.setSelection(selection);

		layout.addView(txtMessage);
		layout.addView(spinner);
		layout.addView(input);

		String s = newFile ? getString(R.string.name_rule) : getString(R.string.name_rule_edit);
		new AlertDialog.Builder(this).setTitle(s).setView(layout)
				.setInverseBackgroundForced(invertBackground())
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						rule.setNameRule(currentRule);
						rule.setMatchPhrase(value.toString());

						if (newFile) {
							adapter.add(rule);
						}

						updateData();
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			File file = (File) data.getSerializableExtra(INTENT_KEY_FILE);
			editRule(new FlashRule(file, file.getName(), FlashRule.NameRule.BEGINS_WITH), true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add item opens the file explorer with the storage locations; the chosen file comes
		// back through onActivityResult.
		switch (item.getItemId()) {
			case R.id.menu_cloud:
				showCloudDialog();
				break;
			case R.id.menu_add:
				FileExplorerActivity.startActivity(this, storages);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Multiplies by screen density and truncates toward zero. Example: 8 dp at density 1.5 gives
	 * 12 px, and at density 2.625 gives 21 px.
	 */
	public static int dpToPx(int dp, Context c) {
		return (int) (c.getResources().getDisplayMetrics().density * dp);
	}

	/**
	 * A stored 0 means no backup has been recorded and shows the never text; otherwise the time is
	 * shown as yyyy-MM-dd HH:mm.
	 */
	private String getLastBackupText() {
		long dateStamp = prefs.getLong(PREF_KEY_LAST_BACKUP, 0);

		return String.format(getString(R.string.last_backup), dateStamp == 0 ? getString(R.string.never) : DATE_FORMAT.format(dateStamp));
	}

	/**
	 * Fills the fields with the stored credentials after decryption; if decryption throws, the
	 * stored encrypted text stays in the field. Each validator is registered before its text is
	 * appended, so the appended text goes through the listener. The two buttons split the row
	 * equally (weight 1 each out of 2).
	 */
	private void showCloudDialog() {
		int padding = dpToPx(8, this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, 0, padding, padding);

		LinearLayout buttonContainer = new LinearLayout(this);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonContainer.setWeightSum(2.0F);

		final TextView txtMessage = new TextView(this);
		txtMessage.setText(getLastBackupText());
		txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		txtMessage.setPadding(padding, padding, padding, padding);

		final EditText txtUserId = new EditText(this);

		String userId = prefs.getString(PREF_KEY_USER_ID, "");
		if (!userId.equals("")) {
			try {
				userId = SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		txtUserId.setHint(R.string.user_id);
		txtUserId.addTextChangedListener(new TextValidator(txtUserId) {
			@Override
			public void validate(TextView textView, String text) {
				// An empty text is also shorter than 4, so both conditions reduce to length below
				// 4.
				if (text.equals("") || text.length() < 4) {
					textView.setError(String.format(getString(R.string.field_validation), getString(R.string.user_id)));
					textView.setTag(false);
				} else {
					textView.setError(null);
					textView.setTag(true);
				}
			}
		});
		txtUserId.append(userId);

		final EditText txtPassword = new EditText(this);

		String password = prefs.getString(PREF_KEY_PASSWORD, "");
		if (!password.equals("")) {
			try {
				password = SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		txtPassword.setHint(R.string.password);
		txtPassword.addTextChangedListener(new TextValidator(txtPassword) {
			@Override
			public void validate(TextView textView, String text) {
				if (text.equals("") || text.length() < 4) {
					textView.setError(String.format(getString(R.string.field_validation), getString(R.string.password)));
					textView.setTag(false);
				} else {
					textView.setError(null);
					textView.setTag(true);
				}
			}
		});
		txtPassword.append(password);

		Button btnBackup = new Button(this);
		btnBackup.setText(getString(R.string.backup));

		btnBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doCloudSync(true, txtUserId, txtPassword, txtMessage);
			}
		});

		Button btnRestore = new Button(this);
		btnRestore.setText(getString(R.string.restore));
		btnRestore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doCloudSync(false, txtUserId, txtPassword, txtMessage);
			}
		});

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		buttonContainer.addView(btnRestore, layParams);
		buttonContainer.addView(btnBackup, layParams);

		layout.addView(txtMessage);
		layout.addView(txtUserId);
		layout.addView(txtPassword);
		layout.addView(buttonContainer);

		cloudDialog = new AlertDialog.Builder(this).setTitle(R.string.cloud_sync).setView(layout)
				.setInverseBackgroundForced(invertBackground())
				.setPositiveButton(getString(R.string.close), null).create();
		cloudDialog.show();
	}

	/**
	 * Treats the presence of TWRP/.version on the SD card path as a sign that the recovery is
	 * TWRP.
	 */
	private boolean hasTWRP() {
		File twrpFile = new File(ExternalStorage.getSdCardPath() + "TWRP/.version");
		return twrpFile.exists();
	}

	/**
	 * Appends a newline after every line, the last one included, and closes the stream after the
	 * loop.
	 */
	public String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		is.close();
		return sb.toString();
	}

	/**
	 * Reads the whole file as text through convertStreamToString, which closes the input stream.
	 */
	public String getStringFromFile(File file) throws Exception {
		FileInputStream fin = new FileInputStream(file);
		return convertStreamToString(fin);
	}
}
