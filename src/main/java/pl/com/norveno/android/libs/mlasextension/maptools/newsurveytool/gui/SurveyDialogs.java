/*
 * Static helpers that build and show alert dialogs for the survey tool. Confirmations go to the
 * map view as local broadcasts with no extras. Cancel or No buttons pass a null listener, so they
 * only close the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class SurveyDialogs {

	/**
	 * When the user confirms, sends "mapView:removeAllMeasurementCoordinates"; nothing is removed
	 * here directly.
	 */
	public static void showRemoveAllPointsDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_action_warning);
		// The title is looked up with getString, while the message is passed as a resource id
		// straight to the builder.
		builder.setTitle(context.getString(R.string.gps_measurment_remove_all_points_warning));
		builder.setMessage(R.string.gps_measurment_remove_all_points_confirmation);
		builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent removeAllPointsAction = new Intent("mapView:removeAllMeasurementCoordinates");
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(removeAllPointsAction);

			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Creates a dialog asking user if he really want to cancel measurement.
	 */
	public static void confirmCancelDialog(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.common_warning);
		dialog.setIcon(R.drawable.ic_action_warning);
		dialog.setMessage(R.string.gps_measurment_save_layer_cancel_confirm_message);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Yes ends the measurement through the "mapView:stopLayerMeasurement" broadcast.
				Intent stopEditionAction = new Intent("mapView:stopLayerMeasurement");
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(stopEditionAction);
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.create();
		dialog.show();
	}

	/**
	 * The message is a string resource id, not text; use showGeometryOutOfSridBoundsDialog to show
	 * text that is built at run time.
	 */
	public static void showErrorDialog(Context context, int message) {
		new AlertDialog.Builder(context).setMessage(message).setNeutralButton(R.string.ok, null).show();
	}

	/**
	 * Takes a ready-made message string and shows it as a warning, with a title and icon, and one
	 * OK button.
	 */
	public static void showGeometryOutOfSridBoundsDialog(Context context, String message) {
		new AlertDialog.Builder(context).setTitle(R.string.common_warning).setIcon(R.drawable.ic_action_warning).setMessage(message).setNeutralButton(R.string.ok, null).show();
	}
}
