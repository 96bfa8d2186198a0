/*
 * Shows a row of photo items for a survey and lets the user add photos, either by taking one with
 * a camera app or by picking one from the device's image library. In editable mode, a tap on the
 * first position opens a dialog whose choice runs takePhoto or addPhoto. Each checks that an
 * activity can handle its intent, takes an output URI from the base row, reports its path to the
 * new-item listener and starts the external activity for a result. Other taps, and all taps while
 * read-only, go to the base row with the open-photo kind and an image MIME type. The view's
 * context must be an Activity.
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

public class PhotoRowView extends BaseMultimediaRow {
	/**
	 * Request codes the hosting activity receives back; 100 and 150 differ from the movie row's
	 * 200 and 250, so photo and video results never share a code.
	 */
	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Dialog entries, matched later by title resource, so reordering them changes only how they
	 * are listed.
	 */
	private final static ActionItem[] actionItemsPhoto = {
		new ActionItem(R.drawable.layer_measurement_take_photo, 
				R.string.gps_measurment_save_layer_multimedia_tab_take_picture),
		new ActionItem(R.drawable.content_new_dark, 
				R.string.gps_measurment_save_layer_multimedia_tab_add_picture),
    };

	/**
	 * MIME type given to the base row when an existing photo is opened.
	 */
	private static final String IMAGE_INTENT_DATA_TYPE = "image/*";

	@Override
	public void setReadOnlyMode(boolean readOnly) {
		updateReadOnly(readOnly);	
		
	}
	/**
	 * Reads photosReadOnly with a default of true; a row whose layout omits the attribute is
	 * read-only, so tapping position 0 opens the item instead of the add dialog. The base row is
	 * then initialised as the photo kind.
	 */
	public PhotoRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
		// Load attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PhotoRowView, 0, 0);

        try {
        	readOnly = array.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);
        	
			super.init(SaveSurveyActivity.MultimediaType.PHOTO);	
		} finally {
            // Released in finally so the TypedArray is recycled even when init throws.
            array.recycle();
        }
		
	}
	public PhotoRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PhotoRowView, 0, 0);

        try {
        	readOnly = array.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);
        	
			super.init(SaveSurveyActivity.MultimediaType.PHOTO);	
		} finally {
            array.recycle();
        }
	}
	/**
	 * Sets no readOnly value of its own, so the flag stays as the base row leaves it.
	 */
	public PhotoRowView(Context context) {
		super(context);
		super.init(SaveSurveyActivity.MultimediaType.PHOTO);
	}
	

	
	
	/**
	 * Shows the actions as a title-less list dialog that closes on an outside tap with no action
	 * run.
	 */
	private void showDialogOnItem(final ActionItem[] actions){
		
	 			
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		final ListAdapter adapter = new ActionItemAdapter(getContext(), actions);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Dispatch uses the entry's title resource, not the tapped position; an entry
				// matching neither title is ignored.
				if (actions[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_take_picture){
					takePhoto();
				}else
				if (actions[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_picture){
					addPhoto();
				}
				
			}
		});
		
	    AlertDialog alert = builder.create();
	    alert.setCanceledOnTouchOutside(true);
	    // Window features must be requested before the dialog content exists, which is why this
	    // precedes show().
	    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    alert.show();

	}
	
	
	/**
	 * Opens the picker on the external image library. The reserved URI's path goes to the listener
	 * but is not attached to the pick intent.
	 */
	private void addPhoto(){
			   
		   Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
			        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		   List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(photoPickerIntent, PackageManager.MATCH_DEFAULT_ONLY);
			
		   // An empty match list means no picker is installed, so the no-activity dialog for the
		   // pick-photo case is shown and nothing starts.
		   if (list.size() == 0) {
			   new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
					   new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO}).executeCommand();
			} else {
		    // Create the File where the photo should go
		    Uri outputFileUri = getOutputMediaFileUri(1);
		    // A null URI stops here with an error toast; neither the listener nor any activity is
		    // called.
		    if (outputFileUri==null){
		    	Toast.makeText(((Activity)getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
		    }else{
		    	// Notifying first means the path is recorded before the picker can return a
		    	// result.
		    	super.notifyOnNewItemListener(1, outputFileUri.getPath(), attrName);
		    	((Activity) getContext()).startActivityForResult(photoPickerIntent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
		    }
		   }
	}
	
	
	/**
	 * Delegates the file list and start position unchanged to the base row's adapter.
	 */
	@Override
	public void loadItems(ArrayList<File> list, int fileStartItemPosition) {

		super.addItemsToAdapter(list, fileStartItemPosition);
	}
	

	
	/**
	 * Asks a camera app to save a new photo into a URI taken from the base row. Here the
	 * missing-activity case is checked first.
	 */
	private void takePhoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list.size() == 0) {
			  new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
					  new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO}).executeCommand();
		} else {
			
			Uri fileUri = getOutputMediaFileUri(1);
			if (fileUri==null){
				Toast.makeText(((Activity)getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
			}else{
				// Both photo flows pass 1 as the listener's first argument, whereas the movie row
				// passes 2 when recording.
				super.notifyOnNewItemListener(1, fileUri.getPath(), attrName);
				// EXTRA_OUTPUT directs the camera app to write the full image to this URI.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		
				((Activity) getContext()).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With readOnly false, position 0 is the add entry and opens the dialog. With
				// readOnly true, position 0 is opened like any other item through the base row, as
				// is position 2 in either mode.
				if (position==0 && !readOnly) {
					showDialogOnItem(actionItemsPhoto);
				} else {
					
					
					super.onItemClick(position, NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO, IMAGE_INTENT_DATA_TYPE);
				}
				
	}

	@Override
	public void addCreateNewItem(String path, String attrName) {

		super.addCreateNewItem(path,attrName);
		
	}
	
}
