package pl.com.zalneren;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

/**
 * Wood page of the storage filter: species, assortment, article, year (leading part of the
 * sub-stock number) picked from the values in stock, and a sub-stock number typed in. The views
 * are static so StorageFiltrGeneral reads them when saving.
 */
public class StorageFiltrWood extends Fragment implements View.OnClickListener {

	static TextView tvSpecies, tvAssort, tvArticle, tvSubStockYear;
	static EditText etNumber;
	Bundle extras;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.storage_filtr_wood, container, false);
		extras = getActivity().getIntent().getExtras();
		tvSpecies = picker(view, R.id.tvStorageFilterSpecies, R.id.bCleartvStorageFilterSpecies, "Species");
		tvAssort = picker(view, R.id.tvStorageFilterAssortment, R.id.bCleartvStorageFilterAssort, "Assortment");
		tvArticle = picker(view, R.id.tvStorageFilterArticle, R.id.bCleartvStorageFilterArticle, "Article");
		tvSubStockYear = picker(view, R.id.tvStorageFilterYear, R.id.bCleartvStorageFilterYear, "Year");
		etNumber = (EditText) view.findViewById(R.id.tvStorageFilterNumber);
		etNumber.setText(extras.getString("SubStockNr", ""));
		view.findViewById(R.id.bCleartvStorageFilterNumber).setOnClickListener(this);
		view.findViewById(R.id.bSaveStorageFiltrWood).setOnClickListener(this);
		view.findViewById(R.id.bCancelStorageFiltrWood).setOnClickListener(this);
		return view;
	}

	/** A value field that opens its choice list, with its clear button; restored from extras. */
	private TextView picker(View view, int textId, int clearId, String key) {
		TextView tv = (TextView) view.findViewById(textId);
		tv.setText(extras.getString(key, ""));
		tv.setOnClickListener(this);
		ImageView clear = (ImageView) view.findViewById(clearId);
		clear.setTag(tv);
		clear.setOnClickListener(this);
		return tv;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bSaveStorageFiltrWood) {
			Intent result = new Intent(getActivity(), StorageList.class);
			result.putExtra("DateFrom", StorageFiltrGeneral.tvDateFrom.getText().toString());
			result.putExtra("DateTo", StorageFiltrGeneral.tvDateTo.getText().toString());
			result.putExtra("Department", StorageFiltrGeneral.tvDepartment.getText().toString());
			result.putExtra("Section", StorageFiltrGeneral.tvSection.getText().toString());
			result.putExtra("Wydzielenia", StorageFiltrGeneral.tvWydzielenia.getText().toString());
			result.putExtra("Control", StorageFiltrGeneral.tvControl.getText().toString());
			result.putExtra("Species", tvSpecies.getText().toString());
			result.putExtra("Assortment", tvAssort.getText().toString());
			result.putExtra("Article", tvArticle.getText().toString());
			result.putExtra("Year", tvSubStockYear.getText().toString());
			result.putExtra("SubStockNr", etNumber.getText().toString());
			getActivity().setResult(2, result);
			getActivity().finish();
		} else if (id == R.id.bCancelStorageFiltrWood) {
			getActivity().setResult(0, null);
			getActivity().finish();
		} else if (id == R.id.bCleartvStorageFilterNumber) {
			etNumber.setText("");
		} else if (v.getTag() instanceof TextView) {
			((TextView) v.getTag()).setText("");
		} else if (id == R.id.tvStorageFilterSpecies) {
			choose((TextView) v, "c_wood_pos.species_cd", R.string.tvStorageFilterSpecies);
		} else if (id == R.id.tvStorageFilterAssortment) {
			choose((TextView) v, "c_wood_pos.assort_cd", R.string.tvStorageFilterAssortment);
		} else if (id == R.id.tvStorageFilterArticle) {
			choose((TextView) v, "c_wood_pos.art_nr", R.string.tvStorageFilterArticle);
		} else if (id == R.id.tvStorageFilterYear) {
			choose((TextView) v, "substr(c_wood_pos.sub_stock_nr,1,4)", R.string.tvStorageFilterYear);
		}
	}

	/** Lists the distinct values of one column among the positions in stock. */
	private void choose(final TextView target, String column, int title) {
		final ArrayList<String> values = new ArrayList<>();
		try {
			DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			Dao<CWoodPos, Integer> dao = dbo.getDao(CWoodPos.class);
			for (String[] r : dao.queryRaw("SELECT DISTINCT " + column + " FROM c_wood_pos WHERE c_wood_pos.stock_qty > 0 AND "
					+ column + " IS NOT NULL ORDER BY 1").getResults())
				values.add(r[0]);
			dbo.close();
		} catch (SQLException e) {
			throw new RuntimeException("Database query error", e);
		}
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
				.setSingleChoiceItems(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, values),
						values.indexOf(target.getText().toString()), null)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				target.setText(values.get(position));
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
