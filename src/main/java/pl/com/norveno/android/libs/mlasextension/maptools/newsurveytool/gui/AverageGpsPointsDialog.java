/*
 * A Yes/No dialog that reports the user's choice by local broadcast on the
 * "mapView:averageGpsPoints" action rather than by callback. Yes sends the extra
 * AVERAGED_GPS_POINTS_KEY as true and No sends it as false. The Back key sends the same action
 * with no extra at all, so a receiver can tell a cancel apart by the extra being missing.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class AverageGpsPointsDialog extends DialogFragment implements DialogInterface.OnKeyListener {

	/**
	 * Extra key carried by the Yes and No broadcasts; the Back-key broadcast leaves it out.
	 */
	public static final String AVERAGED_GPS_POINTS_KEY = "averagedGpsPointsKey";

	public interface AveragingGpsFeedback {
		public void onAveragingGpsDialogResult(Boolean averageGpsPoints);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message text is written into the code, while the button labels come from string
		// resources.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("Wstawi\u0107 punkt z zebranych pomiar\u00f3w?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent positiveActionIntent = new Intent("mapView:averageGpsPoints");
				positiveActionIntent.putExtra(AVERAGED_GPS_POINTS_KEY, true);
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(positiveActionIntent);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent negativeActionIntent = new Intent("mapView:averageGpsPoints");
				negativeActionIntent.putExtra(AVERAGED_GPS_POINTS_KEY, false);
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(negativeActionIntent);
			}
		}).create();
		// Touches outside are blocked because that kind of dismissal would close the dialog
		// without sending any broadcast.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;

		// Only Back is handled here. Returning true consumes it, so the default cancel never runs
		// and the broadcast is the only signal. Any other key returns false and gets normal
		// handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent cancelAction = new Intent("mapView:averageGpsPoints");
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(cancelAction);
			dialog.dismiss();
			result = true;
		}

		return result;
	}
}
