/*
 * Builds the magnifier settings dialog in code, with one radio group of magnification factors and
 * one of visibility modes, each preset from AppProperties. Radio button ids carry the values (100
 * plus the factor, 200 plus the mode), so the OK handler recovers the chosen values by subtracting
 * the same offsets. Cancel closes the dialog without storing anything.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Settings of the map magnifier: magnification and visibility mode. OK stores both in
 * AppProperties; the main screen applies them when the settings screen returns.
 */
public class MapViewMagnifierSettingsDialog {

	private final Activity activity;

	public MapViewMagnifierSettingsDialog(Activity activity) {
		this.activity = activity;
	}

	public void showDialog() {
		final AppProperties props = AppProperties.getInstance();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels, for example 32 px at density 2.0.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, 0);

		TextView magnificationLabel = new TextView(activity);
		magnificationLabel.setText(R.string.mapviewmagnifiersettings_magnification);
		layout.addView(magnificationLabel);
		final RadioGroup magnificationGroup = new RadioGroup(activity);
		magnificationGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (MapViewMagnifier.Magnification m : MapViewMagnifier.Magnification.values()) {
			RadioButton button = new RadioButton(activity);
			// Id is 100 plus the factor, for example 102 for 2x; these ids stay apart from the
			// visibility group's 200-based ids only while factors are below 100.
			button.setId(100 + m.factor);
			button.setText(m.factor + "x");
			magnificationGroup.addView(button);
		}
		magnificationGroup.check(100 + props.getMagnifierMagnification());
		layout.addView(magnificationGroup);

		TextView visibilityLabel = new TextView(activity);
		visibilityLabel.setText(R.string.mapviewmagnifiersettings_visibility);
		layout.addView(visibilityLabel);
		// This group keeps RadioGroup's default vertical orientation, unlike the horizontal factor
		// row.
		final RadioGroup visibilityGroup = new RadioGroup(activity);
		for (MapViewMagnifier.VisibilityMode mode : MapViewMagnifier.VisibilityMode.valuesNotDeprecated()) {
			RadioButton button = new RadioButton(activity);
			button.setId(200 + mode.mode);
			// Any mode other than VISIBLE gets the minimized label.
			button.setText(mode == MapViewMagnifier.VisibilityMode.VISIBLE ? R.string.mapviewmagnifiersettings_visible
					: R.string.mapviewmagnifiersettings_minimized);
			visibilityGroup.addView(button);
		}
		visibilityGroup.check(200 + props.getMagnifierVisibilityMode());
		layout.addView(visibilityGroup);

		new AlertDialog.Builder(activity).setTitle(R.string.mapviewmagnifiersettings_title).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With nothing checked the id is -1, which gives -101 here and -201 below;
						// the checks that follow reject both, so the stored setting is kept.
						int magnification = magnificationGroup.getCheckedRadioButtonId() - 100;
						int visibility = visibilityGroup.getCheckedRadioButtonId() - 200;
						if (magnification > 0) {
							props.setMagnifierMagnification(magnification);
						}
						if (visibility >= 0) {
							props.setMagnifierVisibilityMode(visibility);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
