/*
 * Shows and stores GPS notice settings in one private preference file. onCreate loads the stored
 * notice-mode bit field into three switches, and the stored distance, survey-point and quality
 * values into three drop-down fields, each backed by a fixed list of value/label pairs. Switch
 * flips come back to onCheckedChanged, which toggles one bit of the stored field. Drop-down picks
 * go to OnAlertValueSelected objects that are given the same file name and key that were read. The
 * action bar's home arrow acts as back.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import pl.com.norveno.android.gps.GpsPacketValidator.GpsPacketAlert;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Settings screen for GPS notices. Every value is read from the
 * "pl.com.norveno.android.gps_validator" preference file under the keys noticeMode, maxGotoDist,
 * newSurveyPoint and gpsQuality.
 */
public class NotificationConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_config);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		String notSetListItem = getString(R.string.gps_notice_off_value);
		
		// notice mode bit flags: 1 = vibrate, 2 = beep, 4 = toast
		int notificationModes = getDefaultNotficationModes();
		Switch vibrateCheckbox = (Switch) findViewById(R.id.checkbox_vibrate);
		vibrateCheckbox.setChecked(isSet(notificationModes, GpsPacketAlert.NOTICE_VIBRATE));
		// The listener is attached only after setChecked, so loading the stored state does not
		// call onCheckedChanged and flip a bit.
		vibrateCheckbox.setOnCheckedChangeListener(this);
		Switch beepCheckbox = (Switch) findViewById(R.id.checkbox_beep);
		beepCheckbox.setChecked(isSet(notificationModes, GpsPacketAlert.NOTICE_BEEP));
		beepCheckbox.setOnCheckedChangeListener(this);
		Switch toastCheckbox = (Switch) findViewById(R.id.checkbox_toast);
		toastCheckbox.setChecked(isSet(notificationModes, GpsPacketAlert.NOTICE_TOAST));
		toastCheckbox.setOnCheckedChangeListener(this);
		
		// Survey point and GPS quality each offer only off (the NO_VALUE_INT sentinel) or on (1).
		// The two lists are built separately, so each adapter keeps its own selected value.
		PredefinedValuesAdapter<Integer> surveyPointAdapter = new PredefinedValuesAdapter<>(this,
				Arrays.asList(new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, notSetListItem),
						new GpsAlertValue<Integer>(1, getString(R.string.gps_notice_on_value))));
		
		PredefinedValuesAdapter<Integer> gpsQualityAdapter = new PredefinedValuesAdapter<>(this,
				Arrays.asList(new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, notSetListItem),
						new GpsAlertValue<Integer>(1, getString(R.string.gps_notice_on_value))));
		
		// Values are metres, as the labels show: 0.025f is shown as 2,5 cm and 5000.0f as 5 km.
		PredefinedValuesAdapter<Float> maxGotoAdapter = new PredefinedValuesAdapter<>(this,
				Arrays.asList(new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, notSetListItem),
						new GpsAlertValue<Float>(0.025f, "2,5 cm"),
						new GpsAlertValue<Float>(0.05f, "5 cm"),
						new GpsAlertValue<Float>(0.1f, "10 cm"),
						new GpsAlertValue<Float>(0.2f, "20 cm"),
						new GpsAlertValue<Float>(0.5f, "50 cm"),
						new GpsAlertValue<Float>(1.0f, "1 m"),
						new GpsAlertValue<Float>(2.0f, "2 m"),
						new GpsAlertValue<Float>(5.0f, "5 m"),
						new GpsAlertValue<Float>(10.0f, "10 m"),
						new GpsAlertValue<Float>(20.0f, "20 m"),
						new GpsAlertValue<Float>(50.0f, "50 m"),
						new GpsAlertValue<Float>(5000.0f, "5 km")));
		
		DropDownInstantAutoComplete maxGotoAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_max_goto);
		maxGotoAutocomplete.setAdapter(maxGotoAdapter);
		setFloatValue("maxGotoDist", maxGotoAutocomplete, maxGotoAdapter);
		maxGotoAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Float>("pl.com.norveno.android.gps_validator",
				maxGotoAutocomplete, "maxGotoDist"));
		
		DropDownInstantAutoComplete surveyPointAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_survey_point);
		surveyPointAutocomplete.setAdapter(surveyPointAdapter);
		// A missing newSurveyPoint key counts as on (1), while a missing gpsQuality key below
		// counts as off.
		setIntValue("newSurveyPoint", surveyPointAutocomplete, surveyPointAdapter, 1);
		surveyPointAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_validator",
				surveyPointAutocomplete, "newSurveyPoint"));
		
		DropDownInstantAutoComplete gpsQualityAutocomplete = (DropDownInstantAutoComplete) findViewById(R.id.input_gps_quality);
		gpsQualityAutocomplete.setAdapter(gpsQualityAdapter);
		setIntValue("gpsQuality", gpsQualityAutocomplete, gpsQualityAdapter, GpsQualityProperties.NO_VALUE_INT);
		gpsQualityAutocomplete.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_validator",
				gpsQualityAutocomplete, "gpsQuality"));
		
		View gpsSeparator = findViewById(R.id.survey_group);
		TextView gpsGroupHeader = (TextView)gpsSeparator.findViewById(R.id.settings_separator_item_title);
		gpsGroupHeader.setText(getString(R.string.gps_notice_header_survey));
		
		View gotoSeparator = findViewById(R.id.goto_group);
		TextView gotoGroupHeader = (TextView)gotoSeparator.findViewById(R.id.settings_separator_item_title);
		gotoGroupHeader.setText(getString(R.string.gps_notice_header_goto));
	}

	/**
	 * Returns 3 when noticeMode has never been written. Both the switches and every toggle start
	 * from this value.
	 */
	private int getDefaultNotficationModes() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("noticeMode", 3);
	}

	private void setIntValue(String paramValue, TextView label,
			PredefinedValuesAdapter<Integer> adapter, int defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences("pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE);
		int value = sharedPreferences.getInt(paramValue, defaultValue);
		// The adapter maps the stored number to its list entry, so the field shows that entry's
		// label rather than the raw number.
		adapter.setSelectedValue(value);
		label.setText(adapter.getDisplayValueForSelectedValue());
	}
	
	private void setFloatValue(String paramValue, TextView label,
			PredefinedValuesAdapter<Float> adapter) {
		SharedPreferences sharedPreferences = getSharedPreferences("pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE);
		// With no saved distance the sentinel is used, which matches the off entry at the head of
		// the list.
		float value = sharedPreferences.getFloat(paramValue, GpsQualityProperties.NO_VALUE_FLOAT);
		adapter.setSelectedValue(value);
		label.setText(adapter.getDisplayValueForSelectedValue());
	}
	
	private boolean isSet(int flags, int value) {
		// True only when every bit of value is set in flags. For example, flags 3 with value 2
		// gives 3 & 2 = 2, which is true; value 4 gives 0, which is false.
		return (flags & value) == value;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// isChecked is not read. Instead, the stored field is re-read and the tapped switch's bit
		// is flipped with XOR: 3 ^ 2 = 1, and 1 ^ 2 = 3. Storage stays in step with the switches
		// because both start from the same stored value.
		int noticeMode = getDefaultNotficationModes();
		if (buttonView.getId() == R.id.checkbox_vibrate) {
			editor.putInt("noticeMode", noticeMode ^ GpsPacketAlert.NOTICE_VIBRATE);
		} else if (buttonView.getId() == R.id.checkbox_beep) {
			editor.putInt("noticeMode", noticeMode ^ GpsPacketAlert.NOTICE_BEEP);
		} else if (buttonView.getId() == R.id.checkbox_toast) {
			editor.putInt("noticeMode", noticeMode ^ GpsPacketAlert.NOTICE_TOAST);
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next toggle already reads the new value.
		editor.apply();
	}

	@SuppressWarnings("unused")
	private boolean hasVibrator() {
		// Asks the system vibrator service whether the device has vibration hardware.
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator.hasVibrator();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow enabled in onCreate behaves like the back key, and the event is
			// consumed.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
