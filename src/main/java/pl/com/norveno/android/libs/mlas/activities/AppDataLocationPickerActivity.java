/*
 * Lets the user pick a new location for the app's data and hands the choice back to the caller as
 * an activity result, without moving any data itself. The change-location button offers the
 * external files dirs as a single-choice list on KitKat and later, or a folder picker dialog on
 * older releases. The return-to-default button targets the app's default root dir. A picked folder
 * that already holds project data can be adopted in place, returned with TRANSFER_MOVE_DB set. Any
 * other choice goes through moveWithSpaceCheck, which compares free space with the current data
 * size and, after confirmation, returns the destination path for a transfer.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AppDataLocationPickerActivity extends Activity implements NewFilePickerDialog.NewOnFilePickedListener {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Intent extra holding the destination: a new data root for a transfer, or an existing project
	 * dir to adopt.
	 */
	public static final String TRANSFER_DB_DST_PATH_KEY = "transferDbDstPathKey";
	/**
	 * Boolean extra, set to true only when adopting an existing project dir instead of copying
	 * data there.
	 */
	public static final String TRANSFER_MOVE_DB = "TRANSFER_MOVE_DB";
	
	
	private TextView locationPathText;
	private TextView freeSpaceText;
	
	private Button changeLocationBtn;
	private Button returnToDefaultBtn;
	
	/**
	 * One handler for both buttons, told apart by view id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.transfer_database_change_location){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					showDirectoryPickerKK();
				} else {
					showDirectoryPicker();
				}
			} else if (v.getId() == R.id.transfer_database_return_to_default) {
				File defaultLocation = ContextFileHelper.getRootDir(AppDataLocationPickerActivity.this, true);
				File currentLoction = new File(AppProperties.getInstance().getExternalStoragePath());
				// Returning to default passes the same space check as any other move, with the
				// default root as destination.
				moveWithSpaceCheck(currentLoction, defaultLocation);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_transfer_database);
		
		locationPathText = (TextView) findViewById(R.id.transfer_database_localization);
		freeSpaceText = (TextView) findViewById(R.id.transfer_database_free_space);
		
		prepareInfo();
		
		changeLocationBtn = (Button) findViewById(R.id.transfer_database_change_location);
		returnToDefaultBtn = (Button) findViewById(R.id.transfer_database_return_to_default);
		
		changeLocationBtn.setOnClickListener(btnClickListener);
		returnToDefaultBtn.setOnClickListener(btnClickListener);
		
		// Hidden when the current data path already lies under the default root.
		returnToDefaultBtn.setVisibility(getVisibilityOfReturnToDefault());
		
		super.onCreate(savedInstanceState);
	}
	
	private int getVisibilityOfReturnToDefault() {
		
		int result = View.VISIBLE;
		File defaultLocation = ContextFileHelper.getRootDir(this, true);
		File currentLoction = new File(AppProperties.getInstance().getExternalStoragePath());
		
		// Plain string prefix test on absolute paths: /x/root/data counts as under /x/root.
		if (currentLoction.getAbsolutePath().startsWith(defaultLocation.getAbsolutePath())) {
			result = View.GONE;
		}
		
		return result;
		
	}
	
	
	private void prepareInfo() {
		
		File defaultLocation = ContextFileHelper.getRootDir(this, true);
		File currentLoction = new File(AppProperties.getInstance().getExternalStoragePath());
		String locationString;
		
		if (currentLoction.getAbsolutePath().startsWith(defaultLocation.getAbsolutePath())) {
			// Under the default root a localized label replaces the path. The resource is a format
			// pattern whose result is parsed as HTML.
			locationString = String.format(Locale.ENGLISH, getString(R.string.storage_management_current_location_path), getString(R.string.storage_management_default_location));
		} else {
			locationString = String.format(Locale.ENGLISH, getString(R.string.storage_management_current_location_path), currentLoction.getAbsolutePath());
		}
		
		Spanned formatedLocation = Html.fromHtml(locationString);
		locationPathText.setText(formatedLocation);
		freeSpaceText.setText(String.format(Locale.ENGLISH, getString(R.string.storage_management_free_space_at_location), StorageHelper.getFreeSpaceHumanReadable()));
		
	}
	
	/**
	 * Three outcomes keyed on diff, the free space at dst minus the size of source with all its
	 * content. Example: 5,000,000,000 free and a 3,500,000,000 source give diff 1,500,000,000,
	 * above both thresholds, so a plain yes/no confirm is shown. A diff of 500,000,000 gives a
	 * warning that still allows continuing, and a diff of 50,000,000 is refused outright. Only the
	 * confirming buttons call startTransfer.
	 */
	private void moveWithSpaceCheck(File source, final File dst) {
		
		long freeSpaceAtDst = StorageHelper.getFreeSpace(dst.getAbsolutePath());
		long currentSize = StorageHelper.getDirSizeWithContent(source);
		
		long diff = freeSpaceAtDst-currentSize;
		
		// less than 100MB free after move
		if (diff <= 102000400L) {
			
			// The message shows the free space and the space needed, which is the data size plus
			// the reserve used by the threshold.
			String message = String.format(Locale.ENGLISH, getString(R.string.storage_management_change_location_impossible), StorageHelper.bytesToHumanReadable(freeSpaceAtDst), StorageHelper.bytesToHumanReadable(102000400L+currentSize));
			
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_action_warning)
			.setTitle(R.string.warning)
			.setMessage(message)
			.setNeutralButton(R.string.ok, null)
			.show();
			
			return;
		}
		
		// less than 1GB free after move
		if (diff <= 1000049600L){
			
			String message = String.format(Locale.ENGLISH, getString(R.string.storage_management_change_location_too_small), StorageHelper.bytesToHumanReadable(freeSpaceAtDst));
			
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning).setTitle(R.string.warning).setMessage(message)
			.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startTransfer(dst);
				}
			}).setNegativeButton(R.string.cancel, null).show();
			
			return;
		}
		
		// more than 1GB free after move
		
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_warning).setTitle(R.string.warning).setMessage(R.string.storage_management_change_location_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startTransfer(dst);
			}
		}).setNegativeButton(R.string.no, null).show();
		
		return;
	}
	
	private void showDirectoryPickerKK() {
		
		// The projects path is used to preselect the storage holding it and to ignore taps on that
		// storage.
		final File currentLoction = new File(AppProperties.getInstance().getProjectsPath());
		final File[] systemLocations = getKitKatDirs();
		
		// With zero or one storage dirs there is nothing to choose, so only an info dialog
		// appears.
		if (systemLocations.length <= 1) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_action_help)
			.setTitle(R.string.dialog_title_info)
			.setMessage(R.string.storage_management_kk_one_place_available)
			.setNeutralButton(R.string.ok, null).show();
			return;
		}
		
		// Null entries are skipped, so list positions can differ from array indexes; checkedItem
		// is derived from the list size to stay in list positions. If several dirs prefix the
		// current path the last wins; if none does, the first is preselected.
		int checkedItem = 0;
		List<String> pathList = new ArrayList<String>();
		for (int i=0;i<systemLocations.length;i++) {
			
			String validPath;
			if (systemLocations[i] != null) {
				validPath = systemLocations[i].getAbsolutePath();
				pathList.add(validPath);
			} else {
				continue;
			}
			
			if (currentLoction.getAbsolutePath().startsWith(validPath)) {
				checkedItem = pathList.size() - 1;
			}
		}
		
		final String[] paths = pathList.toArray(new String[pathList.size()]);
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_action_about)
		.setTitle(R.string.storage_management_kk_pick_place)
		.setSingleChoiceItems(paths, checkedItem, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping the storage that holds the current data does nothing; the tap does not
				// dismiss the dialog.
				if (!currentLoction.getAbsolutePath().startsWith(paths[which])) {
					dstPicked(new File(paths[which]));
				}
			}
		}).setNeutralButton(R.string.cancel, null).show();
		return;
	}
		
	private File[] getKitKatDirs() {
		return ContextCompat.getExternalFilesDirs(this, null);
	}
	
	private void showDirectoryPicker(){
		NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		Bundle args = new Bundle(1);
		// The activity implements the picker's listener interface; onFilePicked handles the chosen
		// folder.
		args.putInt("pickerType", NewFilePickerDialog.PICKER_TYPE_SAVE_TO_FOLDER);
		filePickerDialog.setArguments(args);
		filePickerDialog.show(getFragmentManager(), "dialog");
	}
	
	private void dstPicked(final File pickedFile) {
		// A null or empty result means no project data there: a writable folder goes on to the
		// space check and a read-only one gets a toast. A non-empty result is a project dir path
		// offered for adoption.
		final String selectedProjedtDir = StorageHelper.areThereProjectFiles(pickedFile);
		if (StringUtils.isNullOrEmpty(selectedProjedtDir)){
			if(pickedFile.canWrite()){
				moveWithSpaceCheck(new File(AppProperties.getInstance().getExternalStoragePath()),pickedFile);
			}else{
				Toast.makeText(this, R.string.storage_management_can_not_write, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_help).setTitle(R.string.dialog_title_question).setMessage(R.string.storage_management_picked_location_contains_data).
			setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					File projectsDir = new File(selectedProjedtDir);
					String projectName = null;
					// Adoption needs at least one subdirectory in the project dir; the first one
					// listed stands as the project name.
					for(File f:projectsDir.listFiles()){
						if(f.isDirectory()){
							projectName=f.getName();
							break;
						}
					}
					
					if (StringUtils.isNullOrEmpty(projectName)) {
						Toast.makeText(AppDataLocationPickerActivity.this, R.string.storage_management_can_not_write, Toast.LENGTH_LONG).show();
						return;
					}
					switchToExistingProject(selectedProjedtDir);
				}
			}).setNegativeButton(R.string.no, null).show();
		}
	}
	
	private void switchToExistingProject(String projectFile) {
		// Adoption result: the project dir path plus TRANSFER_MOVE_DB set to true.
		Intent intent = new Intent();
		intent.putExtra(TRANSFER_DB_DST_PATH_KEY, projectFile);
		intent.putExtra(TRANSFER_MOVE_DB,true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private void startTransfer(File dst) {
		// Copy result: only the destination path, without TRANSFER_MOVE_DB.
		Intent intent = new Intent();
		intent.putExtra(TRANSFER_DB_DST_PATH_KEY, dst.getAbsolutePath());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onFilePicked(final File pickedFile) {
		
		// Both checks are path prefix tests: folders under the default root get the can-not-write
		// toast, folders under the current data path the same-location toast.
		if (pickedFile.getAbsolutePath().startsWith(ContextFileHelper.getRootDir(this, true).getAbsolutePath())) {
			Toast.makeText(this, R.string.storage_management_can_not_write, Toast.LENGTH_LONG).show();
			return;
		} else {
			if (pickedFile.getAbsolutePath().startsWith(AppProperties.getInstance().getExternalStoragePath())) {
				Toast.makeText(this, R.string.storage_management_picked_location_is_same_as_active, Toast.LENGTH_LONG).show();
				return;
			}
		}

		dstPicked(pickedFile);
	}
}
