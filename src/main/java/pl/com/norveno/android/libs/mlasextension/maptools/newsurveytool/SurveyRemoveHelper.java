/*
 * Asks the user to confirm deleting a measured geometry and, if they confirm, deletes it off the
 * main thread. The background step looks up the geometry's GUID from the layer name and row key,
 * removes the multimedia tied to that GUID, then removes the geometry itself. Around it, the UI
 * steps show a progress dialog, then remove it, notify the optional feedback and flush the map
 * caches so the map redraws without the feature.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class SurveyRemoveHelper {

	public interface SurveyRemoveHelperFeedback {
		public void onRemoveMeasurement();
	}

	public SurveyRemoveHelperFeedback feedback = null;

	public SurveyRemoveHelper(SurveyRemoveHelperFeedback feedback) {
		this.feedback = feedback;
	}

	public void showRemoveGeometryDialog(final Activity activity,
			final MetaDatabaseHelper helper, final String layerName, final Long pkuid) {

		// Cancel uses a null listener, so it only dismisses the dialog.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.delete_selected_attributes))
				.setMessage(R.string.gps_measurment_remove_geometry_warning)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeGeometryTask(activity, helper, layerName, pkuid);

					}
				}).setNeutralButton(R.string.cancel, null);

		dialog.create().show();
	}

	private void removeGeometryTask(final Activity activity,
			final MetaDatabaseHelper helper, final String layerName, final Long pkuid) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
				progress.setProgressInfo(activity.getString(R.string.layermeasurementtool_removing_measurement));
				// The progress fragment is added under ProgressInfoDialogFragment.TAG so that
				// onPostExecute can find it and remove it by that tag.
				activity.getFragmentManager().beginTransaction().add(progress, ProgressInfoDialogFragment.TAG).commit();
				super.onPreExecute();
			};

			@Override
			protected Void doInBackground(Void... params) {
				String uuid;
				// If the GUID lookup or the multimedia removal throws, the task stops here and the
				// geometry row is left in place; onPostExecute still runs and does the UI cleanup.
				try {
					uuid = AMLDatabase.getInstance().getGeometryGuid(layerName, pkuid);
					MultimediaRemover.removeMultimediaByObject(AMLDatabase.getInstance(), helper, layerName, uuid);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				AMLDatabase.getInstance().removeMeasuredGeometry(layerName, uuid);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				final FragmentManager fm = activity.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// If no fragment has that tag, the transaction is committed with nothing in it.
				final Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
				if (fragment != null) {
					ft.remove(fragment);
				}
				// The screen may have saved its state or been destroyed before the removal ended.
				ft.commitAllowingStateLoss();

				if (feedback != null) {
					feedback.onRemoveMeasurement();
				}

				// Both the measurement cache and the shared bitmap cache are cleared before
				// invalidating, so the redraw does not reuse bitmaps that still show the deleted
				// geometry.
				final MapComponent mapComponent = MapComponent.getInstance();
				mapComponent.clearMeasurementCache(true);
				BitmapLruCache.getInstance().clear();
				mapComponent.invalidateMapView();
				super.onPostExecute(result);
			}
		};
		asyncTask.execute();
	}
}
