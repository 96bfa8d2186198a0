/*
 * Shows a row of video items for a survey and lets the user add videos, either by recording one
 * with a camera app or by picking one from the device's video library. Tapping the first position
 * while editable opens a two-choice dialog that routes to recordVideo or addVideo. Each of those
 * checks that some activity can handle its intent, takes an output URI from the base row, reports
 * that path to the new-item listener and starts the external activity for a result. Other
 * positions, and every position while read-only, go to the base row's click handling with the
 * play-movie kind and a video MIME type. The view's context must be an Activity, since several
 * steps cast it to one.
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

public class MovieRowView extends BaseMultimediaRow {
	/**
	 * Request codes for startActivityForResult. Across this class and the photo row they are 100,
	 * 150, 200 and 250, so the code on a returned result tells which of the four flows started it.
	 */
	public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * Entries of the add dialog. The click handler picks the action by each entry's title
	 * resource, so their order here only sets the display order.
	 */
	private final static ActionItem[] actionItems = {
		new ActionItem(R.drawable.layer_measurement_record_video, 
				R.string.gps_measurment_save_layer_multimedia_tab_record_video),
		new ActionItem(R.drawable.content_new_dark, 
				R.string.gps_measurment_save_layer_multimedia_tab_add_video),
    };
	
	/**
	 * MIME type handed to the base row when an existing item is opened for playback.
	 */
	private static final String VIDEO_INTENT_DATA_TYPE = "video/*";
	
   @Override
	public void setReadOnlyMode(boolean readOnly) {
		updateReadOnly(readOnly);	
		
	}
	/**
	 * Reads moviesReadOnly from the layout attributes, defaulting to true, so a row declared
	 * without it starts read-only and never offers the add dialog. The base row is then
	 * initialised as the movie kind.
	 */
	public MovieRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
		// Load attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MoiveRowView, 0, 0);

        try {
        	readOnly = array.getBoolean(R.styleable.MoiveRowView_moviesReadOnly, true);

        	
        	
			super.init(SaveSurveyActivity.MultimediaType.MOVIE);	
        } finally {
            // Recycled in finally so the TypedArray is released even if init throws.
            array.recycle();
        }
		
	}
	public MovieRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MoiveRowView, 0, 0);

        try {
        	readOnly = array.getBoolean(R.styleable.MoiveRowView_moviesReadOnly, true);
        	
        	
			super.init(SaveSurveyActivity.MultimediaType.MOVIE);	
		} finally {
            array.recycle();
        }
	}
	/**
	 * There are no attributes to read here, so readOnly keeps whatever value the base row gives
	 * it.
	 */
	public MovieRowView(Context context) {
		super(context);
		super.init(SaveSurveyActivity.MultimediaType.MOVIE);
	}
	

	
	
	/**
	 * Builds a title-less list dialog from the given actions. Tapping outside dismisses it without
	 * running either action.
	 */
	private void showDialogOnItem(final ActionItem[] actions){
		
	 			
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		final ListAdapter adapter = new ActionItemAdapter(getContext(), actions);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Compares title resources rather than the tapped index, so an entry whose title
				// matches neither string does nothing.
				if (actions[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_video){
					recordVideo();
				}else
				if (actions[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_video){
					addVideo();
				}
				
			}
		});
		
		//////////standardowy dialog////////////////
	    AlertDialog alert = builder.create();
	    alert.setCanceledOnTouchOutside(true);
	    // Android only accepts window features before the dialog's content is set up, so this must
	    // run ahead of show().
	    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    alert.show();	
	   
	}
	
	
	/**
	 * Opens the picker on the external video library. The URI it takes is only reported to the
	 * listener and is not put on the pick intent, so the picker hands back its choice through the
	 * activity result.
	 */
	private void addVideo(){
		   Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
			        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		   List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(photoPickerIntent, PackageManager.MATCH_DEFAULT_ONLY);

		   // When no installed activity answers the pick intent, the shared no-activity dialog is
		   // shown for the pick-movie case and nothing is started.
		   if (list.size() == 0) {
			   new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
					   new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE}).executeCommand();
			} else {
		    // Create the File where the video should go
		    Uri outputFileUri = getOutputMediaFileUri(2);
		    // A null URI ends the flow with an error toast, before the listener is told anything
		    // or any activity starts.
		    if (outputFileUri==null){
		    	Toast.makeText(((Activity)getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
		    }else{
		    	// The listener learns the path before the external activity runs, so the path is
		    	// already recorded when the result comes back.
		    	super.notifyOnNewItemListener(1, outputFileUri.getPath(), attrName);
		    	((Activity) getContext()).startActivityForResult(photoPickerIntent, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
		    }
		   }
	}

	/**
	 * Passes the files and start position straight to the base row's adapter; no movie-specific
	 * work happens here.
	 */
	@Override
	public void loadItems(ArrayList<File> list, int fileStartItemPosition) {
		

		super.addItemsToAdapter(list, fileStartItemPosition);
		

	}
	
	
	@Override
	public void addCreateNewItem(String path,String attrName) {
		
		super.addCreateNewItem(path,attrName);
	}
	

	/**
	 * Asks a camera app to record into a URI taken from the base row. Unlike addVideo, it passes 2
	 * as the listener's first argument, where addVideo passes 1.
	 */
	private void recordVideo(){
		
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list.size() > 0) {
			Uri fileUri = getOutputMediaFileUri(2);
			if (fileUri==null){
				Toast.makeText(((Activity)getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
			}else{
				// EXTRA_OUTPUT makes the capture app write the recording to this URI instead of a
				// location of its own choosing.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		
				super.notifyOnNewItemListener(2, fileUri.getPath(), attrName);
				((Activity) getContext()).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
			}
		} else {
			new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
					new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE}).executeCommand();
		}
		
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position==0 && !readOnly) {
			showDialogOnItem(actionItems);
		} else {
			
			
			super.onItemClick(position, NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE, VIDEO_INTENT_DATA_TYPE);
		}
		
	}
	
}
