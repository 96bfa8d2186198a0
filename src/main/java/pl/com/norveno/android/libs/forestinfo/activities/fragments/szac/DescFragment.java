/*
 * Shows a seven-column description table for the plots selected in the parent SzacFragment, one
 * AcLok per row. While resumed the fragment is registered as a selection listener on the parent.
 * Each change copies the parent's selection colours to the grid and rebuilds every row from the
 * parent's selected data. onPause removes the listener, so no updates arrive while the fragment is
 * paused.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcDost;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class DescFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

	private TableGridView mDescGrid;
	private SzacFragment mSzac = null;
	private TableGridView.TableGridAdapter<AcLok> mDescAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
		    return null; 
		}

		// The parent must be a SzacFragment, since onResume and onPause use it for listener
		// registration and selection data.
		mSzac = (SzacFragment) getParentFragment();

		View portionsView = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
		
		mDescGrid = (TableGridView) portionsView.findViewById(R.id.forestinfo_lower_tab_table);
		mDescGrid.setHeaderContainer((ViewGroup) portionsView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mDescGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		mDescAdapter = mDescGrid.new TableGridAdapter<AcLok>(getActivity()) {
			@Override
			protected String[] prepareData(AcLok szacData) {
				String[] result;
				if (szacData != null && szacData.getOpispow() != null) {
					AcOpispow opispow = szacData.getOpispow();
					// Each terrain flag equal to "T" adds a label plus "/", and the last slash is
					// then cut; for example podm and stok give "podm./stok/", which becomes
					// "podm./stok".
					String teren = "";
					if (opispow.getTerPodm() != null && opispow.getTerPodm().equals("T")) 
						teren += "podm./";
					if (opispow.getTerJar() != null && opispow.getTerJar().equals("T")) 
						teren += "jar/";
					if (opispow.getTerFal() != null && opispow.getTerFal().equals("T")) 
						teren += "fal./";
					if (opispow.getStok() != null && opispow.getStok().equals("T")) 
						teren += "stok/";
					// Drop the trailing separator
					if (teren.length() > 0) teren = teren.substring(0, teren.length() - 1);
					AcDost opisdos = szacData.getDost();
					// Each of the twelve access flags equal to "X" adds its Roman numeral, with
					// "/" before every numeral except the first one added; for example dost2 and
					// dost5 give "II/V".
					String dostep = "";
					if (opisdos != null) {
						boolean first = true;
						if (opisdos.getDost1() != null && opisdos.getDost1().equals("X")) {
							dostep += first ? "I" : "/I";
							first = false;
						}
						if (opisdos.getDost2() != null && opisdos.getDost2().equals("X")) {
							dostep += first ? "II" : "/II";
							first = false;
						}
						if (opisdos.getDost3() != null && opisdos.getDost3().equals("X")) {
							dostep += first ? "III" : "/III";
							first = false;
						}
						if (opisdos.getDost4() != null && opisdos.getDost4().equals("X")) {
							dostep += first ? "IV" : "/IV";
							first = false;
						}
						if (opisdos.getDost5() != null && opisdos.getDost5().equals("X")) {
							dostep += first ? "V" : "/V";
							first = false;
						}
						if (opisdos.getDost6() != null && opisdos.getDost6().equals("X")) {
							dostep += first ? "VI" : "/VI";
							first = false;
						}
						if (opisdos.getDost7() != null && opisdos.getDost7().equals("X")) {
							dostep += first ? "VII" : "/VII";
							first = false;
						}
						if (opisdos.getDost8() != null && opisdos.getDost8().equals("X")) {
							dostep += first ? "VIII" : "/VIII";
							first = false;
						}
						if (opisdos.getDost9() != null && opisdos.getDost9().equals("X")) {
							dostep += first ? "IX" : "/IX";
							first = false;
						}
						if (opisdos.getDost10() != null && opisdos.getDost10().equals("X")) {
							dostep += first ? "X" : "/X";
							first = false;
						}
						if (opisdos.getDost11() != null && opisdos.getDost11().equals("X")) {
							dostep += first ? "XI" : "/XI";
							first = false;
						}
						if (opisdos.getDost12() != null && opisdos.getDost12().equals("X")) {
							dostep += first ? "XII" : "/XII";
						}
						if (dostep.length() > 0) dostep.substring(0, dostep.length() - 1);
					}
					// The fifth column shows "Negatyw." when negatyw is "T", otherwise "Zaniedba."
					// when zanied is "T", otherwise null, so negatyw wins when both are set.
					result = new String[] {
							opispow.getOchrona(),
							opispow.getPrPod() != null ? opispow.getPrPod().toString() : null,
							opispow.getpPod30(), 
							opispow.getWysPod() != null ? opispow.getWysPod().toString() : null,
							opispow.getNegatyw() != null && opispow.getNegatyw().equals("T") ? "Negatyw." : opispow.getZanied() != null && opispow.getZanied().equals("T") ? "Zaniedba." : null,
							teren,
							dostep
					};
				} else {
					result = new String[] {
							null,
							null,
							null,
							null,
							null,
							null,
							null
					};
				}
				return result;
			}

			// The row id is the item's lok value as text, so every item added must have a non-null
			// lok.
			@Override
			protected String getItemId(AcLok itemData) {
				return itemData.getLok().toString();
			}
		};
		// The widths are listed in the same order as the array built in prepareData, one entry per
		// column.
		mDescAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ochrona), 90f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_pr_pod), 90f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_p_pod_30), 100f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_wys_pod), 90f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_zanied), 90f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ter), 90f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_dost), 90f)
		});
		
		return portionsView;
	}

	/**
	 * The table is rebuilt from the parent's current selected data, not from plotIds, and the
	 * colours are set first so the new rows use them.
	 */
	@Override
	public void onSzacSelectionChanged(List<String> plotIds, HashMap<String, Integer> colors, boolean updated) {
		mDescGrid.setSelectedColors(colors);
		fillSzacAdapter();
	}

	@Override
	public void onResume() {
		// The selection is read again here to pick up changes made while the fragment was paused
		// and not listening.
		mSzac.addSzacSelectionChangedListener(this);
		List<String> selectedSzac = mSzac.getSelectedSzac();
		mDescGrid.setSelectedColors(mSzac.getSelectedColors());
		// With nothing selected, the adapter is not refilled and keeps its current rows.
		if (selectedSzac.size() > 0) {
			fillSzacAdapter();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	/**
	 * Clears the rows, then adds the parent's selected data in the parent's order.
	 */
	private void fillSzacAdapter() {
		mDescAdapter.clear();
		List<AcLok> selectedSzacData = mSzac.getSelectedSzacData();
		for (int i = 0; i < selectedSzacData.size(); i++) {
			mDescAdapter.add(selectedSzacData.get(i));
		}
	}
}
