/*
 * Presents a list of note settings: three entries open activities, one packs the current project's
 * notes database into a zip in the external cache and offers it for sharing, and one restores the
 * database from a picked zip. Backup runs through prepareFileToSend, a ZipPackerTask and
 * zipFeedback, whose finish callback opens an IntentPicker with the zip path. Restore runs through
 * the picker built by prepareRestoreDialog, then onFilePicked, a ZipFileExtractTask and
 * extractFeedback, which checks the extracted entry and either copies it in or asks first via
 * showReplaceDialog. filePickerCallbackStatus records which flow is pending and survives
 * recreation through the saved bundle, and both feedback objects share one progressDialog
 * reference.
 */
package pl.com.norveno.android.apps.mlaspro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.jalrovia.NoteWithoutRemarks;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.Status;
import pl.com.jalrovia.StatusItem;
import pl.com.jalrovia.Templates;
import pl.com.norveno.android.amldata.dataexport.ZipPackerFeedback;
import pl.com.norveno.android.amldata.dataexport.ZipPackerResult;
import pl.com.norveno.android.amldata.dataexport.ZipPackerTask;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Acts as the picker listener; onFilePicked acts on a picked file only according to the mode
 * stored in filePickerCallbackStatus.
 */
public class NotesSettingsDialogFragment extends DialogFragment implements NewFilePickerDialog.NewOnFilePickedListener {

	/**
	 * Picker mode meaning no result is expected; also the default when the saved bundle lacks the
	 * key.
	 */
	private static final int NOT_WAITING_FOR_FILE = 0;
	
	/**
	 * Set just before the restore picker is shown; only in this mode does onFilePicked extract the
	 * picked zip.
	 */
	private static final int WAITING_FOR_BACKUP_FILE = 1;
	/**
	 * Subfolder of the external cache used both for building backup zips and for extracting
	 * restore packages; prepareFileToSend deletes it wholesale before each backup.
	 */
	private static final String NOTES_BACKUP_MLAS_DIR = "notes_temp";
	private static final String NOTES_FILE_EXT = ".sqlite";
	/**
	 * The backup entry name ends in NOTES_FILE_EXT and the zip gets the same name with it swapped
	 * for ZIP_FILE_EXT; onFilePicked strips ZIP_FILE_EXT to name the extraction folder.
	 */
	private static final String ZIP_FILE_EXT = ".zip";
	
	/**
	 * Set after a backup zip has been started.
	 */
	private static final int WAITING_FOR_TARGET_DIR = 2;
	
	/**
	 * Current picker mode; onCreateDialog reads it back from the bundle written by
	 * onSaveInstanceState, so it outlives recreation.
	 */
	private int filePickerCallbackStatus;
	private static final String FILE_PICKER_CALLBACK_STATUS_KEY = "filePickerCallbackStatus";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds an alert with a close button and a plain list whose rows follow
		// NOTES_SETTINGS_ITEMS in array order, so a clicked position indexes straight back into
		// that array.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.notes_setting_title).setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		
		
		String[] settingsTitles = new String[NOTES_SETTINGS_ITEMS.length];
		for(int i = 0; i < NOTES_SETTINGS_ITEMS.length; ++i){
			settingsTitles[i] = getActivity().getString(NOTES_SETTINGS_ITEMS[i].settingTitleRes);
		}
		
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,settingsTitles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// An entry with an activity class starts it; otherwise the title resource picks backup
			// or restore, and any other entry does nothing.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				//ktos wybral klase
				if(NOTES_SETTINGS_ITEMS[position].settingClass != null){
					Intent intent = new Intent(getActivity(), NOTES_SETTINGS_ITEMS[position].settingClass);
	                // CLEAR_TOP removes activities above an existing instance of the target in the
	                // task instead of stacking another on top.
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                getActivity().startActivity(intent);
				}
				else if(NOTES_SETTINGS_ITEMS[position].settingTitleRes == R.string.settings_notes_backup){
					//wysylanie backupu BD
					String fileUri = prepareFileToSend();
					// A null or empty path means no notes database was found; otherwise the zip is
					// being written and zipFeedback opens the sharing picker when it ends.
					if(StringUtils.isNullOrEmpty(fileUri)){
						Toast.makeText(getActivity(), R.string.settings_notes_db_not_exist, Toast.LENGTH_LONG).show();
					}else{
						//bede czekal na wybor katalogu z przedefiniowanego callbacka.
						filePickerCallbackStatus = WAITING_FOR_TARGET_DIR;
					}
				}
				else if(NOTES_SETTINGS_ITEMS[position].settingTitleRes == R.string.settings_notes_restore){
					// The mode is set before the picker fragment is added, so its result is
					// handled as a backup package to extract.
					filePickerCallbackStatus = WAITING_FOR_BACKUP_FILE;
					getActivity().getFragmentManager().beginTransaction().add(NOTES_SETTINGS_ITEMS[position].dialog, "dialog").commit();
				}

			}
		});
		
		// onCreateDialog receives the saved bundle, so the mode is restored here; without it a
		// picker result after recreation would fall back to NOT_WAITING_FOR_FILE and be ignored.
		if(savedInstanceState != null){
			filePickerCallbackStatus = savedInstanceState.getInt(FILE_PICKER_CALLBACK_STATUS_KEY, NOT_WAITING_FOR_FILE);
		}else{
			filePickerCallbackStatus = NOT_WAITING_FOR_FILE;
		}
		
		builder.setView(listView);
		return builder.create();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(FILE_PICKER_CALLBACK_STATUS_KEY, filePickerCallbackStatus);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Builds the restore picker limited to zip files through the filterExtensions argument; it
	 * runs once per fragment instance while NOTES_SETTINGS_ITEMS is initialised.
	 */
	private DialogFragment prepareRestoreDialog(){
		
		NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		String[] filterExtensions = {"zip"};
		Bundle args = new Bundle(1);
		args.putStringArray("filterExtensions", filterExtensions);
		filePickerDialog.setArguments(args);
		return filePickerDialog;
	}
	
	
	/**
	 * Returns the absolute path of the zip being created, or null when the project has no notes
	 * database; it returns right after the packer is started, and the finished zip is handed on
	 * only in zipFeedback.
	 */
	private String prepareFileToSend(){
		// The whole temp folder is cleared first, so leftovers from earlier backups or restores
		// are removed.
		File dstDir = new File(getActivity().getExternalCacheDir(), NOTES_BACKUP_MLAS_DIR);
		if(dstDir.exists()){
			FileHelper.deleteDirectoryWithContent(dstDir);
		}
		// The database lives at the projects path, then the current project name, then
		// notatki.sqlite, the same place the restore code writes to.
		File notesFile = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
		File notesDbFile = new File(notesFile, "notatki.sqlite");
		StringBuilder builder = new StringBuilder();
		if(!notesDbFile.exists()){
			return null;
		}else{
			File cacheDir = getActivity().getExternalCacheDir();
			File tempDir = new File(cacheDir, NOTES_BACKUP_MLAS_DIR);
			if(!tempDir.exists()){
				tempDir.mkdirs();
			}
			
			// Entry name is notatki_, the current time in DATE_FORMAT and .sqlite; the zip name is
			// the same with .sqlite swapped for .zip, so a 16-character stamp gives notatki_ plus
			// 16 characters plus .zip.
			builder.append("notatki").append('_').append(new SimpleDateFormat(DATE_FORMAT, new Locale("pl")).format(new Date())).append(".sqlite");
			File zipFile = new File(tempDir,
					builder.toString().replace(NOTES_FILE_EXT, ZIP_FILE_EXT));

			List<File> fileToPack = new ArrayList<>();
			fileToPack.add(notesDbFile);
			List<File> fileInPack = new ArrayList<>();
			// The database is stored under the dated entry name rather than notatki.sqlite, which
			// is the form extractDate and isValidFileName later require of a restore package.
			fileInPack.add(new File(builder.toString()));
			ZipPackerTask zipTask = new ZipPackerTask(zipFeedback);
			zipTask.start(fileToPack, fileInPack, zipFile.getAbsolutePath(), false);
			return zipFile.getAbsolutePath();
		}
	}
	
	/**
	 * Asks before overwriting an existing database with the extracted backup; on yes the file is
	 * swapped in, the extraction folder is deleted, and the same database updates as the direct
	 * copy path in extractFeedback are applied.
	 */
	private void showReplaceDialog(final File fileToCopy){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.ic_action_warning)
		.setTitle(R.string.warning)
		.setMessage(R.string.settings_notes_restore_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				{
					File notesFile = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
					File notesDbFile = new File(notesFile, "notatki.sqlite");
					File tempDbFile = new File(notesFile, "notatki.sqlite.tmp");
					try {
						// The backup is copied beside the old file first, and the old file is
						// replaced only after the copy succeeds.
						FileHelper.copy(fileToCopy, tempDbFile);
						// The rename replaces the old file in one step, so a failed rename keeps it.
						if(!tempDbFile.renameTo(notesDbFile)){
							throw new IOException("rename failed");
						}
						// fileToCopy's parent is the per-zip extraction folder, so the whole
						// extracted package is removed once the swap succeeds.
						FileHelper.deleteDirectoryWithContent(fileToCopy.getParentFile());
						final NotesDatabase db = new NotesDatabase(getActivity());
						db.open();
						// The loop walks a copy of the status list, so deleting and re-adding
						// statuses inside it never changes the list being walked; a status
						// matching the fixed literal is replaced by one with the app's string
						// resource text.
						List<StatusItem> statusValues = new ArrayList<StatusItem>(db.getStatus());

						for (StatusItem status : statusValues) {
							if (status.getStatusText().equals("Do wyja\u0139\u203anienia")) {
								db.deleteStatus(db.getStatus("Do wyja\u0139\u203anienia"));
								db.addStatus(getString(R.string.database_note_status_to_explain));
							}
						}
						// Copies the template types; updateTempletTypes runs at most once, when
						// any type equals the fixed literal, because of the break.
						List<String> templatesValues = new ArrayList<String>(db.getTemplatesTypes());
						for (String templates : templatesValues) {
							if (templates.equals("Og\u0102\u0142lny")) {
								db.updateTempletTypes();
								break;
							}
						}
						db.close();
						Toast.makeText(getActivity(), R.string.settings_notes_restore_success, Toast.LENGTH_LONG).show();
						return;
					} catch (IOException e) {
						// Any copy or rename failure lands here; deleting the temp file removes a
						// partial copy while the old database stays in place.
						tempDbFile.delete();
						Toast.makeText(getActivity(), R.string.settings_notes_restore_copy_error, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				
			}
		})
		.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	/**
	 * True only when extractDate finds a stamp and SimpleDateFormat accepts it in DATE_FORMAT; a
	 * parse failure is logged and yields false.
	 */
	private boolean isValidFileName(File file){
		boolean valid = false;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, new Locale("pl"));
		String extractedDate = extractDate(file);
		if(!StringUtils.isNullOrEmpty(extractedDate)){
			try {
				sdf.parse(extractedDate);
				valid = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return valid;
	}
	
	/**
	 * The name must start with notatki and end with .sqlite; after removing notatki_ and .sqlite,
	 * the rest is returned only if its length equals DATE_FORMAT's 16 characters, otherwise null.
	 * For notatki_ plus 16 characters plus .sqlite, those 16 characters come back.
	 */
	private String extractDate(File f){
		String result = null;
		String fileName = f.getName();
		if(fileName.startsWith("notatki") && fileName.endsWith(NOTES_FILE_EXT)){
			fileName = fileName.replace("notatki_", "").replace(NOTES_FILE_EXT, "");
		}else{
			return result;
		}
		if(fileName.length() == DATE_FORMAT.length()){
			result = fileName;
		}
		return result;
	}
	
	/**
	 * Shared by both feedback objects: the first progress callback creates and adds it, later ones
	 * update its text, and each finish callback removes it.
	 */
	private ProgressInfoDialogFragment progressDialog;
	
	/**
	 * One list row: a title resource plus either an activity class to start or a dialog to show;
	 * rows with neither are handled by title in onItemClick.
	 */
	private static class NotesSetting {
		public final int settingTitleRes;
		public final Class<?> settingClass;
		public final DialogFragment dialog;
		
		public NotesSetting(int sTitle, Class<?> sClass, DialogFragment fragment){
			settingTitleRes = sTitle;
			settingClass = sClass;
			dialog = fragment;
		}
	}
	
	/**
	 * Instance field built when the fragment is constructed, so each instance gets its own restore
	 * picker; the order here sets the row order and the positions onItemClick reads.
	 */
	private NotesSetting[] NOTES_SETTINGS_ITEMS = {
		new NotesSetting(R.string.settings_notes_note_without_comment_menu_tiltle, NoteWithoutRemarks.class, null),
		new NotesSetting(R.string.settings_notes_templates, Templates.class, null),
		new NotesSetting(R.string.settings_notes_status, Status.class, null),
		new NotesSetting(R.string.settings_notes_backup, null, null),
		new NotesSetting(R.string.settings_notes_restore, null, prepareRestoreDialog()),
	};
	
	/**
	 * Used both to stamp backup names and to check them; for four-digit years every field is
	 * zero-padded, so a formatted stamp has the pattern's 16 characters, which extractDate relies
	 * on.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd_HH.mm";
	
	/**
	 * Reports backup progress and, on success, passes the zip path to an IntentPicker under the
	 * fileUriKey argument; a failure shows a toast.
	 */
	private ZipPackerFeedback zipFeedback = new ZipPackerFeedback() {
		
		@Override
		public void onZipPackerProgressChange(int progress) {
			// The first callback only creates the dialog without text; the percentage appears from
			// the next callback on.
			if(progressDialog != null){
				progressDialog.setProgressInfo(String.format(Locale.ENGLISH, getActivity().getString(R.string.settings_notes_prepare_backup), progress));
			}else{
				progressDialog = new ProgressInfoDialogFragment();
				getActivity().getFragmentManager().beginTransaction()
				.add(progressDialog, ProgressInfoDialogFragment.TAG)
				.commit();
			}
		}
		
		@Override
		public void onZipPackerFinish(ZipPackerResult result, String zipFilePath) {
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			if (progressDialog != null) {
				transaction.remove(progressDialog);
				transaction.commit();
			}
			// The reference is cleared either way, so the next task starts with a new dialog.
			progressDialog = null;
			if(ZipPackerResult.SUCCESS.equals(result)){
				Bundle bundle = new Bundle();
				bundle.putString("fileUriKey", zipFilePath);
				IntentPicker dialog = new IntentPicker();
				dialog.setArguments(bundle);
				getActivity().getFragmentManager().beginTransaction().add(dialog, "filePickerDialogFragment").commit();
				
			}else{
				Toast.makeText(getActivity(), R.string.notes_auto_backup_failed, Toast.LENGTH_LONG).show();
			}
			
		}
	};
	
	/**
	 * Same progress handling as zipFeedback; after a successful extraction the package is accepted
	 * only if the output folder holds exactly one file whose name passes isValidFileName.
	 */
	private ZipFileExtractTask.ExtractFeedback extractFeedback = new ZipFileExtractTask.ExtractFeedback() {
		
		@Override
		public void onExtractProgress(int progressPercent) {
			if(progressDialog != null){
				progressDialog.setProgressInfo(String.format(Locale.ENGLISH, getActivity().getString(R.string.settings_notes_prepare_backup), progressPercent));
			}else{
				progressDialog = new ProgressInfoDialogFragment();
				getActivity().getFragmentManager().beginTransaction()
				.add(progressDialog, ProgressInfoDialogFragment.TAG)
				.commit();
			}
		}
		
		@Override
		public void onExtractFinish(ZipFileExtractTask extractTask, ZipFileExtractTask.ExtractResult result) {
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			if(progressDialog != null){
				transaction.remove(progressDialog);
				transaction.commit();
			}
			progressDialog = null;
			if(ZipFileExtractTask.ExtractResult.SUCCESS.equals(result)){
				//po rozpakowaniu sprawdzenie,
				//czy zostal rozpakowany tylko jeden plik
				//czy spelnia konwencje nazwy plikow backupu
				File outputFile = new File(extractTask.getOutputDirPath());
				File[] children = outputFile.listFiles();
				// A null listing or any count other than one rejects the package and deletes the
				// extraction folder.
				if((children != null) && (children.length == 1)){
					if(isValidFileName(children[0])){
						//jest dobra konwencja plikow w srodku.
						//mozliwe wybory:
						//1) za zgoda uzytkownika zastapic plik Db
						//DB nie isnieje -> kopiuje
						File notesFile = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
						File notesDbFile = new File(notesFile, "notatki.sqlite");
						// An existing database needs confirmation in showReplaceDialog; a missing
						// one is copied in directly.
						if(notesDbFile.exists()){
							showReplaceDialog(children[0]);
						}else{
							//skoro wyselektowany plik spodobal sie uzytkownikowi databka to proba skopiowania
							try {
								// The copy goes straight to the final name here, since there is no
								// old file to keep.
								FileHelper.copy(children[0], notesDbFile);
								FileHelper.deleteDirectoryWithContent(outputFile);
								final NotesDatabase db = new NotesDatabase(getActivity());
								db.open();
								List<StatusItem> statusValues = new ArrayList<StatusItem>(db.getStatus());
								
								for (StatusItem status : statusValues) {
									if (status.getStatusText().equals("Do wyja\u0139\u203anienia")) {
										db.deleteStatus(db.getStatus("Do wyja\u0139\u203anienia"));
										db.addStatus(getString(R.string.database_note_status_to_explain));
									}
								}
								List<String> templatesValues = new ArrayList<String>(db.getTemplatesTypes());
								for (String templates : templatesValues) {
									if (templates.equals("Og\u0102\u0142lny")) {
										db.updateTempletTypes();
										break;
									}
								}
								db.close();
								Toast.makeText(getActivity(), R.string.settings_notes_restore_success, Toast.LENGTH_LONG).show();
							} catch (IOException e) {
								Toast.makeText(getActivity(), R.string.settings_notes_restore_copy_error, Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}else{
						Toast.makeText(getActivity(), R.string.settings_notes_restore_incorrect_package, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getActivity(), R.string.settings_notes_restore_incorrect_package, Toast.LENGTH_LONG).show();
					FileHelper.deleteDirectoryWithContent(outputFile);
				}
			}else{
				Toast.makeText(getActivity(), R.string.settings_notes_restore_unzip_error, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	@Override
	public void onFilePicked(File pickedFile) {
		// Only WAITING_FOR_BACKUP_FILE leads to extraction; a file picked in any other mode is
		// left untouched.
		if(filePickerCallbackStatus == WAITING_FOR_BACKUP_FILE){
			//koniec wybierania pliku backupu (*.zip z rozszerzeniem .sqlite src DB).
			//Nalezy wyekstraktowac plik.
			File dstDir = new File(getActivity().getExternalCacheDir(), NOTES_BACKUP_MLAS_DIR);
			
			// Extracted into a folder named after the zip, cleared first, so only the archive's
			// entry is found there.
			File pickedDir = new File(dstDir, pickedFile.getName().replace(ZIP_FILE_EXT, ""));
			if(pickedDir.exists()){
				FileHelper.deleteDirectoryWithContent(pickedDir);
			}
			// File.length() is 0 for a missing or empty file, so both are reported as an incorrect
			// package before any extraction starts.
			if(pickedFile.length() <= 0){
				Toast.makeText(getActivity(), R.string.settings_notes_restore_incorrect_package, Toast.LENGTH_LONG).show();
			}else{
				// Extraction reports back through extractFeedback, which does the package checks
				// and the copy.
				ZipFileExtractTask zipExtract = new ZipFileExtractTask(pickedFile.getAbsolutePath(), pickedDir.getAbsolutePath());
				zipExtract.execute(extractFeedback);
			}
			
		}
		else if(filePickerCallbackStatus == WAITING_FOR_TARGET_DIR){
		}
	}


}
