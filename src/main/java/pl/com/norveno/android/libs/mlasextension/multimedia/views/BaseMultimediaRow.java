/*
 * Provides the shared base for rows that show an attribute's media files as thumbnails in a
 * HorizontalListView. A subclass sets readOnly, then calls init, which inflates the layout and
 * creates the adapter with that flag. It then fills the row through addItemsToAdapter. items holds
 * only the real files. When the row is editable, the adapter's list also begins with an empty File
 * that acts as the create-new cell, so every click position is moved down by one before it indexes
 * items. Requests to add, remove or refresh items go to a single MultimediaRowViewFeedback
 * listener. New file names are built from a timestamp, uuid and extension inside the
 * MultimediaStorage directory.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

@SuppressWarnings("hiding")
public abstract class BaseMultimediaRow extends LinearLayout implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String TAG = BaseMultimediaRow.class.getSimpleName();
	protected static final String CREATE_NEW_TAG = "createNewTag";

	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6;

	/**
	 * Callbacks to the host: a new capture or pick has been requested, a file should be removed,
	 * or all rows should reload.
	 */
	public interface MultimediaRowViewFeedback {
		void newItemRequested(int mediaType, String fileUri, String dbColumn);
		void removeItemRequest(String fileUri, String dbColumn);
		void refreshMultimediaRows();
	}

	protected static class ActionItem {
		public final int imageResource;
		public final int titleResource;

		public ActionItem(int imageResource, int titleResource) {
			this.imageResource = imageResource;
			this.titleResource = titleResource;
		}
	}

	/**
	 * Only action offered on a long press of a real item.
	 */
	protected static final ActionItem[] actionItemRemove = new ActionItem[] { 
        new ActionItem(R.drawable.common_trashcan,
                       R.string.gps_measurment_save_layer_multimedia_tab_remove_item) };

	/**
	 * Fills the platform dialog row layout with an ActionItem's title and a left-side icon; the
	 * base adapter alone would show only the item's toString.
	 */
	protected class ActionItemAdapter extends ArrayAdapter<ActionItem> {

		public ActionItemAdapter(Context context, ActionItem[] actionItems) {
			super(context, android.R.layout.select_dialog_item, android.R.id.text1,
					actionItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			ActionItem actionItem = getItem(position);
			tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
			tv.setText(actionItem.titleResource);

			// Converts 6 dp to pixels, rounding to nearest: at density 2.0, 6 * 2.0 + 0.5 = 12.5,
			// truncated to 12 px.
			int dp5 = (int) (COMPOUND_DRAWABLE_PADDING_DIP
					* getResources().getDisplayMetrics().density + 0.5f);
			tv.setCompoundDrawablePadding(dp5);

			return v;

		}
	}

	// globals
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * These values choose the extension in getFileName; any other value gives a name with no
	 * extension.
	 */
	public static final int MEDIA_TYPE_MOVIE = 2;
	public static final int MEDIA_TYPE_AUDIO = 3;

	/**
	 * Real files only, without the placeholder; null until addItemsToAdapter runs.
	 */
	protected ArrayList<File> items;
	protected MultimediaThumbnailsAdapter adapter;
	/**
	 * Must be set before init, because the adapter is created with the value it has at that
	 * moment.
	 */
	protected boolean readOnly = true;

	protected String uuid = null;
	protected String attrName = null;
	protected String multimediaFilesDir = Environment.getExternalStorageDirectory()
			.getPath();
	private HorizontalListView horListView;
	private MultimediaRowViewFeedback feedback;

	public BaseMultimediaRow(Context context) {
		super(context);
	}

	public BaseMultimediaRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseMultimediaRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(SaveSurveyActivity.MultimediaType multimediaType) {
		initView(getContext(), multimediaType);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView(Context context, SaveSurveyActivity.MultimediaType multimediaType) {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		li.inflate(R.layout.horizontal_list, this, true);

		horListView = (HorizontalListView) findViewById(R.id.horlistview);

		adapter = new MultimediaThumbnailsAdapter(context, readOnly, multimediaType);

		horListView.setAdapter(adapter);
		horListView.setFocusable(true);
		horListView.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
		horListView.setFocusableInTouchMode(true);

		horListView.setOnItemClickListener(this);
		horListView.setOnItemLongClickListener(this);

		// Touch handling lets a parent scroll view and this list share gestures; the listener
		// always forwards the event to the list itself and reports it consumed.
		horListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Disallow ScrollView to intercept touch events.
					// lock scroll view only if contents are wider than screen
					if (items.size() > 2) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
					}
					break;

				case MotionEvent.ACTION_UP:
					// Allow ScrollView to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				// Handle HorizontalListView scrolling events
				v.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Copies images into items before the placeholder goes in, so items never contains it. Note
	 * that the placeholder is inserted into the caller's own list: editable with two files gives
	 * items of size 2 and an adapter list of 3.
	 */
	protected void addItemsToAdapter(List<File> images, int minHeight) {
		items = new ArrayList<File>(images);
		if (!readOnly) {
			images.add(0, new File(""));
		}
		adapter.setFiles(images, readOnly);

		// Any entry, the placeholder included, sets the height to the thumbnail dimension.
		// minHeight is used only for an empty list or a list still measured shorter than it.
		if (images != null && images.size() > 0) {
			horListView.setMinimumHeight((int) getResources().getDimension(R.dimen.image_thumbnail_size));
		} else if (horListView.getMeasuredHeight() < minHeight
				|| (images != null && images.size() == 0)) {
			horListView.setMinimumHeight(minHeight);
		}
	}

	/**
	 * Rebinds the adapter to the stored real files with the new flag, preceded by the "create new"
	 * cell when editable.
	 */
	protected void updateReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		List<File> files = items;
		// Rebuilds the placeholder from items instead of reusing the adapter's list; when items is
		// still null, null is passed to the adapter.
		if (!readOnly && items != null) {
			files = new ArrayList<File>(items);
			files.add(0, new File(""));
		}
		adapter.setFiles(files, readOnly);
	}

	public void registerOnNewItemListener(MultimediaRowViewFeedback listener) {
		this.feedback = listener;
	}

	protected void notifyOnNewItemListener(int mediaType, String path, String dbColumnName) {
		if (this.feedback != null) {
			feedback.newItemRequested(mediaType, path, dbColumnName);
		}
	}

	/**
	 * Unlike the other notifiers, this one treats a missing listener as an error and throws
	 * IllegalStateException.
	 */
	protected void removeItemRequest(String filePath, String dbColumn) {
		if (feedback != null) {
			feedback.removeItemRequest(filePath, dbColumn);	
		} else {
			throw new IllegalStateException("Can not remove item");
		}
	}

	protected void notifyRefreshMultimediaRows() {
		if (feedback != null) {
			feedback.refreshMultimediaRows();
		}
	}

	public void setMultimediaFilesDir(String path) {
		this.multimediaFilesDir = path;
	}

	public void addCreateNewItem(String uuid, String attrName) {
		this.uuid = uuid;
		this.attrName = attrName;
	}

	/**
	 * Joins the file names with ';' and drops the trailing separator: files a.3gp and b.3gp give
	 * "a.3gp;b.3gp". A null or empty list gives "".
	 */
	public String getItemsList() {
		return mergeItemsWithChar(items, ';');
	}

	@SuppressWarnings("boxing")
	private String mergeItemsWithChar(ArrayList<File> items, char character) {
		String returnString;

		if (items == null) {
			returnString = "";
		} else {
			StringBuilder builder = new StringBuilder();
			for (File item : items) {
				builder.append(item.getName()).append(character);
			}
			returnString = builder.toString();
			returnString = StringUtils.isNullOrEmpty(returnString) ? "" : returnString.substring(0, returnString.length() - 1);
		}
		return returnString;
	}

	/**
	 * Returns null when the media directory is missing and cannot be created.
	 */
	protected Uri getOutputMediaFileUri(int mediaType) {
		File outputFile = getOutputMediaFile(mediaType);
		return outputFile == null ? null : Uri.fromFile(outputFile);
	}

	/** Create a File for saving an image or video */
	private File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDir();

		// Create the storage directory if it does not exist
		File mediaFile;
		
		// mkdirs is tried only when the directory is missing; if it fails, a warning is logged and
		// null is returned.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.w(TAG, "failed to create media directory");
			mediaFile = null;
		} else {
			mediaFile = new File(mediaStorageDir, getFileName(type));
		}

		return mediaFile;
	}
    
	private String getFileName(final int type) {
		// The pattern comes from a string resource and is formatted in English so the name does
		// not vary with the device language. It then gets the first two characters of uuid and a
		// type extension, so uuid must be set and at least two characters long.
		String timeStamp = new SimpleDateFormat(getResources().getString(R.string.default_file_name),
				Locale.ENGLISH)
				.format(new Date());
		timeStamp += uuid.substring(0, 2);
		if (type == MEDIA_TYPE_IMAGE) {
			timeStamp += getResources().getString(R.string.default_photo_extension);
		} else if (type == MEDIA_TYPE_MOVIE) {
			timeStamp += getResources().getString(R.string.default_movie_extension);
		} else if (type == MEDIA_TYPE_AUDIO) {
			timeStamp += getResources().getString(R.string.default_audio_extension);
		}
		return timeStamp;
	}

	public abstract void loadItems(ArrayList<File> items, int minHeight);

	/**
	 * Maps the cell to items by subtracting one when editable: position 2 becomes items index 1. A
	 * missing file shows an error, and a file with no viewer that matches itemType shows the
	 * no-activity dialog for externalIntent.
	 */
	protected void onItemClick(int position, NoActivityForIntentDialog.ExternalIntents externalIntent, String itemType) {
		File item = items.get(!readOnly ? position - 1 : position);
		if (item.exists()) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.fromFile(item), itemType);
			PackageManager packageManager = getContext().getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			if (list.size() > 0) {
				((Activity) getContext()).startActivity(viewIntent);
			} else {
				new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(), 
						new NoActivityForIntentDialog.ExternalIntents[] {externalIntent}).executeCommand();
			}
		} else {
			showNoFileError(item.getName());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the "create new" item when editable
		if (!readOnly && position > 0) {
			showDialogOnItem(items.get(!readOnly ? position - 1 : position), actionItemRemove);
		}
		// Returns false so the long press is not marked as consumed.
		return false;
	}
	
	/**
	 * Yes forwards the file's path and the row's attrName to the listener; No has no listener and
	 * only dismisses.
	 */
	private void showConfirmationDialog(final File image) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setMessage(R.string.gps_measurment_save_layer_multimedia_tab_remove_item)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeItemRequest(image.getPath(), attrName);	
			}
		})
		.setNegativeButton(R.string.no, null);

		dialog.show();
	}

	/**
	 * Dispatches on the title resource; only the remove action has a handler, and it asks for
	 * confirmation before doing anything.
	 */
	protected void showDialogOnItem(final File multimediaItem,
			final ActionItem[] actionItems) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		ListAdapter adapter = new ActionItemAdapter(getContext(), actionItems);
		
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				
				if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_remove_item) {
					showConfirmationDialog(multimediaItem);
				}

			}
		});

		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/**
	 * Inserts the missing file's name into the resource's format string, formatted in English.
	 */
	protected void showNoFileError(final String name) {
		String messageString = String.format(Locale.ENGLISH, 
				getResources().getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), 
				name);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext()).setIcon(
				R.drawable.ic_action_warning).setMessage(messageString)
				.setNeutralButton(R.string.ok, null);
		
		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/**
	 * Subclasses apply the new flag, normally through updateReadOnly, so that the create-new cell
	 * appears or disappears.
	 */
	public abstract void setReadOnlyMode(boolean readOnly);
}
