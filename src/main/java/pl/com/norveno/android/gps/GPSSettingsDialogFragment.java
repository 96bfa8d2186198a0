/*
 * Shows a dialog for picking one of the GPS readers registered with GpsComponentFactory, toggling
 * the GPS info panel, and opening the chosen reader's configuration. setGpsComponent must be
 * called before the view is created, because onCreateView reads the current source from it.
 * Checking a radio button switches the component's localization source and, when that reader needs
 * configuration that is not yet set, opens its config dialog or activity. When a config dialog
 * reports dismissal, an unconfigured reader other than the two internal ones is replaced by the
 * factory default. updateUi shows the configure button only for readers that have a config.
 */
package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GPSSettingsDialogFragment extends DialogFragment implements
		GpsComponentConfigDialogFeedback, View.OnClickListener {
	static final boolean DEBUG = false;
	final static String TAG = GPSSettingsDialogFragment.class.getSimpleName();

	/**
	 * Set through setGpsComponent; onCreateView and the listeners use it without null checks.
	 */
	private GpsMapComponent gpsMapComponent = null;
	private RadioButton[] radioButtons;
	private RadioGroup gpsMode;
	private Button configButton;
	private CheckBox gpsInfoPanel;

	private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";

	/** Set GpsMapComponent view to be used. */
	public void setGpsComponent(GpsMapComponent gpsComponent) {
		this.gpsMapComponent = gpsComponent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_gps_settings, container,
				false);

		ArrayList<GpsReader> components = GpsComponentFactory.getInstance()
				.getRegisteredGpsComponents();

		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(R.id.gps_settings_linearLayout);
		// Creates one radio button per registered reader. Each button's view id is the reader's
		// name resource id, which is how checkGpsSource and changeListener map between buttons and
		// readers.
		radioButtons = new RadioButton[components.size()];

		gpsMode = new RadioGroup(getActivity());
		gpsMode.setOrientation(RadioGroup.VERTICAL);
		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = new RadioButton(getActivity());
			radioButtons[i].setId(components.get(i).getNameResId());
			radioButtons[i].setText(components.get(i).getNameResId());
			gpsMode.addView(radioButtons[i]);
		}
		linearLayout.addView(gpsMode);

		// Runs before changeListener is attached, so checking the current source here does not
		// re-enter the listener or open a config screen.
		checkGpsSource(gpsMapComponent.getGpsComponent());
		getDialog().setTitle(R.string.gps_localization_title);

		// gps info panel
		if (GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
			gpsInfoPanel = (CheckBox) view.findViewById(R.id.gps_info_panel);
			gpsInfoPanel.setOnClickListener(gpsInfoPanelListener);
			gpsInfoPanel.setChecked(AppProperties.getInstance()
					.getGpsInfoPanelVisibility());
			gpsInfoPanel.setVisibility(View.VISIBLE);
		}

		configButton = (Button) view.findViewById(R.id.configure);
		configButton.setOnClickListener(this);

		view.findViewById(R.id.close).setOnClickListener(this);

		getDialog().setCanceledOnTouchOutside(true);

		// configButton is assigned only just above, so the updateUi call made inside
		// checkGpsSource could not yet show or hide the button.
		updateUi();
		gpsMode.setOnCheckedChangeListener(changeListener);

		return view;
	}

	/**
	 * Checks the first button whose id equals the reader's name resource id. If no button matches,
	 * nothing is checked, but the reader is still set as the source.
	 */
	private void checkGpsSource(GpsReader gpsReader) {
		for (RadioButton rb : radioButtons) {
			if (gpsReader.getNameResId() == rb.getId()) {
				rb.setChecked(true);
				break;
			}

		}
		gpsMapComponent.setLocalizationSource(gpsReader);
		updateUi();
	}

	@Override
	public void onDismissConfigDialog() {
		// Internal readers are exempt from the fallback even when unconfigured. For other readers,
		// checkGpsSource checks the default reader's button; because changeListener is attached by
		// then, that check can fire it and set the source again.
		if (!gpsMapComponent.isConfigured()
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea) {
			Toast.makeText(getActivity(), R.string.gps_not_configured,
					Toast.LENGTH_LONG).show();
			gpsMapComponent.setLocalizationSource(GpsComponentFactory
					.getInstance().getDefaultGpsComponent());
			checkGpsSource(GpsComponentFactory.getInstance()
					.getDefaultGpsComponent());
		}
		updateUi();
	}

	/**
	 * Enable or disable configuration button.
	 */
	private void updateUi() {
		if (gpsMapComponent != null) {
			if (configButton != null) {
				if (gpsMapComponent.hasConfig()) {
					configButton.setVisibility(View.VISIBLE);
				} else {
					configButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * checkedId is a reader's name resource id; the factory resolves it back to a reader. The
	 * config screen opens only when one is needed and not yet set.
	 */
	private final RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			gpsMapComponent.setLocalizationSource(GpsComponentFactory
					.getInstance().getGpsComponentByResId(checkedId));
			updateUi();
			if (gpsMapComponent.hasConfig() && !gpsMapComponent.isConfigured()) {
				showGpsConfig();
			}
		}
	};

	View.OnClickListener gpsInfoPanelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// gps info panel
			if (v.getId() == R.id.gps_info_panel) {
				AppProperties.getInstance().setGpsInfoPanelVisibility(
						((CheckBox) v).isChecked());
			}
		}
	};

	private void showGpsConfig() {
		// If a last packet exists, its latitude and longitude are passed to the config screen
		// under the keys latitude and longitude; otherwise no arguments are passed.
		Bundle positionArgs = null;
		GpsPacketData gpsPacketData = gpsMapComponent.getLastGpsPacket();
		if (gpsPacketData != null) {
			positionArgs = new Bundle(2);
			positionArgs.putDouble("latitude", gpsPacketData.latitude);
			positionArgs.putDouble("longitude", gpsPacketData.longitude);
		}
		if (GpsReader.ConfigType.CONFIG_DIALOG.equals(gpsMapComponent.getConfigType())) {
			DialogFragment dialog = gpsMapComponent
					.getConfigDialog(this);
			if (positionArgs != null) {
				dialog.setArguments(positionArgs);
			}

			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			// Removes any dialog already under the same tag in the same transaction, so at most
			// one config dialog stays attached. commitAllowingStateLoss lets the commit run after
			// the activity state is saved, though the change may then be lost on restore.
			Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
			if (dlgFragment != null) {
				trans.remove(dlgFragment);
			}
			trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
			trans.commitAllowingStateLoss();
		} else if (GpsReader.ConfigType.CONFIG_ACTIVITY.equals(gpsMapComponent
				.getConfigType())) {
			Intent configIntent = gpsMapComponent.getConfigActivityIntent();
			if (positionArgs != null) {
				configIntent.putExtras(positionArgs);
			}
			startActivity(configIntent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			dismiss();
		} else if (v.getId() == R.id.configure) {
			// Unlike changeListener, this opens the config screen even when the reader is already
			// configured.
			if (gpsMapComponent.hasConfig()) {
				showGpsConfig();
			}
		}		
	}
}
