/*
 * Builds a chain of alert dialogs for measurement-tool settings: visible info panels, length and
 * area units, and optionally the encoding. showDialog loads the current values from AppProperties
 * into fields, the sub-dialogs edit those fields, and their dismiss listeners save the fields and
 * reopen the menu one level up. Encoding is changed through the MeasurementEncodingDialog
 * fragment, which writes AppProperties itself. The context must be an Activity for that fragment
 * to be shown.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementToolSettingsDialog {

	public final static String TAG = MeasurementToolSettingsDialog.class.getSimpleName();

	public static enum InfoPanels {
		COORDINATES_IN_WGS, COORDINATES_IN_MAP;

		/**
		 * Matches current names exactly and case-sensitively; only the legacy name is compared
		 * case-insensitively. For example "coordinates_in_wgs" throws, but "coordinates_in_pl"
		 * returns COORDINATES_IN_MAP.
		 */
		public static InfoPanels findInfoPanelByName(String name) {
			for (InfoPanels panel : values()) {
				if (panel.toString().equals(name)) {
					return panel;
				}
			}
			// "COORDINATES_IN_PL" is mapped to COORDINATES_IN_MAP
			if ("COORDINATES_IN_PL".equalsIgnoreCase(name)) {
				return COORDINATES_IN_MAP;
			}
			throw new IllegalArgumentException("There is no such panel: " + name);
		}
	}

	public static enum MeasurementFeedback {
		VIBRATE, SOUND,
	}

	private AppProperties appProperties = null;
	private List<String> selectedPanels;
	private String selectedAreaUnits;
	private String selectedLengthUnits;
    private String encoding;
	private final Context context;

	public MeasurementToolSettingsDialog(Context ctx) {
		super();
		context = ctx;
		appProperties = AppProperties.getInstance();
		selectedPanels = new ArrayList<String>();
	}

	/**
	 * A null panel array yields an empty list; the list is copied into an ArrayList because the
	 * panels dialog adds and removes entries.
	 */
	private void loadValues() {
		String[] visiblePanels = appProperties.getMeasurementToolVisibleInfoPanels();
		if (visiblePanels == null) {
			selectedPanels = new ArrayList<String>();
		} else
			selectedPanels = new ArrayList<String>(Arrays.asList(visiblePanels));
		selectedAreaUnits = appProperties.getMeasurementAreaUnit();
		selectedLengthUnits = appProperties.getMeasurementLengthUnit();
        encoding = AppProperties.getInstance().getMeasurementCharset();
	}

	/**
	 * Writes panels and both units; it always returns true, so every dismiss listener reopens its
	 * parent menu.
	 */
	private boolean saveValues() {
		appProperties.setMeasurementToolVisibleInfoPanels(selectedPanels.toArray(new String[selectedPanels.size()]));
		appProperties.setMeasurementAreaUnit(selectedAreaUnits);
		appProperties.setMeasurementLengthUnit(selectedLengthUnits);
		return true;
	}

    /**
     * When survey encoding is not ENABLED, the last entry (encoding) is dropped, e.g. 3 options
     * become 2. Case 2 in showDialog can then never be chosen.
     */
    private String[] preapareMeasurementOptions() {
		String[] measurementOptions = {
			context.getString(R.string.layerMeasurementTool_settings_panels_title),
			context.getString(R.string.layerMeasurementTool_settings_measurement_units),
			context.getString(R.string.layerMeasurementTool_settings_encoding)
		};

		if (!AppFeatures.getInstance().stateOfSurveyEncoding().equals(AppFeatureState.ENABLED)) {
			String[] optionsWithoutEncoding = new String[measurementOptions.length-1];
			System.arraycopy(measurementOptions, 0, optionsWithoutEncoding, 0, measurementOptions.length-1);
			measurementOptions = optionsWithoutEncoding;
		}

	    return measurementOptions;
    }


    public void showDialog() {

		// Values are reloaded on every opening, so the menu reflects what the sub-dialog dismiss
		// listener has just saved.
		loadValues();

		String[] measurementOptions = preapareMeasurementOptions();

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.layerMeasurementTool_settings_label)
				.setNeutralButton(R.string.close, null)
				.setItems(measurementOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								showPanelsDialog();
								break;
							case 1:
								showUnitsDialog();
								break;
                            case 2:
                                showEncodingDialog();
                                break;
							default:
								break;
						}

					}
				}).create();

		dialog.show();
	}

    /**
     * Casts the context to Activity to reach its fragment manager; a non-Activity context fails
     * here with ClassCastException.
     */
    private void showEncodingDialog() {
        MeasurementEncodingDialog encodingDialog = new MeasurementEncodingDialog();
        Bundle args = new Bundle();
        args.putString(MeasurementEncodingDialog.ENCODING_KEY, encoding);
        encodingDialog.setArguments(args);
        ((Activity) context).getFragmentManager().beginTransaction().add(encodingDialog, MeasurementEncodingDialog.TAG)
                .commit();
    }

	private void showUnitsDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.layerMeasurementTool_settings_measurement_units)
				.setItems(new String[] { context.getString(R.string.layerMeasurementTool_settings_distance_unit),
						context.getString(R.string.layerMeasurementTool_settings_area_unit) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									showLengthUnitsDialog();
								} else if (which == 1) {
									showAreaUnitsDialog();
								}

							}
						}).setNeutralButton(R.string.close, null).show();
	}

	/**
	 * Used by the panels dialog: closing it saves the values and reopens the main menu.
	 */
	private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (saveValues())
				showDialog();
		}
	};

	/**
	 * Used by the length and area dialogs: closing either one saves the values and returns to the
	 * units menu, not the main menu.
	 */
	private DialogInterface.OnDismissListener subUnitsDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (saveValues())
                showUnitsDialog();
		}
	};

	private void showLengthUnitsDialog() {
		LengthUnits[] units = LengthUnits.getOrderedValues(context);
		String[] unitNames = new String[units.length];
		// Stays 0 when the stored unit matches no entry, so the first ordered unit is preselected.
		int selectedItem = 0;
		for (int i = 0; i < units.length; ++i) {
			unitNames[i] = context.getString(units[i].unitResId);
			if (selectedLengthUnits.equalsIgnoreCase(units[i].toString())) {
				selectedItem = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setSingleChoiceItems(unitNames, selectedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the field changes here; the value is persisted when the dialog is
						// dismissed.
						selectedLengthUnits = units[which].toString();
					}
				}).setTitle(R.string.layerMeasurementTool_settings_distance_unit)
				.setNeutralButton(R.string.close, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(subUnitsDismissListener);
		dialog.show();
	}

	private void showAreaUnitsDialog() {
		AreaUnits[] units = AreaUnits.getOrderedValues(context);
		String unitNames[] = new String[units.length];
		int selectedItem = 0;
		for (int i = 0; i < units.length; ++i) {
			// Units without a resource id leave a null name at their index but still occupy a
			// position, so the index keeps matching units[which].
			if (units[i].unitResId != null) {
				unitNames[i] = context.getString(units[i].unitResId);
				if (selectedAreaUnits.equalsIgnoreCase(units[i].toString())) {
					selectedItem = i;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setSingleChoiceItems(unitNames, selectedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedAreaUnits = units[which].toString();
					}
				}).setTitle(R.string.layerMeasurementTool_settings_area_unit).setNeutralButton(R.string.close, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(subUnitsDismissListener);
		dialog.show();
	}

	private void showPanelsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Each checkbox starts checked if its panel name is in selectedPanels. Toggling a box adds
		// its name to the list or removes it.
		boolean[] selectedItems = new boolean[InfoPanels.values().length];

		InfoPanels[] modes = InfoPanels.values();
		String[] panelNames = new String[modes.length];
		for (int i = 0; i < modes.length; ++i) {
			panelNames[i] = getEnumNameFromResources(modes[i]);
			if (selectedPanels.contains(modes[i].toString())) {
				selectedItems[i] = true;
			} else {
				selectedItems[i] = false;
			}
		}

		builder.setMultiChoiceItems(panelNames, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					selectedPanels.add(InfoPanels.values()[which].toString());
				} else if (selectedPanels.contains(InfoPanels.values()[which].toString())) {
					selectedPanels.remove(InfoPanels.values()[which].toString());
				}
			}
		});
		builder.setNeutralButton(R.string.close, null);
		builder.setTitle(R.string.layerMeasurementTool_settings_panels_title);

		AlertDialog alert = builder.create();
		alert.setOnDismissListener(subDialogDismissListener);
		alert.show();
	}

	/**
	 * Returns the resource name of an enum value, or <code>value.name()</code> if no resource is found.
	 */
	private String getEnumNameFromResources(Enum<?> value) {
		// Falls back to the constant's name when no string resource exists for it.
		String enumName = ResourcesHelper.getStringForEnum(context, value);
		if (enumName == null) {
			// no resources... just use default method
			enumName = value.name();
		}
		return enumName;
	}

    public static class ViewHolder {
		public CheckBox checkBox;
		public TextView nameText;
	}

}
