/*
 * Asks for the area of a new polygon of a given shape, entered in the unit set in the app
 * properties. OK validates the text against a range of 1 to 300,000,000 square metres, converts it
 * to square metres and broadcasts "mapView:insertPolygonWithArea" with the shape and area. The
 * neutral button sends the same broadcast with the shape alone. Invalid input produces a toast
 * that states the allowed range in the user's units.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class InsertPolygonAreaDialog extends DialogFragment {
	public static final String POLYGON_TYPE_KEY = "polygonTypeKey";
	public static final String TAG = InsertPolygonAreaDialog.class.getSimpleName();

	/**
	 * Both limits are in square metres. Entered values are converted to square metres before they
	 * are compared with these limits.
	 */
	private static final float MIN_POLYGON_AREA = 1;
	private static final int MAX_POLYGON_AREA = 300000000;
	
	public interface PolygonAreaFeedback {
		void onNewPolygonArea(GeometryShape shape, Double area);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The caller must put a GeometryShape in the arguments under POLYGON_TYPE_KEY.
		final GeometryShape geometryShape = (GeometryShape) getArguments().getSerializable(POLYGON_TYPE_KEY);
		// Read once when the dialog is built. A stored name that matches no AreaUnits constant
		// makes valueOf throw IllegalArgumentException.
		final AreaUnits units = AreaUnits.valueOf(AppProperties.getInstance().getMeasurementAreaUnit());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View dialogView = inflater.inflate(R.layout.insert_geometry_area, null);

		// Init current units
		TextView unit = (TextView) dialogView.findViewById(R.id.insert_geometry_area_unit);
		unit.setText(getActivity().getString(units.unitResId));

		final EditText edit = (EditText) dialogView.findViewById(R.id.insert_geometry_area_text);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setView(dialogView);
		alert.setTitle(R.string.object_identification_polygon_area);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String size = edit.getText().toString();
				// Validation runs first, so the Double.valueOf below is never reached with
				// unparseable text. On failure the dialog still closes and only the toast remains.
				if (! isValueCorrect(size, units)) {
					showIncorrectAreaToast(units);
					return;
				}
				double resizeArea = Double.valueOf(size);
				if (resizeArea > 0) {
					Intent insertPolygonIntent = new Intent("mapView:insertPolygonWithArea");
					insertPolygonIntent.putExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY, geometryShape);
					// The area is always sent in square metres whatever the input unit. For
					// example, 2 entered in hectares would be sent as 20000.
					insertPolygonIntent.putExtra("predefinedPolygonArea", UnitsConverter.convertArea(resizeArea, units, AreaUnits.SQ_METER));
					MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(insertPolygonIntent);
				} else {
					showIncorrectAreaToast(units);
				}
			}
		});
		alert.setNeutralButton(R.string.layermeasurementtool_geometry_without_area, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This intent has no predefinedPolygonArea extra, which tells the receiver that no
				// area was given.
				Intent insertPolygonIntent = new Intent("mapView:insertPolygonWithArea");
				insertPolygonIntent.putExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY, geometryShape);
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(insertPolygonIntent);
			}
		});
		return alert.create();
	}

	private void showIncorrectAreaToast(AreaUnits units) {
		String message = prepareIncorrectAreaMessage(units);
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	private String prepareIncorrectAreaMessage(AreaUnits units) {
		// The maximum is shown in the user's unit. The minimum goes through
		// prepareAdjustedAreaValue, which returns both a value and a unit, so it may be shown in a
		// different unit.
		double maxPolygonArea = UnitsConverter.convertArea(MAX_POLYGON_AREA, AreaUnits.SQ_METER, units);
		Pair<Double, AreaUnits> adjustedMinArea = UnitsConverter.prepareAdjustedAreaValue(MIN_POLYGON_AREA, AreaUnits.SQ_METER, units);
		
		String message = String.format(getString(R.string.gps_measurment_insert_geometry_area_wrong_area), maxPolygonArea, 
											getString(units.unitResId), adjustedMinArea.first, getString(adjustedMinArea.second.unitResId));
		return message;
	}

	/**
	 * Empty or null text and text that does not parse as a number are rejected. Otherwise the
	 * value is converted to square metres, and both limits are inclusive, so exactly 1 or
	 * 300,000,000 square metres passes.
	 */
	public boolean isValueCorrect(String area, AreaUnits units) {
		if (StringUtils.isNullOrEmpty(area))
			return false;
		double resizeArea = 0;
		try {
			resizeArea = Double.valueOf(area);
		} catch (NumberFormatException e) {
			return false;
		}
		double areaInM2 = UnitsConverter.convertArea(resizeArea, units, AreaUnits.SQ_METER);
		if (areaInM2 > MAX_POLYGON_AREA || areaInM2 < MIN_POLYGON_AREA)
			return false;
		return true;
	}
}
