/*
 * Lets the user tick stock entries from an intent-supplied list and returns the ticked ones to the
 * caller. onCreate copies the incoming "List", drops entries whose stockQuantity is zero or less,
 * and shows the copy through StorageArrayAdapter. The radio group switches between that filtered
 * view and the full list. Each row's checkbox adds or removes its entry in backList, and OK sends
 * backList back together with which radio button was chosen.
 */
package pl.com.jalrovia;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class NoteStorageList extends ListActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Result code given to setResult when OK is pressed.
	 */
	int BACKLIST = 1; 
	Bundle extras;
	private NoteStorage.WoodStockOption mWoodStockOption;

	/**
	 * list keeps every entry from the intent; backList holds the ticked entries and starts empty.
	 */
	ArrayList<SubStock> backList, list;
	ArrayAdapter<SubStock> adapter;

	protected void onCreate(Bundle savedInstanceState) {
		getListView().setItemChecked(1, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_list);
		backList = new ArrayList<SubStock>();

		Button bOK = (Button) findViewById(R.id.bOKStorageList);
		bOK.setOnClickListener(this);
		Button bCancel = (Button) findViewById(R.id.bCancelStorageList);
		bCancel.setOnClickListener(this);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioStorageOrAcquisition);
		radioGroup.setOnCheckedChangeListener(this);

		extras = getIntent().getExtras();

		// The caller must supply "stockOption" naming a NoteStorage.WoodStockOption constant;
		// valueOf throws IllegalArgumentException for any other name.
		mWoodStockOption = NoteStorage.WoodStockOption.valueOf(extras.getString("stockOption"));

		list = getIntent().getParcelableArrayListExtra("List");

		if (list != null) {
            // Skopiowanie listy stanów do modyfikacji (usuwanie które nie spełniają warunków nie wpływa
            // na liste w obiekcie NoteStorage)
			ArrayList<SubStock> loadList = new ArrayList<>(list);
			Iterator<SubStock> iter = loadList.iterator();
			while (iter.hasNext()) {
				if (iter.next().stockQuantity <= 0)
					iter.remove();
			}
			// The adapter works on loadList itself, so its later clear() and add() calls change
			// the copy and leave list whole for refilling.
			adapter = new StorageArrayAdapter<SubStock>(this, loadList);
			setListAdapter(adapter);
			// The radio listener is already set, so checking a button here fires onCheckedChanged;
			// with ALL, the acquisition branch refills the adapter with every entry, zero
			// quantities included.
			if (mWoodStockOption == NoteStorage.WoodStockOption.ALL) {
				RadioButton acquisitionButton = (RadioButton) findViewById(R.id.radioAcquisition);
				acquisitionButton.setChecked(true);
			} else {
				RadioButton storageButton = (RadioButton) findViewById(R.id.radioStorage);
				storageButton.setChecked(true);
			}
		}
	}

	public class StorageArrayAdapter<SubStock> extends ArrayAdapter<SubStock> {
		private final Context context;
		ArrayList<SubStock> subStock;

		public StorageArrayAdapter(Context context, ArrayList<SubStock> list) {
			super(context, R.layout.list_row, list);
			this.context = context;
			this.subStock = list;
		}

		public SubStock getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public int getCount() {
			return subStock.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.storage_list_row, null);
			final CheckBox check = (CheckBox) rowView.findViewById(R.id.subStockCheckBox);

			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (check.isChecked())
						backList.add((pl.com.jalrovia.SubStock) subStock.get(position));
					else
						backList.remove(subStock.get(position));
				}
			});

			check.setText(String.valueOf(subStock.get(position)));
			// The tick is read from backList, so a redrawn or refiltered row still shows whether
			// its entry is selected.
			check.setChecked(backList.contains(subStock.get(position)));
			return rowView;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bOKStorageList:
			Intent backIntent = new Intent();
			// Selected entries go back under the same "List" key they arrived under.
			backIntent.putParcelableArrayListExtra("List", backList);
			RadioButton radioStorage = (RadioButton) findViewById(R.id.radioStorage);
			boolean isStorage = radioStorage.isChecked();
			backIntent.putExtra("isStorage", isStorage);
			setResult(BACKLIST, backIntent);
			finish();
			break;
		case R.id.bCancelStorageList:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Acquisition shows every entry; storage shows only entries with stockQuantity above zero
		// and also drops such entries from backList, so nothing hidden stays selected.
		if (checkedId == R.id.radioAcquisition) {
			adapter.clear();
			adapter.addAll(list);
		} else if (checkedId == R.id.radioStorage) {
			adapter.clear();
			for (SubStock s : list) {
				if (s.stockQuantity > 0)
					adapter.add(s);
			}
			Iterator<SubStock> iterator = backList.iterator();
			while (iterator.hasNext()) {
				SubStock s = iterator.next();
				if (s.stockQuantity <= 0) {
					iterator.remove();
				}
			}
		}

	}

}
