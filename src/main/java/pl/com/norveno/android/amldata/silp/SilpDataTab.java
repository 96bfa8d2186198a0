/*
 * Lets the user choose which import data types to fetch, a year range, and whether the import is
 * an update, and packs those choices into a SilpImportConfig through getDataRange. OptionsAdapter
 * draws one checkbox per visible SilpImportOptions value and keeps the chosen set. Each click
 * reapplies the dependency rules and enables the year field only if a selected option needs dates.
 * The year field opens SilpYearsPickerDialog, which reports back through onYearsPicked. Toggling
 * the update checkbox puts the adapter into update mode, where options not available in updates
 * are locked.
 */
package pl.com.norveno.android.amldata.silp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;

public class SilpDataTab extends Fragment implements SilpYearsPickerDialog.YearsPicked,
		CompoundButton.OnCheckedChangeListener {
	private CheckBox isUpdate;
	private ListView optionsList;
	private int yearFrom;
	private int yearTo;
	private EditText yearsEdit;
	private OptionsAdapter optionsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both ends default to the current year, so the range covers one year until the picker
		// returns.
		yearFrom = yearTo = Calendar.getInstance().get(Calendar.YEAR);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_data_tab,
				null);

		isUpdate = (CheckBox) root.findViewById(R.id.silp_data_tab_update);
		isUpdate.setOnCheckedChangeListener(this);

		optionsList = (ListView) root
				.findViewById(R.id.silp_data_tab_import_range_list);
		yearsEdit = (EditText) root.findViewById(R.id.silp_data_tab_range_years);
		// Starts disabled; refreshDataPickers enables it once a selected option needs dates. Input
		// type 0 keeps the keyboard away, so the value only comes from the picker.
		yearsEdit.setEnabled(false);
		yearsEdit.setInputType(0);

		yearsEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SilpYearsPickerDialog yearsDialog = new SilpYearsPickerDialog();
				yearsDialog.setYearsPickedFeedback(SilpDataTab.this);
				// The picker opens on the current range and calls onYearsPicked on this tab when
				// the user confirms.
				yearsDialog.setPreviouslyPickedYears(yearFrom, yearTo);
				yearsDialog.show(getActivity().getFragmentManager(),
						"years_picker");
			}
		});

		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
		optionsAdapter = new OptionsAdapter();
		optionsList.setAdapter(optionsAdapter);

		return root;
	}

	/**
	 * Codes come out in TreeSet order, which for an enum is declaration order, not the order of
	 * clicks.
	 */
	public SilpImportConfig getDataRange() {
		Set<SilpImportOptions> sio = optionsAdapter.getSelected();

		String[] options = new String[sio.size()];

		int index = 0;
		for (SilpImportOptions option : sio) {
			options[index] = option.code;
			index++;
		}

		SilpImportConfig data = new SilpImportConfig(options, yearFrom, yearTo);
		data.setUpdate(isUpdate.isChecked());
		return data;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning update on replaces the selection with the update options plus the defaults;
		// turning it off keeps the current selection and only redraws so that locked rows are
		// enabled again.
		if (isChecked) {
			optionsAdapter.setInUpdateMode(true);
			optionsAdapter.selectUpdateOptions();

		} else {
			optionsAdapter.setInUpdateMode(false);
			optionsAdapter.notifyDataSetChanged();

		}

	}

	@Override
	public void onYearsPicked(int from, int to) {
		yearFrom = from;
		yearTo = to;
		yearsEdit.setText(buildYearRangeString(from, to));

	}

	private String buildYearRangeString(int from, int to) {
		return from + " - " + to;
	}

	public static class ViewHolder {
		public CheckBox option;
	}

	private class OptionsAdapter extends BaseAdapter {
		private boolean inUpdateMode = false;

		private LayoutInflater inflater;
		private ArrayList<SilpImportOptions> visibleOptions;
		private Set<SilpImportOptions> selectedOptions;

		public OptionsAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			visibleOptions = SilpImportOptions.getVisible();
			// The TreeSet keeps options ordered and free of duplicates; it starts from the default
			// selection.
			selectedOptions = new TreeSet<SilpImportOptions>();
			selectedOptions.addAll(SilpImportOptions.getSelected());
		}

		public Set<SilpImportOptions> getSelected() {
			return selectedOptions;
		}

		public void setInUpdateMode(boolean inUpdateMode) {
			this.inUpdateMode = inUpdateMode;
		}

		/**
		 * Reloads the visible list, resets the selection and re-checks whether the year field is
		 * needed before redrawing.
		 */
		public void selectUpdateOptions() {
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions.clear();
			selectedOptions.addAll(SilpImportOptions.getUpdateOptions());
			selectedOptions.addAll(SilpImportOptions.getSelected());

			refreshDataPickers();

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return visibleOptions.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final SilpImportOptions item = visibleOptions.get(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.silp_import_list_item,
						null);
				holder.option = (CheckBox) convertView
						.findViewById(R.id.silp_import_item_checkBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.option.setText(getEnumNameFromResources(visibleOptions.get(position)));

			// In update mode, options not marked availableInUpdate are locked.
			if (inUpdateMode && !(inUpdateMode && item.availableInUpdate)) {
				holder.option.setEnabled(false);
				holder.option.setClickable(false);

			} else {
				holder.option.setEnabled(true);
				holder.option.setClickable(true);

			}

			// Options flagged selected are locked in every mode; their checked state is then set
			// from selectedOptions further down.
			if (item.selected) {
				holder.option.setChecked(true);
				holder.option.setSelected(true);
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			} else {
				holder.option.setSelected(false);

			}

			// A new listener on every call, since a recycled row must act on the option now at
			// this position.
			holder.option.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox check = (CheckBox) v;
					if (check.isChecked()) {
						selectedOptions.add(item);
					} else {
						selectedOptions.remove(item);
					}

					refreshDataPickers();

					// Redraws only when a rule added an option, because the clicked box already
					// shows its own change.
					if (checkRules()) {
						optionsAdapter.notifyDataSetChanged();
					}

				}

			});

			// Runs after the flag checks, so the shown state matches selectedOptions.
			holder.option.setChecked(selectedOptions.contains(item));

			return convertView;
		}
		
		/**
		 * Falls back to the constant's name when ResourcesHelper has no string for it.
		 */
		private String getEnumNameFromResources(Enum<?> enumValue) {
            String enumName = ResourcesHelper.getStringForEnum(getActivity(), enumValue);
            if(enumName == null) {
                enumName = enumValue.name();
            }
            return enumName;
        }


		/**
		 * Adds required dependencies and reports whether it changed the set. It only adds and
		 * never removes, so unchecking MAGAZYN while POZYSKANIE is selected puts MAGAZYN back.
		 */
		private boolean checkRules() {
			boolean isDirty = false;

			// jeżeli zaznaczono pozyskanie to trzeba zaznaczyć magazyn
			if (selectedOptions.contains(SilpImportOptions.POZYSKANIE)
					&& !selectedOptions.contains(SilpImportOptions.MAGAZYN)) {
				selectedOptions.add(SilpImportOptions.MAGAZYN);
				isDirty = true;
			}

			// jeżeli zaznaczono zlecenia lub zestawienia to trzeba też
			// zaznaczyć plany
			if ((selectedOptions.contains(SilpImportOptions.ZLECENIA) || selectedOptions
					.contains(SilpImportOptions.ZESTAWIENIA))
					&& !selectedOptions.contains(SilpImportOptions.PLANY)) {
				selectedOptions.add(SilpImportOptions.PLANY);
				isDirty = true;
			}

			return isDirty;
		}

		/**
		 * Enables the year field if at least one selected option has dateNeeded, and disables it
		 * otherwise.
		 */
		private void refreshDataPickers() {
			boolean dateNeeded = false;
			for (SilpImportOptions option : selectedOptions) {
				if (option.dateNeeded) {
					dateNeeded = true;
					break;
				}
			}

			yearsEdit.setEnabled(dateNeeded);
		}

	}

}
