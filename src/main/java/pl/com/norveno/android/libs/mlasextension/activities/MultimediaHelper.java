/*
 * Starts external activities that capture a new photo, video or audio recording or pick an
 * existing one, and opens stored media files in a viewer. The public entries createNewMultimedia
 * and addExistingMultimedia dispatch on the media type to a private starter. Each starter builds
 * the intent and checks through the package manager that some activity can handle it. It then
 * reserves an output file URI in the multimedia directory, and only after that calls
 * startActivityForResult with a request code from this class. The caller keeps the returned URI
 * and matches the result by request code, and showToastOnResultFailed maps those same codes to
 * error toasts.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MultimediaHelper {

	/**
	 * Request codes passed to startActivityForResult: capture uses 100, 200 and 300, and pick uses
	 * 150, 250 and 350. showToastOnResultFailed compares against them, so every code must stay
	 * distinct.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;

	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
	public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
	public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;

	/**
	 * MIME patterns used both to restrict a pick in prepareIntentAvailability and to view a file
	 * in openItem.
	 */
	private static final String PHOTO_INTENT_DATA_TYPE = "image/*";
	private static final String MOVIE_INTENT_DATA_TYPE = "video/*";
	private static final String RECORD_INTENT_DATA_TYPE = "audio/*";

	/**
	 * No activity is started with this code here; only showToastOnResultFailed recognises it,
	 * mapping it to the add-multimedia error message.
	 */
	public static final int MULTIMEDIA_DUPLICATE_CODE = 999;

	/**
	 * Run proper Intent for taking photo, recording movie or recording voice.
	 * @return output media file uri or null
	 */
	public static Uri createNewMultimedia(Context context, String multimediaName, MultimediaType multimediaType) {
		// Null comes back when no activity can handle the capture intent or the output file cannot
		// be reserved. In both cases a dialog or toast has already been shown and nothing was
		// started.
		Uri fileUri;
		switch (multimediaType) {
		case PHOTO:
			fileUri = MultimediaHelper.takePhoto(context, multimediaName);
			break;
		case MOVIE:
			fileUri = MultimediaHelper.recordVideo(context, multimediaName);
			break;
		case RECORD:
			fileUri = MultimediaHelper.recordAudio(context, multimediaName);
			break;
		default:
			// Reached only for a type with no case above, so a new MultimediaType value needs a
			// branch here and in every other switch of this class.
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());
		}
		return fileUri;
	}

	/**
	 * The returned URI is the freshly named file in the multimedia directory, not the item the
	 * user will go on to pick.
	 */
	public static Uri addExistingMultimedia(Context context, String multimediaName, MultimediaType multimediaType) {
		Uri fileUri;
		switch (multimediaType) {
		case PHOTO:
			fileUri = MultimediaHelper.addPhoto(context, multimediaName);
			break;
		case MOVIE:
			fileUri = MultimediaHelper.addVideo(context, multimediaName);
			break;
		case RECORD:
			fileUri = MultimediaHelper.addAudio(context, multimediaName);
			break;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());
		}
		return fileUri;
	}

	public static void showToastOnResultFailed(Context contex, int requestCode) {
		// The capture chain and the pick chain test disjoint codes, so at most one branch assigns
		// messageString.
		String messageString = null;
		if (requestCode == CAPTURE_VOICE_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_voice_error);
		else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_take_picture_error);
		else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_movie_error);

		if (requestCode == PICK_VOICE_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_voice_error);
		else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_picture_error);
		else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_movie_error);
		else if (requestCode == MULTIMEDIA_DUPLICATE_CODE)
			messageString = contex.getString(R.string.gps_measurment_save_layer_multimedia_tab_add_multimedia_error);

		// For example, code 150 shows the pick-picture error, while an unlisted code such as 400
		// leaves messageString null and shows nothing.
		if (messageString != null)
			Toast.makeText(contex, messageString, Toast.LENGTH_LONG).show();
	}

	/**
	 * The camera capture intent gets the reserved file as EXTRA_OUTPUT so the image is written
	 * there. The cast requires the context to be an Activity.
	 */
	private static Uri takePhoto(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.PHOTO, true);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.PHOTO, true, multimediaName);
		// The activity is started only when a handler exists and the file was reserved, so a null
		// return means nothing was launched.
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	/**
	 * No EXTRA_OUTPUT is added here. The returned URI is only the reserved name, and the picked
	 * image comes back in the activity result.
	 */
	private static Uri addPhoto(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.PHOTO, false);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.PHOTO, false, multimediaName);
		if (outputFileUri != null)
			((Activity) context).startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
		return outputFileUri;
	}

	private static Uri recordVideo(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.MOVIE, true);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.MOVIE, true, multimediaName);

		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	/**
	 * The pick intent carries the reserved file as EXTRA_OUTPUT and is started with the video pick
	 * code 250.
	 */
	private static Uri addVideo(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.MOVIE, false);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.MOVIE, false, multimediaName);

		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	private static Uri recordAudio(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.RECORD, true);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.RECORD, true, multimediaName);
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	/**
	 * Same flow as addVideo, but for audio, answered under the voice pick code 350.
	 */
	private static Uri addAudio(Context context, String multimediaName) {
		Intent intent = prepareIntentAvailability(MultimediaType.RECORD, false);

		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.RECORD, false, multimediaName);
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, PICK_VOICE_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	/**
	 * Public entry for viewing a stored file; it delegates unchanged to openItem.
	 */
	public static void openFullItem(Context context, File file, MultimediaType multimediaType) {
		openItem(context, file, multimediaType);
	}

	private static void openItem(Context context, File file, MultimediaType multimediaType) {
		// A missing file shows an alert naming it instead of launching a viewer.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), getIntentDataType(multimediaType));
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// An empty resolver list shows the no-activity dialog with the play message for the
			// type, e.g. PLAY_MOVIE for MOVIE, rather than starting an intent nothing can handle.
			if (list.size() > 0)
				context.startActivity(intent);
			else
				new ShowNoActivityForIntentDialogCommand(((Activity) context).getFragmentManager(),
						new NoActivityForIntentDialog.ExternalIntents[] { getNoSuitablePlayIntentsMessage(multimediaType) })
						.executeCommand();
		} else {
			showNoFileError(context, file.getName());
		}
	}

	/**
	 * Try to find proper application/activity to handle intent, if exists get new output media file uri.
	 * 
	 * @param context
	 * @param intent
	 * @return output media file uri
	 */
	private static Uri lookForSuitableIntentConsumer(Context context, Intent intent, MultimediaType multimediaType,
			boolean newFile, String multimediaName) {
		// The query runs before any file is reserved, so no output name is produced when no
		// suitable app is installed.
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Uri fileUri = null;
		if (list.size() == 0) {
			// newFile selects capture or pick wording, e.g. RECORD with false gives PICK_VOICE.
			new ShowNoActivityForIntentDialogCommand(((Activity) context).getFragmentManager(),
					new NoActivityForIntentDialog.ExternalIntents[] { getNoSuitableRecordIntentsMessage(multimediaType, newFile) })
					.executeCommand();
		} else {
			// create a file to save the multimedia
			fileUri = MultimediaHelper.getOutputMediaFileUri(context, multimediaType, multimediaName);
			// Null here means the multimedia directory could not be created. The toast reports it
			// and the null reaches the caller, which then starts nothing.
			if (fileUri == null) {
				Toast.makeText(context, R.string.gps_measurment_save_layer_multimedia_tab_take_error,
						Toast.LENGTH_LONG).show();
			}
		}
		return fileUri;
	}

	private static String getIntentDataType(MultimediaType multimediaType) {
		switch (multimediaType) {
		case PHOTO:
			return PHOTO_INTENT_DATA_TYPE;
		case MOVIE:
			return MOVIE_INTENT_DATA_TYPE;
		case RECORD:
			return RECORD_INTENT_DATA_TYPE;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());
		}
	}

	private static NoActivityForIntentDialog.ExternalIntents getNoSuitablePlayIntentsMessage(
			MultimediaType multimediaType) {
		switch (multimediaType) {
		case PHOTO:
			return NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO;
		case MOVIE:
			return NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE;
		case RECORD:
			return NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());
		}
	}

	private static NoActivityForIntentDialog.ExternalIntents getNoSuitableRecordIntentsMessage(
			MultimediaType multimediaType, boolean newFile) {
		switch (multimediaType) {
		case PHOTO:
			return newFile ? NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO
					: NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO;
		case MOVIE:
			return newFile ? NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE
					: NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE;
		case RECORD:
			return newFile ? NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE
					: NoActivityForIntentDialog.ExternalIntents.PICK_VOICE;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());
		}
	}

	private static Intent prepareIntentAvailability(MultimediaType multimediaType, boolean newFile) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Asks the content provider to return only data already on the device.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		switch (multimediaType) {
		case PHOTO:
			if (newFile)
				return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setType(PHOTO_INTENT_DATA_TYPE);
			break;
		case MOVIE:
			if (newFile)
				return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.setType(MOVIE_INTENT_DATA_TYPE);
			break;
		case RECORD:
			if (newFile)
				return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			intent.setType(RECORD_INTENT_DATA_TYPE);
			break;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + multimediaType.toString());

		}
		return intent;
	}

	private static void showNoFileError(Context context, String filename) {
		// The resource string is a format pattern whose argument is the missing file's name.
		String messageString = String.format(Locale.ENGLISH,
				context.getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), filename);
		Builder dialog = new AlertDialog.Builder(context).setIcon(R.drawable.ic_action_warning)
				.setMessage(messageString).setNeutralButton(R.string.ok, null);
		AlertDialog alert = dialog.create();
		alert.setCanceledOnTouchOutside(true);
		// Removes the dialog title; window features must be requested before the dialog's content
		// is created, which happens on show.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}

	/**
	 * Null from getOutputMediaFile is passed through unchanged.
	 */
	private static Uri getOutputMediaFileUri(Context context, MultimediaType type, String multimediaName) {
		File outputFile = getOutputMediaFile(context, type, multimediaName);
		return outputFile == null ? null : Uri.fromFile(outputFile);
	}

	/**
	 * Create a File for saving an image, video or audio
	 */
	private static File getOutputMediaFile(Context context, MultimediaType type, String multimediaName) {
		// The directory is created on demand. If it is missing and mkdirs fails, null reports the
		// failure to lookForSuitableIntentConsumer.
		File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDir();
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
			return null;

		// Create a media file name
		return new File(mediaStorageDir, getFileName(context, type, multimediaName));
	}

	/**
	 * Only names the file; nothing is created on disk. The name is the timestamp, then at most the
	 * first two characters of multimediaName, then the type's extension, all patterns coming from
	 * resources. For example "Tree" adds "Tr", a one-letter name adds that letter and an empty
	 * name adds nothing.
	 */
	private static String getFileName(Context context, MultimediaType type, String multimediaName) {
		String timeStamp = new SimpleDateFormat(context.getResources().getString(R.string.default_file_name),
				Locale.ENGLISH).format(new Date());
		// timestamp followed by at most the first two characters of the name
		String filename = timeStamp + multimediaName.substring(0, Math.min(2, multimediaName.length()));
		// A type matching none of these branches gets no extension.
		if (MultimediaType.PHOTO.equals(type))
			filename += context.getResources().getString(R.string.default_photo_extension);
		else if (MultimediaType.MOVIE.equals(type))
			filename += context.getResources().getString(R.string.default_movie_extension);
		else if (MultimediaType.RECORD.equals(type))
			filename += context.getResources().getString(R.string.default_audio_extension);

		return filename;
	}

}
