/*
 * Validates the feature configuration held in string resources. The constructor fills a map from
 * each resource id to the feature's entry name and its permitted states. It then reads every
 * mapped resource and throws IllegalArgumentException if its state is not permitted. The map is
 * private with no accessors, so that check is the object's only effect. Sixteen features are
 * listed, several allowing fewer than all three states: the map picker cannot be disabled, and
 * two-state features reject read-only.
 */
package pl.com.norveno.android.libs.features;

import android.content.Context;

import java.util.HashMap;

import pl.com.norveno.android.libs.R;

public class AppFeaturesList {

	/**
	 * Keyed by string resource id; as a HashMap its iteration order is unspecified, so when
	 * several features are invalid, which one is reported is not fixed.
	 */
	private final HashMap<Integer, AppFeature> availableFeatures = new HashMap<Integer, AppFeature>();
	
	public AppFeaturesList(Context context) {
		// The map must be filled first: validating an empty map would pass without checking
		// anything.
		loadFeaturesConfig(context);
		validateAll(context);
	}

	private void loadFeaturesConfig(Context context) {
		// The entry name is kept only to name the feature in the error message; this feature has
		// no DISABLED state, so "F" fails validation.
		availableFeatures.put(R.string.app_feature_map_picker,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_picker),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY
		}));
		
		availableFeatures.put(R.string.app_feature_rasters,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_rasters),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		// Vector layers allow only ENABLED and READ_ONLY; the trailing comma is legal in an array
		// initializer.
		availableFeatures.put(R.string.app_feature_vectors,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_vectors),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
		}));
		
		availableFeatures.put(R.string.app_feature_online_layers,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_online_layers),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		// Two-state feature: "RO" is rejected.
		availableFeatures.put(R.string.app_feature_tcloud_access,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_tcloud_access),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_dropbox_support,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_dropbox_support),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_map_layer_attributes,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_layer_attributes),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_map_layer_styles,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_layer_styles),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_cache_download,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_cache_download),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_survey,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_survey_layer_styles,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_layer_styles),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_survey_layer_attributes,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_layer_attributes),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.READ_ONLY,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_projects_manager,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_projects_manager),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_advanced_gps_receiver,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_advanced_gps_receiver),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_survey_encoding,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_encoding),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
		availableFeatures.put(R.string.app_feature_app_updates,
				new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_app_updates),
						new AppFeatureState[] {
								AppFeatureState.ENABLED,
								AppFeatureState.DISABLED
		}));
		
	}
	
	private void validateAll(Context context) {
		for (Integer resId : availableFeatures.keySet()) {
			// An unknown code throws from valueOfByresource before the permitted-state check, and
			// that lookup already ignores case. For example, "ro" for app_feature_tcloud_access
			// gives READ_ONLY, which is not in its ENABLED/DISABLED list, so the constructor
			// throws.
			AppFeatureState state = AppFeatureState.valueOfByresource(context.getString(resId).toUpperCase());
			boolean validated = false;
			// Linear scan over at most three permitted states.
			for (AppFeatureState rightState : availableFeatures.get(resId).availableStates) {
				if (state.equals(rightState)) {
					validated = true;
					break;
				}
			}
			if (!validated) throw new IllegalArgumentException("State " + state.toString() + " is not available for feature " + availableFeatures.get(resId).featureName);
		}
	}
	
	
	/**
	 * Non-static inner holder of a feature's entry name and permitted states; the array is stored
	 * as given.
	 */
	private class AppFeature {
		public final String featureName;
		public final AppFeatureState[] availableStates;
		public AppFeature(String featureName, AppFeatureState[] availableStates) {
			this.featureName = featureName;
			this.availableStates = availableStates;
		}
	}
	
}
