/*
 * Shows and edits the list of multimedia file names attached to one attribute, displayed in a
 * thumbnail grid. On first start the list comes from a semicolon-separated intent extra, after
 * recreation it comes from saved state, and it goes back to the caller as RESULT_OK when the user
 * leaves through back or home. To add an item, AddMultimediaDialog calls onPickNewOrExisting,
 * which stores a MultimediaObjectRequest; onActivityResult then either records the file directly
 * or starts a MultimediaCopyTask whose callback records it. Each addition and removal is also
 * reported to the SurveyMultimediaRemover, whose state travels with the result and the saved
 * state.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class AttributeMultimediaActivity extends Activity implements MultimediaCopyTask.MultimediaCopyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AddMultimediaDialog.AddMultimediaDialogListener {
	public final static int MULTIMEDIA_REQ = 1;
	public final static String MULTIMEDIA_ITEMS_KEY = "multimediaItemsKey";
	public final static String MULTIMEDIA_OBJECT_UUID = "multimediaObjectUuid";
	public final static String MULTIMEDIA_TYPE = "multimediaType";
	public final static String MULTIMEDIA_ATTR_DESCRIPTION = "multimediaAttrDescription";
	public final static String MULTIMEDIA_ATTR_NAME = "multimediaAttrName";
	
	/**
	 * Kept across configuration changes through onRetainNonConfigurationInstance and bound to the
	 * new instance in onCreate.
	 */
	private MultimediaCopyTask multimediaCopyTask = null;
	/**
	 * Set once any file is added or removed, and handed back to the caller on return.
	 */
	private boolean attributesModified;
	/**
	 * In read-only mode the add menu is hidden and uuid is never loaded.
	 */
	private boolean readOnlyMode;
	private GridView thumbnailsGrid;
	private ThumbnailsGridAdapter thumbnailsAdapter;
	private TextView noItemsView;
	private MultimediaType multimediaType;
	/**
	 * File names relative to the multimedia directory; the grid adapter is handed this list, and
	 * click handlers index it by grid position.
	 */
	private ArrayList<String> multimediaItems;
	private String uuid;
	private String attributeName;
	
	public final static String MULTIMEDIA_REQUEST = "multimediaRequest";
	/**
	 * Pending capture or pick. It is saved with the instance state so that a result delivered
	 * after recreation can still find its target URI, and it is cleared when a copy finishes.
	 */
	private MultimediaObjectRequest multimediaRequest;
	
	private SurveyMultimediaRemover multimediaRemover;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_attribute_multimedia);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		multimediaItems = new ArrayList<String>();
		thumbnailsGrid = (GridView) findViewById(R.id.attribute_multimedia_grid);
		noItemsView = (TextView) findViewById(R.id.attribute_multimedia_no_items_view);
		multimediaRemover = new SurveyMultimediaRemover();
		
		// Saved state takes priority over the intent extras, and it holds the items as a list
		// rather than the intent's ';'-separated string.
		if(savedInstanceState != null){
			attributesModified = savedInstanceState.getBoolean("saveSurveyAttributesModifiedKey", false);
			readOnlyMode = savedInstanceState.getBoolean("saveSurveyReadOnlyMode", false);
			multimediaItems = savedInstanceState.getStringArrayList(MULTIMEDIA_ITEMS_KEY);
			multimediaType = (MultimediaType)savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
			setTitle(savedInstanceState.getString(MULTIMEDIA_ATTR_DESCRIPTION));
			attributeName = savedInstanceState.getString(MULTIMEDIA_ATTR_NAME);
			if(!readOnlyMode){
				uuid = savedInstanceState.getString(MULTIMEDIA_OBJECT_UUID);
			}
			if(savedInstanceState.containsKey(MULTIMEDIA_REQUEST)){
				multimediaRequest = savedInstanceState.getParcelable(MULTIMEDIA_REQUEST);
			}
			multimediaRemover.onRestoreState(savedInstanceState);
		} else {
			Bundle intentExtras = getIntent().getExtras();
			attributesModified = intentExtras.getBoolean("saveSurveyAttributesModifiedKey", false);
			readOnlyMode = intentExtras.getBoolean("saveSurveyReadOnlyMode", false);
			loadMultimediaItems(intentExtras.getString(MULTIMEDIA_ITEMS_KEY));
			multimediaType = (MultimediaType)intentExtras.getSerializable(MULTIMEDIA_TYPE);
			setTitle(intentExtras.getString(MULTIMEDIA_ATTR_DESCRIPTION));
			attributeName = intentExtras.getString(MULTIMEDIA_ATTR_NAME);
			if(!readOnlyMode){
				uuid = intentExtras.getString(MULTIMEDIA_OBJECT_UUID);
			} 
			multimediaRemover.onRestoreState(intentExtras);
		}
		
		thumbnailsAdapter = new ThumbnailsGridAdapter(this, MultimediaStorage.getInstance().getMultimediaDir(), multimediaType);

        thumbnailsGrid.setAdapter(thumbnailsAdapter);
        thumbnailsGrid.setOnItemClickListener(this);
        thumbnailsGrid.setOnItemLongClickListener(this);
        
		// A copy still running from before a rotation gets this activity as its new listener, so
		// its result is not lost.
		Object task = getLastNonConfigurationInstance();
		
		if(task != null){
			multimediaCopyTask = (MultimediaCopyTask)task;
			multimediaCopyTask.setActivity(this);
		}
		
		refreshThumbnails();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {		
		// The result bundle carries the current names, the attribute name, the modified flag and
		// the remover's added and removed records; it is set before super finishes the activity.
		Intent returnIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putStringArrayList(MULTIMEDIA_ITEMS_KEY, multimediaItems);
		extras.putString(MULTIMEDIA_ATTR_NAME, attributeName);
		extras.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
		multimediaRemover.onSaveInstanceState(extras);
		returnIntent.putExtras(extras);
		setResult(Activity.RESULT_OK,returnIntent);     
		
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return multimediaCopyTask;
	}
	
	public void showMultimediaDialog() {
		AddMultimediaDialog addMultimediaDialog = new AddMultimediaDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(MULTIMEDIA_TYPE, multimediaType);
		addMultimediaDialog.setArguments(bundle);
		getFragmentManager().beginTransaction().add(addMultimediaDialog, AddMultimediaDialog.TAG).commit();
	}

	/**
	 * Pairs what MultimediaHelper returns with attributeName; onActivityResult later reads
	 * multimediaRequestUri from it.
	 */
	private void createNew() {
		multimediaRequest = new MultimediaObjectRequest(MultimediaHelper.createNewMultimedia(this, uuid, multimediaType), attributeName);
	}
	
	private void addExisting() {
		multimediaRequest = new MultimediaObjectRequest(MultimediaHelper.addExistingMultimedia(this, uuid, multimediaType), attributeName);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For codes 300, 250, 150 and 350, MultimediaCopyTask copies the delivered data into the
        // multimedia directory and finishes in onFinishMultimediaCopyTask. For codes 200 and 100
        // the file already sits at the request URI, so only its name is recorded. A failed result
        // or a missing request shows a toast for that code, and other codes are ignored.
        if(requestCode == 300) {
        	if (RESULT_OK == resultCode && multimediaRequest != null) {
        		multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode, multimediaRequest.multimediaRequestUri);
    			multimediaCopyTask.execute(data);
        	} else {
        		MultimediaHelper.showToastOnResultFailed(this, requestCode);
        	}
        } else if(requestCode == 200 || requestCode == 100) {
			if (RESULT_OK == resultCode && multimediaRequest != null) {
				// Only the file name is stored; opening and removal both rebuild full paths from
				// the multimedia directory.
				File imageFile = new File(multimediaRequest.multimediaRequestUri.getPath());
				if(!multimediaItems.add(imageFile.getName())){
					MultimediaHelper.showToastOnResultFailed(this, 999);
				}
				
				refreshThumbnails();
				attributesModified = true;
				multimediaRemover.addAddedFile(imageFile.getName());
			} else {
				MultimediaHelper.showToastOnResultFailed(this, requestCode);
			}
        } else if(requestCode == 250 
        		|| requestCode == 150
        		|| requestCode == 350) {
        	if (RESULT_OK == resultCode && multimediaRequest != null) {
        		multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode, multimediaRequest.multimediaRequestUri);
    			multimediaCopyTask.execute(data);
        	} else {
        		MultimediaHelper.showToastOnResultFailed(this, requestCode);
        	}
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_multimedia_menu, menu);
       
        // Returning false keeps the add menu from being shown in read-only mode.
        return !readOnlyMode;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		
		int id = item.getItemId();
        // Home goes through onBackPressed, so the up button returns the same result as back.
        if (id == android.R.id.home) {
        	onBackPressed();
        } else if(id == R.id.action_add_multimedia) {
			showMultimediaDialog();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void loadMultimediaItems(String multimediaItems){
		// Appends the names split at ';' to the list created in onCreate.
		this.multimediaItems.addAll(StringUtils.splitStringByChar(multimediaItems, ';'));
	}
	
	private void refreshThumbnails() {
		// Shows the empty-state text instead of the grid when there are no items.
		if(multimediaItems.size() == 0) {
			thumbnailsGrid.setVisibility(View.GONE);
			noItemsView.setVisibility(View.VISIBLE);
		} else {
			thumbnailsGrid.setVisibility(View.VISIBLE);
			noItemsView.setVisibility(View.GONE);
		}
		
		thumbnailsAdapter.updareFiles(multimediaItems);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(MULTIMEDIA_ITEMS_KEY, multimediaItems);
		outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
		outState.putString(MULTIMEDIA_OBJECT_UUID, uuid);
		outState.putString(MULTIMEDIA_ATTR_NAME, attributeName);
		outState.putString(MULTIMEDIA_ATTR_DESCRIPTION, getTitle().toString());
		outState.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
		outState.putBoolean("saveSurveyReadOnlyMode", readOnlyMode);
		// When the key is absent on restore, multimediaRequest stays null, and onActivityResult
		// treats that as a failure.
		if(multimediaRequest != null){
			outState.putParcelable(MULTIMEDIA_REQUEST, multimediaRequest);
		}
		multimediaRemover.onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onFinishMultimediaCopyTask(Integer errorCode, String copiedFileName, int requestCode) {
		
		// A copy error and a copied name can both be reported, and an empty copied name shows the
		// failure toast for the request code. In every case the grid refreshes and the pending
		// request is dropped, so the next add needs a new pick.
		if(errorCode != null) {
			MultimediaHelper.showToastOnResultFailed(this, errorCode);
		}
		if(copiedFileName != null) {
			if(StringUtils.isNullOrEmpty(copiedFileName)) {
				MultimediaHelper.showToastOnResultFailed(this, requestCode);
			} else if(!multimediaItems.add(copiedFileName)){
				MultimediaHelper.showToastOnResultFailed(this, 999);
			} else {
				multimediaRemover.addAddedFile(copiedFileName);
				attributesModified = true;
			}
		}
		
		refreshThumbnails();
		multimediaRequest = null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Opens the tapped item by its full path inside the multimedia directory, passing
		// multimediaType along.
		MultimediaHelper.openFullItem(this, new File(MultimediaStorage.getInstance().getMultimediaDir(), multimediaItems.get(position)), multimediaType);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final File image = new File(MultimediaStorage.getInstance().getMultimediaDir(), multimediaItems.get(position));
		showDialogOnItem(image);

        return true;
	}
	
	private void showConfirmationDialog(final File image){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		String confirmationMessage = null;
		// Photo, movie and record each get their own confirmation text, and any other type gets
		// the generic remove message.
		switch(multimediaType){
			case PHOTO:
				confirmationMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_photo_confirm);
				break;
			case MOVIE:
				confirmationMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_movie_confirm);
				break;
			case RECORD:
				confirmationMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_record_confirm);
				break;
           	default:
           		confirmationMessage = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_item);
				break;
		}
		
		dialog.setMessage(confirmationMessage)
			
			.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            		// Removes the first entry with that name, records it with the remover (whose
            		// state goes back with the result) and marks the attribute modified; nothing
            		// changes if the user cancels.
            		multimediaItems.remove(image.getName());
            		multimediaRemover.addRemovedFile(image.getName());
            		thumbnailsAdapter.updareFiles(multimediaItems);
            		
            		attributesModified = true;
            	}
            }).setNegativeButton(R.string.cancel, null);

		dialog.show();
	}

	protected void showDialogOnItem(final File multimediaItem) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		List<ActionItem> removeItem = new ArrayList<ActionItem>();
		removeItem.add(new ActionItem(R.drawable.common_trashcan, R.string.gps_measurment_save_layer_multimedia_tab_remove_item));

		ActionItemAdapter adapter = new ActionItemAdapter(this, removeItem, R.dimen.button_size_forced_small, null);

		// The dialog lists a single remove action, so any choice leads to the confirmation.
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	showConfirmationDialog(multimediaItem);
		    }
		});

		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	@Override
	public void onPickNewOrExisting(MultimediaType multimediaType,
			String multimediaColumnName, boolean isNew) {
		// Builds the request from the activity's own uuid, type and attributeName, not from the
		// passed arguments.
		if(isNew) {
    		createNew();
    	} else {
    		addExisting();
    	}
	}
}
