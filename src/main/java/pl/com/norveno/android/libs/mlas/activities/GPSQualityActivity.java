/*
 * Builds the GPS quality alert settings screen: each of seven inputs gets a
 * PredefinedValuesAdapter of value and label pairs, is filled from the
 * "pl.com.norveno.android.gps_quality" preferences, and gets an OnAlertValueSelected listener for
 * list picks. The update interval and averaging-point fields are ValuePickerDropDown views that
 * also take typed numbers through an OnAlertValueTyped listener with bounds. The five alert fields
 * are DropDownInstantAutoComplete views with list picks only. Stored values are read once in
 * onCreate through the setSimpleIntValue, setIntValue and setFloatValue helpers, and three
 * separator headers get their titles there too.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.ValuePickerDropDown;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueTyped;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Settings screen for GPS quality alerts. Every field reads and writes its own key in the
 * "pl.com.norveno.android.gps_quality" preferences file.
 */
public class GPSQualityActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_quality);

		// Shows the up arrow; its press arrives as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Label for the "off" entry that each alert list puts first, paired with a NO_VALUE
		// constant.
		final String offValue = getString(R.string.gps_notice_off_value);

		// Update interval choices shown as bare numbers, so the label equals the stored value.
		final PredefinedValuesAdapter<Integer> updateIntervalAdapter = new PredefinedValuesAdapter<>(
				this, Arrays.asList(new GpsAlertValue<Integer>(1, "1"),
						new GpsAlertValue<>(2, "2"), new GpsAlertValue<>(3, "3"),
						new GpsAlertValue<>(5, "5"),
						new GpsAlertValue<>(10, "10"),
						new GpsAlertValue<>(20, "20"),
						new GpsAlertValue<>(30, "30"),
						new GpsAlertValue<>(60, "60")

				));

		// Choices for the number of points to average, from 2 to 50.
		final PredefinedValuesAdapter<Integer> avgPointsAdapter = new PredefinedValuesAdapter<>(
				this, Arrays.asList(new GpsAlertValue<Integer>(2, "2"),
						new GpsAlertValue<>(3, "3"), new GpsAlertValue<>(4, "4"),
						new GpsAlertValue<>(5, "5"),
						new GpsAlertValue<>(10, "10"),
						new GpsAlertValue<>(15, "15"),
						new GpsAlertValue<>(20, "20"),
						new GpsAlertValue<>(30, "30"),
						new GpsAlertValue<>(50, "50")

				));

		// Maximum DGPS age in seconds; labels switch to minutes from 60 on, e.g. 60 shows as "1
		// min" and 2700 as "45 min", while the stored value stays in seconds.
		final PredefinedValuesAdapter<Integer> dgpsAgeAdapter = new PredefinedValuesAdapter<>(
				this, Arrays.asList(
				new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, offValue),
				new GpsAlertValue<>(1, "1 s"), new GpsAlertValue<>(2, "2 s"),
				new GpsAlertValue<>(3, "3 s"), new GpsAlertValue<>(4, "4 s"),
				new GpsAlertValue<>(5, "5 s"), new GpsAlertValue<>(6, "6 s"),
				new GpsAlertValue<>(7, "7 s"), new GpsAlertValue<>(8, "8 s"),
				new GpsAlertValue<>(9, "9 s"), new GpsAlertValue<>(10, "10 s"),
				new GpsAlertValue<>(15, "15 s"), new GpsAlertValue<>(20, "20 s"),
				new GpsAlertValue<>(25, "25 s"), new GpsAlertValue<>(30, "30 s"),
				new GpsAlertValue<>(45, "45 s"), new GpsAlertValue<>(60, "1 min"),
				new GpsAlertValue<>(120, "2 min"), new GpsAlertValue<>(180, "3 min"),
				new GpsAlertValue<>(240, "4 min"), new GpsAlertValue<>(300, "5 min"),
				new GpsAlertValue<>(600, "10 min"), new GpsAlertValue<>(900, "15 min"),
				new GpsAlertValue<>(1200, "20 min"), new GpsAlertValue<>(1500, "25 min"),
				new GpsAlertValue<>(1800, "30 min"), new GpsAlertValue<>(2700, "45 min"),
				new GpsAlertValue<>(3600, "60 min")

		));

		// Minimum satellite count: off, or 3 to 15.
		final PredefinedValuesAdapter<Integer> minSatellitesAdapter = new PredefinedValuesAdapter<>(
				this, Arrays.asList(
				new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, offValue),
				new GpsAlertValue<>(3, "3"), new GpsAlertValue<>(4, "4"),
				new GpsAlertValue<>(5, "5"), new GpsAlertValue<>(6, "6"),
				new GpsAlertValue<>(7, "7"), new GpsAlertValue<>(8, "8"),
				new GpsAlertValue<>(9, "9"), new GpsAlertValue<>(10, "10"),
				new GpsAlertValue<>(12, "12"), new GpsAlertValue<>(15, "15")

		));

		// PDOP limits as floats; labels use a decimal comma, so 1.5f shows as "1,5".
		final PredefinedValuesAdapter<Float> pdopAdapter = new PredefinedValuesAdapter<>(this,
				Arrays.asList(
						new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, offValue),
						new GpsAlertValue<>(1.5f, "1,5"),
						new GpsAlertValue<>(2.0f, "2"), new GpsAlertValue<>(3.0f, "3"),
						new GpsAlertValue<>(4.0f, "4"), new GpsAlertValue<>(5.0f, "5"),
						new GpsAlertValue<>(6.0f, "6"), new GpsAlertValue<>(7.0f, "7"),
						new GpsAlertValue<>(8.0f, "8"), new GpsAlertValue<>(9.0f, "9"),
						new GpsAlertValue<>(10.0f, "10")

				));

		// HRMS limits stored in metres, with labels in cm below 1 m, e.g. 0.025f shows as "2,5 cm"
		// and 0.3f as "30 cm".
		final PredefinedValuesAdapter<Float> hrmsAdapter = new PredefinedValuesAdapter<>(this,
				Arrays.asList(
						new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, offValue),
						new GpsAlertValue<>(0.025f, "2,5 cm"),
						new GpsAlertValue<>(0.03f, "3 cm"),
						new GpsAlertValue<>(0.05f, "5 cm"),
						new GpsAlertValue<>(0.1f, "10 cm"),
						new GpsAlertValue<>(0.15f, "15 cm"),
						new GpsAlertValue<>(0.3f, "30 cm"),
						new GpsAlertValue<>(0.5f, "50 cm"),
						new GpsAlertValue<>(1.0f, "1 m"), new GpsAlertValue<>(1.5f, "1,5 m"),
						new GpsAlertValue<>(2.0f, "2 m"), new GpsAlertValue<>(3.0f, "3 m"),
						new GpsAlertValue<>(5.0f, "5 m"), new GpsAlertValue<>(10.0f, "10 m")

				));

		// GPS status choices: off, or the codes 1, 2 and 3 labelled DGPS, RTK Float and RTK Fix.
		final PredefinedValuesAdapter<Integer> gpsStatusAdapter = new PredefinedValuesAdapter<>(
				this, Arrays.asList(
				new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, offValue),
				new GpsAlertValue<>(1, "DGPS"), new GpsAlertValue<>(2, "RTK Float"),
				new GpsAlertValue<>(3, "RTK Fix")

		));

		// Made focusable in touch mode so the field can be typed into as well as picked from the
		// list.
		final ValuePickerDropDown intervalAutocomplete = (ValuePickerDropDown) findViewById(R.id.input_gps_interval);
		intervalAutocomplete.setFocusableInTouchMode(true);
		intervalAutocomplete.setAdapter(updateIntervalAdapter);
		// Default 1 applies when the key is absent; the text is set before the text watcher below
		// is attached, so this initial setText is not seen by OnAlertValueTyped.
		setSimpleIntValue("gpsInterval", 1, intervalAutocomplete, updateIntervalAdapter);
		intervalAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>(
				"pl.com.norveno.android.gps_quality", intervalAutocomplete, "gpsInterval")

		);

		// Typed input gets the bounds 1 and 3600 and an error message resource; that range reaches
		// past the largest list entry, 60.
		intervalAutocomplete.addTextChangedListener(
				new OnAlertValueTyped(intervalAutocomplete,
						"pl.com.norveno.android.gps_quality", "gpsInterval", 1, 3600,
						R.string.gps_notice_label_update_interval_wrong_value)

		);

		final ValuePickerDropDown avgPointsAutocomplete = (ValuePickerDropDown) findViewById(R.id.input_gps_points_to_avg);
		avgPointsAutocomplete.setFocusableInTouchMode(true);
		avgPointsAutocomplete.setAdapter(avgPointsAdapter);
		// Default of 10 points when nothing is stored; as above, the text is set before the
		// watcher is attached.
		setSimpleIntValue("gpsAvgPoints", 10, avgPointsAutocomplete, avgPointsAdapter);
		avgPointsAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>(
				"pl.com.norveno.android.gps_quality", avgPointsAutocomplete, "gpsAvgPoints")

		);
		// Bounds 2 to 3000 here, against a list that stops at 50.
		avgPointsAutocomplete.addTextChangedListener(
				new OnAlertValueTyped(avgPointsAutocomplete,
						"pl.com.norveno.android.gps_quality", "gpsAvgPoints", 2, 3000,
						R.string.gps_notice_label_avg_points_wrong_value)

		);

		// None of the five alert fields from here on gets a text watcher, so only list clicks
		// reach the preferences, through OnAlertValueSelected.
		final DropDownInstantAutoComplete gpsStatusAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_gps_status);
		gpsStatusAutocomplete.setAdapter(gpsStatusAdapter);
		// No default passed: the three-argument setIntValue falls back to NO_VALUE_INT, which is
		// the value of the "off" entry at the top of the list.
		setIntValue("gpsStatusKey", gpsStatusAutocomplete, gpsStatusAdapter);
		gpsStatusAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>(
				"pl.com.norveno.android.gps_quality", gpsStatusAutocomplete,
				"gpsStatusKey")

		);

		final DropDownInstantAutoComplete dgpsAgeAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_max_dgps_age);
		dgpsAgeAutocomplete.setAdapter(dgpsAgeAdapter);
		setIntValue("maxDgpsAge", dgpsAgeAutocomplete, dgpsAgeAdapter);
		dgpsAgeAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>(
				"pl.com.norveno.android.gps_quality", dgpsAgeAutocomplete, "maxDgpsAge")

		);

		final DropDownInstantAutoComplete pdopAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_pdop);
		pdopAutocomplete.setAdapter(pdopAdapter);
		// Float keys are read with getFloat, so a key stored under another type would make
		// SharedPreferences throw ClassCastException.
		setFloatValue("maxPdop", pdopAutocomplete, pdopAdapter);
		pdopAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Float>(
				"pl.com.norveno.android.gps_quality", pdopAutocomplete, "maxPdop")

		);

		final DropDownInstantAutoComplete hrmsAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_hrms);
		hrmsAutocomplete.setAdapter(hrmsAdapter);
		setFloatValue("maxHrms", hrmsAutocomplete, hrmsAdapter);
		hrmsAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Float>(
				"pl.com.norveno.android.gps_quality", hrmsAutocomplete, "maxHrms")

		);

		final DropDownInstantAutoComplete minSatellitesAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_min_satellites);
		minSatellitesAutocomplete.setAdapter(minSatellitesAdapter);
		setIntValue("minSatelliteCount", minSatellitesAutocomplete, minSatellitesAdapter);
		minSatellitesAutocomplete.setOnItemClickListener(
				new OnAlertValueSelected<Integer>(
						"pl.com.norveno.android.gps_quality", minSatellitesAutocomplete,
						"minSatelliteCount")

		);

		// The three group headers each hold a title with the same id, so each title is looked up
		// inside its own group view; a lookup on the activity would find only the first.
		final View gpsSeparator = findViewById(R.id.gps_group);
		final TextView gpsGroupHeader = (TextView) gpsSeparator
				.findViewById(R.id.settings_separator_item_title);
		gpsGroupHeader.setText(getString(R.string.gps_notice_header_gps));
		final View avgSeparator = findViewById(R.id.avg_group);
		final TextView avgGroupHeader = (TextView) avgSeparator
				.findViewById(R.id.settings_separator_item_title);
		avgGroupHeader.setText(getString(R.string.gps_notice_header_avg));
		final View posSeparator = findViewById(R.id.interval_group);
		final TextView posGroupHeader = (TextView) posSeparator
				.findViewById(R.id.settings_separator_item_title);
		posGroupHeader.setText(getString(R.string.gps_notice_header_position));
	}

	/**
	 * Clears whatever view has focus when the screen comes back, so a focusable picker does not
	 * start out focused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final View current = getCurrentFocus();
		if (current != null) {
			current.clearFocus();
		}
	}

	/**
	 * Reads an int key with the given default, marks it as selected in the adapter and shows the
	 * number itself as text, so even a typed value with no list entry is displayed.
	 */
	private void setSimpleIntValue(String paramValue, int defaultValue, TextView label,
								   PredefinedValuesAdapter<Integer> adapter) {

		int value = getSharedPreferences("pl.com.norveno.android.gps_quality",
				Context.MODE_PRIVATE).getInt(paramValue, defaultValue);
		adapter.setSelectedValue(value);
		label.setText(String.valueOf(value));

	}

	/**
	 * Like setSimpleIntValue, but the text is the adapter's display value for the selection rather
	 * than the raw number.
	 */
	private void setIntValue(String paramValue, int defaultValue, TextView label,
							 PredefinedValuesAdapter<Integer> adapter) {

		int value = getSharedPreferences("pl.com.norveno.android.gps_quality",
				Context.MODE_PRIVATE).getInt(paramValue, defaultValue);
		adapter.setSelectedValue(value);
		label.setText(adapter.getDisplayValueForSelectedValue());

	}

	/**
	 * Uses NO_VALUE_INT as the default, so a missing key selects the "off" entry.
	 */
	private void setIntValue(String paramValue, TextView label,
							 PredefinedValuesAdapter<Integer> adapter) {
		setIntValue(paramValue, GpsQualityProperties.NO_VALUE_INT, label, adapter);
	}

	/**
	 * Float variant with NO_VALUE_FLOAT as the default, which gives the same "off" selection for
	 * PDOP and HRMS.
	 */
	private void setFloatValue(String paramValue, TextView label,
							   PredefinedValuesAdapter<Float> adapter) {

		float value = getSharedPreferences("pl.com.norveno.android.gps_quality",
				Context.MODE_PRIVATE).getFloat(paramValue, GpsQualityProperties.NO_VALUE_FLOAT);
		adapter.setSelectedValue(value);
		label.setText(adapter.getDisplayValueForSelectedValue());

	}

	/**
	 * The up button goes through onBackPressed, returning to whatever screen opened this one;
	 * other items get the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
