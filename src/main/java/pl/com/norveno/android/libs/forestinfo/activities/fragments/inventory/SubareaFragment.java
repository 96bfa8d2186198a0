/*
 * Fills the subarea description view of the inventory. A background task runs four queries for the
 * current subarea and merges the first row of each into one map from lower-case column name to
 * value. On the UI thread, each value is then written into the TextView that FIELDS lists for that
 * column. Three queries each produce one derived column: the forest characters and the protection
 * categories joined with ", ", and the first species of the top-ranked storey. A failing query
 * stops the queries after it, but the values already gathered are still shown.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;

/**
 * Inventory tab: the description of the subarea (f_subarea), its forest characters, protection
 * categories and dominant species. Columns the database lacks stay empty.
 */
public class SubareaFragment extends Fragment {
	private static final String TAG = SubareaFragment.class.getSimpleName();

	/** view id, column of the query below */
	private static final Object[][] FIELDS = {
			{ R.id.forestinfo_inventory_subarea_area_type, "area_type_cd" },
			{ R.id.forestinfo_inventory_subarea_sub_area, "sub_area" },
			{ R.id.forestinfo_inventory_subarea_stand_struct, "stand_struct_cd" },
			{ R.id.forestinfo_inventory_subarea_silviculture, "silviculture_cd" },
			{ R.id.forestinfo_inventory_subarea_rotation_age, "rotation_age" },
			{ R.id.forestinfo_inventory_subarea_forest_pec, "forest_pec" },
			{ R.id.forestinfo_inventory_subarea_prot_category, "prot_category" },
			{ R.id.forestinfo_inventory_subarea_species, "species" },
			{ R.id.forestinfo_inventory_subarea_site_type, "site_type_cd" },
			{ R.id.forestinfo_inventory_subarea_moisure, "moisture_cd" },
			{ R.id.forestinfo_inventory_subarea_degradation, "degradation_cd" },
			{ R.id.forestinfo_inventory_subarea_soil_kind, "soil_kind_cd" },
			{ R.id.forestinfo_inventory_subarea_soil_subtype, "soil_subtype_cd" },
			{ R.id.forestinfo_inventory_subarea_veg_cover, "veg_cover_cd" } };

	/**
	 * Set in onCreateView before the task starts; the background task reaches the database through
	 * it.
	 */
	private ForestInfoActivity mForestInfo;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is made and no query runs.
		if (container == null)
			return null;
		mForestInfo = (ForestInfoActivity) getActivity();
		mView = inflater.inflate(R.layout.forestinfo_inventory_subarea, container, false);
		// The subarea id is the task's single argument, and the whole varargs array is passed to
		// each queryRaw as the value bound to its one ?.
		new AsyncTask<String, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... arodId) {
				// Later put calls overwrite an earlier key of the same lower-case name, so the
				// query order decides which value wins.
				Map<String, String> values = new HashMap<String, String>();
				try {
					Dao<FArodes, Integer> dao = mForestInfo.getDb().getDao(FArodes.class);
					put(values, dao.queryRaw("SELECT * FROM f_subarea WHERE arodes_int_num=?", arodId));
					// group_concat always returns one row; with no matching rows its value is
					// null, so put skips it and the view stays empty. Codes A and B give "A, B".
					put(values, dao.queryRaw("SELECT group_concat(forest_pec_cd, ', ') AS forest_pec FROM f_arod_stand_pec WHERE arodes_int_num=?", arodId));
					put(values, dao.queryRaw("SELECT group_concat(prot_category_cd, ', ') AS prot_category FROM f_arod_category WHERE arodes_int_num=?", arodId));
					// Sorting by storey rank, then species rank, with LIMIT 1 keeps one species.
					// The inner JOIN leaves out species whose storey row is missing.
					put(values, dao.queryRaw("SELECT f_storey_species.species_cd AS species FROM f_storey_species JOIN f_arod_storey"
							+ " ON f_arod_storey.arodes_int_num=f_storey_species.arodes_int_num AND f_arod_storey.storey_cd=f_storey_species.storey_cd"
							+ " WHERE f_storey_species.arodes_int_num=? ORDER BY f_arod_storey.storey_rank_order, f_storey_species.species_rank_order LIMIT 1", arodId));
				} catch (SQLException e) {
					// Values put by the queries that ran before the failure stay in the map and
					// are still displayed.
					Log.w(TAG, "Subarea description", e);
				}
				return values;
			}

			@Override
			protected void onPostExecute(Map<String, String> values) {
				// A column that was never put gives null, so its TextView is set to empty text.
				for (Object[] field : FIELDS) {
					TextView tv = (TextView) mView.findViewById((Integer) field[0]);
					// A FIELDS id not present in the inflated layout is skipped.
					if (tv != null)
						tv.setText(values.get(field[1]));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mForestInfo.getArod().getId().toString());
		return mView;
	}

	/**
	 * Keeps the first row's non-null values under their lower-case column names.
	 */
	private static void put(Map<String, String> values, GenericRawResults<String[]> raw) throws SQLException {
		// Names and row values share the same index; getFirstResult reads one row only, and no row
		// leaves the map unchanged. Lower-casing makes the keys match the lower-case names in
		// FIELDS, whatever case the database reports.
		List<String> names = Arrays.asList(raw.getColumnNames());
		String[] row = raw.getFirstResult();
		if (row == null)
			return;
		for (int i = 0; i < row.length; i++) {
			if (row[i] != null)
				values.put(names.get(i).toLowerCase(), row[i]);
		}
	}
}
