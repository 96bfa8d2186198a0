/*
 * Provides a horizontal row of audio recordings for a survey attribute, built on BaseMultimediaRow
 * with the RECORD thumbnail type. When the row is editable, the first cell opens a dialog offering
 * to record a new clip or pick an existing one. Either choice checks that some activity can handle
 * the intent, creates an output file name, and passes it to the registered feedback listener. It
 * then launches that activity for a result under one of the request codes below. Any other cell
 * asks the base class to open the file in an audio player. The view's context must be an Activity,
 * since every launch casts it.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;

public class AudioRowView extends BaseMultimediaRow {
    
	/**
	 * Request codes that the host activity receives in onActivityResult for recording and for
	 * picking.
	 */
	public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;
	public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;
	private static final String AUDIO_INTENT_DATA_TYPE = "audio/*";
	
	/**
	 * Rows of the editable first-cell dialog; the click handler matches on title resource, so the
	 * order here affects only how they are shown.
	 */
	private final static ActionItem[] actionItems =
			new ActionItem[] {
					new ActionItem(R.drawable.layer_measurement_record_voice,
							R.string.gps_measurment_save_layer_multimedia_tab_record_voice),
					new ActionItem(R.drawable.content_new_dark,
							R.string.gps_measurment_save_layer_multimedia_tab_add_voice) };
	
	/**
	 * Hands the new flag to the base class, which rebinds the adapter with or without the
	 * create-new cell.
	 */
	@Override
	public void setReadOnlyMode(boolean readOnly) {
		updateReadOnly(readOnly);
	}
	
	/**
	 * readOnly must be read before init(), because the adapter is created there with the current
	 * flag. When the attribute is absent it defaults to read-only.
	 */
	public AudioRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,R.styleable.AudioRowView, 0, 0);
		try {
			readOnly = array.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
			super.init(SaveSurveyActivity.MultimediaType.RECORD);
		}finally{
			array.recycle();
		}
	}
	
	/**
	 * Same steps as the three-argument constructor; only the base constructor called differs.
	 */
	public AudioRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRowView, 0, 0);
		try {
			readOnly = array.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
			super.init(SaveSurveyActivity.MultimediaType.RECORD);
		} finally {
			array.recycle();
		}
	}

	/**
	 * No attributes are read, so readOnly keeps the base default of true and the row starts
	 * read-only.
	 */
	public AudioRowView(Context context) {
		super(context);
		super.init(SaveSurveyActivity.MultimediaType.RECORD);
	}

	/**
	 * Lists the record and add actions with their icons; the dialog closes on an outside touch.
	 */
	private void showDialogOnItem(final ActionItem[] actionItems) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		ListAdapter adapter = new ActionItemAdapter(getContext(),
				actionItems);

		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				// Matching on the title resource, not the index, keeps the dispatch correct if the
				// array is reordered.
				if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_voice) {
					recordAudio();
				} else if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_voice) {
					addAudio();
				}

			}
		});

		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	private void addAudio() {
		Intent audioPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
		PackageManager packageManager = getContext().getPackageManager();

		List<ResolveInfo> list = packageManager.queryIntentActivities(audioPickerIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// No picker is installed, so a dialog tells the user instead of launching an intent that
		// would fail.
		if (list.size() == 0) {
			new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(), 
					new NoActivityForIntentDialog.ExternalIntents[] {NoActivityForIntentDialog.ExternalIntents.PICK_VOICE}).executeCommand();
		} else {
			// Null means the media directory could not be created, so the user gets a toast and
			// nothing is launched.
			Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_AUDIO);
			if (fileUri == null) {
				Toast.makeText((Activity) getContext(),
						R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG)
						.show();
			} else {
				// The listener gets the generated path before the picker starts; the Uri is not
				// put into the intent, so it reaches the host only this way.
				notifyOnNewItemListener(1, fileUri.getPath(), attrName);
				((Activity) getContext()).startActivityForResult(audioPickerIntent,
						PICK_VOICE_ACTIVITY_REQUEST_CODE);
			}
		}

	}

	@Override
	public void loadItems(ArrayList<File> images, int minHeight) {
		super.addItemsToAdapter(images, minHeight);
	}

	/**
	 * Same flow as addAudio but uses the system record-sound action. The resolver check comes
	 * first, so no file name is generated when no recorder exists.
	 */
	private void recordAudio() {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		
		PackageManager packageManager = this.getContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_AUDIO);
			if (fileUri == null) {
				Toast.makeText((Activity) getContext(),
						R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG)
						.show();
			} else {
				// Unlike addAudio, this passes media type 2 and only the file name (last path
				// segment), not the full path.
				notifyOnNewItemListener(2, fileUri.getLastPathSegment(), attrName);
				((Activity) getContext()).startActivityForResult(intent,
						CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
			}
		} else {
			new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(), 
					new NoActivityForIntentDialog.ExternalIntents[] {NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE}).executeCommand();
		}
	}

	/**
	 * Must run before recording or picking: the generated file name takes its first two characters
	 * from uuid.
	 */
	@Override
	public void addCreateNewItem(String uuid, String attrName) {
		super.addCreateNewItem(uuid, attrName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In editable mode cell 0 is the create-new placeholder; every other cell, and every cell
		// when read-only, is a real file.
		if (position == 0 && !readOnly) {
			showDialogOnItem(actionItems);
		} else {
			super.onItemClick(position, NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO, AUDIO_INTENT_DATA_TYPE);
		}
	}
}
