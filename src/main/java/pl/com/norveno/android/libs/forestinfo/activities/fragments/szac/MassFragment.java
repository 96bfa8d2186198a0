/*
 * Shows, inside a parent SzacFragment, a six-column mass table and three summary values (sum, sum
 * of sortyments starting with S or W, and intensity) for the locations currently selected there.
 * Selection events from the parent clear the summaries and schedule requestMassData through
 * mHandler, either at once or after 500 ms, so a burst of changes leads to one query.
 * requestMassData runs an AsyncTask: its background step queries ac_masy2 and ac_masy_prj, folds
 * adjacent rows into MassData rows and computes summary strings, and onPostExecute loads them into
 * the grid and text views. Headers, labels and value formats depend on the parent's selected type:
 * "Z" shows paired obl/prop values, "M" and "S" show single values. The fragment listens only
 * between onResume and onPause, and onPause also cancels the running task.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasy2;
import pl.com.norveno.android.libs.forestinfo.data.models.AcMasyPrj;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Registered with the parent as a selection listener only while resumed, so selection events never
 * reach a paused fragment.
 */
public class MassFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener  {

	private TableGridView mMassGrid = null;
	private ForestInfoActivity mForestInfo = null;
	private SzacFragment mSzac = null;
	private TableGridView.TableGridAdapter<MassData> mMassAdapter = null;
	/**
	 * Set when a request starts and cleared in onPostExecute; setUserVisibleHint reads it to
	 * decide whether to show the activity's progress indicator.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment; it delays and collapses
	 * query requests.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One shared instance, so removeCallbacks(mSearchRunnable) can drop a request that was
	 * scheduled earlier but has not run yet.
	 */
	private Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			requestMassData();
		}
	};
	private TextView sumTextViewLabel;
	private TextView grubTextViewLabel;
	private TextView intensTextViewLabel;
	private TextView sumTextView;
	private TextView grubTextView;
	private TextView intensTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, and the view fields stay null.
		if (container == null) {
			return null;
		}

		// These casts need a ForestInfoActivity host and a SzacFragment parent; any other host or
		// parent throws ClassCastException here.
		mForestInfo = (ForestInfoActivity) getActivity();
		mSzac = (SzacFragment) getParentFragment();
		View mainView = inflater.inflate(R.layout.forestinfo_mass_lower_tab_table, container, false);

		sumTextViewLabel = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_sum_label);
		grubTextViewLabel = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_grub_label);
		intensTextViewLabel = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_intens_label);

		sumTextView = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_sum_value);
		grubTextView = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_grub_value);
		intensTextView = (TextView)mainView.findViewById(R.id.forestinfo_szac_mass_summary_intens_value);

		mMassGrid = (TableGridView)mainView.findViewById(R.id.forestinfo_lower_tab_table);
		mMassGrid.setHeaderContainer((ViewGroup)mainView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mMassGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);
		// prepareData must return cells in the same order as the six columns set in updateColumns.
		// getItemId returns lok, so every row of one location gets the same id.
		mMassAdapter = mMassGrid.new TableGridAdapter<MassData>(mForestInfo) {

			@Override
			protected String[] prepareData(MassData data) {
				return new String[]{
					data.gatKod,
					data.sort,
					data.gr24,
					data.gr25_34,
					data.gr35,
					data.klDlug
				};
			}

			@Override
			protected String getItemId(MassData data) {
				return data.lok;
			}
		};

		// Both calls read the parent's selected type through mSzac, so they must come after mSzac
		// is assigned above.
		clearFields();
		updateColumns(mForestInfo);

		return mainView;
	}

	/**
	 * Empties the table before anything else, even when the activity is gone. Type "Z" gets the OP
	 * label and header variants; every other type, including M and S, gets the plain ones.
	 */
	private void updateColumns(Activity activity) {
		mMassAdapter.clear();
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		if (getSzacMethodType().equals("Z")) {
			sumTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_sumOP);
			grubTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_grubOP);
			intensTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_intensOP);
			mMassAdapter.replaceRolumns(new TableGridView.TableGridColumn[] {
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_gat), 60.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_sort), 60.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_1), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_2), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_por_kl_grub_3), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_dlug), 60.0f)
				});
		} else {
			sumTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_sum);
			grubTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_grub);
			intensTextViewLabel.setText(R.string.forestinfo_szac_mass_summary_intens);
			mMassAdapter.replaceRolumns(new TableGridView.TableGridColumn[] {
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_gat), 60.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_sort), 60.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_1), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_2), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_grub_3), 90.0f),
					new TableGridView.TableGridColumn(activity.getString(R.string.forestinfo_szac_mass_kl_dlug), 60.0f)
				});
		}
	}

	private String getSzacMethodType() {
		return mSzac.getSelectedSzacType();
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean sameValue(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Zeroes the summaries at once and then schedules a new query. removeCallbacks first keeps at
	 * most one request pending. For example, with three non-immediate changes 200 ms apart, only
	 * the last one triggers a query, 500 ms after it.
	 */
	@Override
	public void onSzacSelectionChanged(List<String> selection, HashMap<String, Integer> colors, boolean immediate) {
		clearFields();
		mMassGrid.setSelectedColors(colors);
		if (immediate) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}

	/**
	 * For types other than M, S or empty, the intensity shows as paired zeros to match the
	 * obl/prop format used for "Z". M, S and an empty type get a single zero.
	 */
	public void clearFields(){
		final String szacType = mSzac.getSelectedSzacType();
		if (!StringUtils.isNullOrEmpty(szacType) && !szacType.equals("M") && !szacType.equals("S")) {
			intensTextView.setText("0/0" + getString(R.string.forestinfo_common_units_m3)  +
					"/" + getString(R.string.forestinfo_common_units_ha) +
					" 0/0" + getString(R.string.forestinfo_common_units_percent));
		}else {
			intensTextView.setText("0" + getString(R.string.forestinfo_common_units_m3)  +
					"/" + getString(R.string.forestinfo_common_units_ha) +
					" 0" + getString(R.string.forestinfo_common_units_percent));
		}

		sumTextView.setText("0");
		grubTextView.setText("0");
	}

	/**
	 * Registers again after a pause, restores row colors, and starts a query at once only when
	 * something is selected. With an empty selection the table keeps its current contents.
	 */
	@Override
	public void onResume() {
		mSzac.addSzacSelectionChangedListener(this);

		List<String> selection = mSzac.getSelectedSzac();
		mMassGrid.setSelectedColors(mSzac.getSelectedColors());
		if (selection.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}

	/**
	 * cancel(true) tries to interrupt the worker, and a cancelled AsyncTask does not run
	 * onPostExecute, so no results reach the views after a pause.
	 */
	@Override
	public void onPause() {
		if(asyncTask!=null){
			asyncTask.cancel(true);
			asyncTask = null;

		}
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	/**
	 * mForestInfo is assigned only in onCreateView, and this hint can arrive before that, hence
	 * the null check. When the fragment becomes invisible the indicator is always hidden.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * The single task that may be in flight; starting a new request cancels the previous one.
	 */
	private AsyncTask<Void, Void, List<MassData>> asyncTask;
	/**
	 * The lint suppression covers executeOnExecutor, which is called only when SDK_INT is at least
	 * HONEYCOMB.
	 */
	@SuppressLint("NewApi")
	private void requestMassData() {
		mSearchRunning = true;
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		// Cancelling the previous task stops its onPostExecute from running, so an older query
		// cannot overwrite newer results.
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
		asyncTask = new AsyncTask<Void, Void, List<MassData>>() {

			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// writes visible to the UI-thread callback. For "Z" the sums are "obl/prop" strings,
			// and for M or S they are single numbers.
			private String sumaGrubOP;
			private String sumaOP;

			private String intensO;
			private String intensP;
			private String intensOPerc;
			private String intensPPerc;

			@SuppressWarnings("unchecked")
			@Override
			protected List<MassData> doInBackground(Void... params) {
				List<Object> results = new ArrayList<Object>();
				// Stays empty unless the M/S volume query runs, so the length check near the end
				// still works when no rows were found.
				String[] sumaZasob = new String[0];
				try {
					//Building query

					final List<AcLok> selection = mSzac.getSelectedSzacData();
					// Builds a comma-separated list of quoted lok values, for example "12","15"
					// for two selected locations.
					String inQuery = "";
					for (int i = 0; i < selection.size(); i++) {
						inQuery += '"'+selection.get(i).getLok().toString()+'"';
						if(i < selection.size()-1)
							inQuery += ',';
					}

					AcMasy2 ac2 = new AcMasy2();

					// Both halves of the union return nine columns in the same order: 0 type, 1
					// species, 2 diameter class, 3 length class, 4 sortyment, 5 masa_prop, 6
					// masa_obl, 7 lok, 8 masa. Each half fills with NULL the columns it lacks.
					// Sorting by type and then lok keeps each location's rows together.
					String query = "SELECT ac_lok.typ_szac,ac_masy2.gat_kod,ac_masy2.kl_grub,ac_masy2.kl_dlug,ac_masy2.sortyment,"+
							"NULL,NULL,ac_lok.lok,ac_masy2.masa"+
							" FROM ac_lok"+
							" INNER JOIN ac_masy2 ON ac_masy2.lok=ac_lok.lok AND "+
							"ac_masy2.lok IN("+inQuery+")"+
							" UNION ALL "+
							" SELECT ac_lok.typ_szac,ac_masy_prj.gat_kod,"+
							"ac_masy_prj.kl_grub,ac_masy_prj.kl_dlug,ac_masy_prj.sortyment,ac_masy_prj.masa_prop,ac_masy_prj.masa_obl,ac_lok.lok,NULL"+
							" FROM ac_lok"+
							" INNER JOIN ac_masy_prj ON ac_masy_prj.lok=ac_lok.lok AND "+
							"ac_masy_prj.lok IN("+inQuery+")"+
							" ORDER BY ac_lok.typ_szac,ac_lok.lok";

					// Types S and M become AcMasy2 using masa from column 8. Type Z becomes
					// AcMasyPrj using columns 5 and 6. Any other or null type maps to null, and
					// the instanceof checks in the folding loop then skip that entry.
					results = mForestInfo.getDb().getDao(AcMasy2.class).queryRaw(query, new RawRowMapper<Object>() {					
						@Override
						public Object mapRow(String[] columnNames, String[] resultColumns) throws SQLException {

							Object obj = null;

							if(resultColumns[0] != null){
								if(resultColumns[0].equals("S") || resultColumns[0].equals("M")) {
									AcMasy2 item = new AcMasy2();
									item.setGatKod(resultColumns[1]);
									item.setKlGrub(resultColumns[2]);
									item.setKlDlug(resultColumns[3]);
									item.setSortyment(resultColumns[4]);
									item.setMasa(ParseHelper.parseFloat(resultColumns[8]));
									item.setLok(ParseHelper.parseLong(resultColumns[7]));
									obj = item;
								}
								else if(resultColumns[0].equals("Z")) {
									AcMasyPrj item = new AcMasyPrj();
									item.setGatKod(resultColumns[1]);
									item.setKlGrub(resultColumns[2]);
									item.setKlDlug(resultColumns[3]);
									item.setSortyment(resultColumns[4]);
									item.setMasaProp(ParseHelper.parseFloat(resultColumns[5]));
									item.setMasaObl(ParseHelper.parseFloat(resultColumns[6]));
									item.setLok(ParseHelper.parseLong(resultColumns[7]));
									obj = item;
								}
							}

							return obj;
						}
					}).getResults();

					if (results.size() > 0) {

						String adres = mForestInfo.getArod().getAddressForest();
						String arodNum = String.valueOf(mForestInfo.getArod().getId());

						// For M and S, the total volume of the current arod's storey species; it
						// later becomes the denominator of the percentage intensity.
						if(getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {

							sumaZasob = mForestInfo.getDb().getDao(FStoreySpecies.class).queryRaw(
									"SELECT SUM(volume) FROM f_storey_species WHERE arodes_int_num='" + arodNum + "'").getFirstResult();
						} else {
							// For "Z", the summed species volume times the subarea area for the
							// current forest address, leaving out the listed storey codes. It is
							// the denominator for both percentage values.
							query = "select sum(f_storey_species.volume)*f_subarea.sub_area as suma_wydz from f_arodes "
									+ " inner join f_subarea on f_arodes.arodes_int_num = f_subarea.arodes_int_num"
									+ " inner join f_arod_storey on f_subarea.arodes_int_num = f_arod_storey.arodes_int_num"
									+ " inner join f_storey_species on f_arod_storey.arodes_int_num = f_storey_species.arodes_int_num and f_arod_storey.storey_cd = f_storey_species.storey_cd"
									+ " where f_arod_storey.storey_cd not in ('ZAKRZEW', 'ZADRZEW', 'NAL', 'SAMOS', 'PRZEST') AND f_arodes.adress_forest=?";
							String[] masaNaWydz = mForestInfo.getDb().getDao(FArodes.class).queryRaw(query, adres).getFirstResult();

							// Union of two single-row sums: row 0 is obl and row 1 is prop, each
							// over sortyments not starting with M. They are joined as "obl/prop".
							query = "SELECT sum(masa_obl) FROM ac_masy_prj WHERE sortyment NOT LIKE 'M%' AND ac_masy_prj.lok IN ("+inQuery+")"+
								" UNION ALL SELECT sum(masa_prop) FROM ac_masy_prj WHERE sortyment NOT LIKE 'M%' AND ac_masy_prj.lok IN ("+inQuery+")";
							List<String[]> result = mForestInfo.getDb().getDao(AcMasyPrj.class).queryRaw(query).getResults();
							sumaGrubOP = result.get(0)[0]+"/"+result.get(1)[0];

							// Returns obl sum, prop sum and reduced area (pow_zred) as columns 0,
							// 1 and 2, for type Z locations whose object_ref is this arod.
							query = "select sum(ac_masy_prj.masa_obl) as masa_obl, sum(ac_masy_prj.masa_prop) as masa_prop, (CAST (ac_opispow.pow_zred AS FLOAT)) as pow_zred from ac_lok" +
									" inner join ac_masy_prj on ac_lok.lok = ac_masy_prj.lok" +
									" inner join ac_opispow on ac_lok.lok = ac_opispow.lok" +
									" where typ_szac = 'Z' and ac_lok.object_ref='"+arodNum+"'";

							String[] masa = mForestInfo.getDb().getDao(AcMasyPrj.class).queryRaw(query).getFirstResult();

							// Each value is rounded up. For example, obl 45.2 with pow_zred 250
							// gives 45.2 / 2.5 = 18.08, so intensO is 19. With masaNaWydz 900,
							// 45.2 / 900 * 100 = 5.02, so intensOPerc is 6.
							if(masa != null && masa[0]!=null && masa[1]!=null && masa[2]!=null && masaNaWydz[0] != null)
							{
								sumaOP = String.valueOf((int)Math.ceil(Float.valueOf(masa[0]))) + "/" +
										String.valueOf((int)Math.ceil(Float.valueOf(masa[1])));
								intensO = String.valueOf((int)Math.ceil((Float.valueOf(masa[0])/ (Float.valueOf(masa[2])/100))));
								intensP = String.valueOf((int)Math.ceil((Float.valueOf(masa[1])/ (Float.valueOf(masa[2])/100))));
								intensOPerc = String.valueOf((int)Math.ceil((Float.valueOf(masa[0])/ Float.valueOf(masaNaWydz[0])*100)));
								intensPPerc = String.valueOf((int)Math.ceil((Float.valueOf(masa[1])/ Float.valueOf(masaNaWydz[0])*100)));
							}

						}

					}

				} catch (SQLException e) {
					// A database failure is rethrown unchecked on the worker thread rather than
					// producing a partial list.
					throw new RuntimeException("Database query error", e);
				}

				//Creating final list
				List<MassData> returnList = new ArrayList<MassData>();
				// Rows are folded by looking ahead one entry. While the next entry has the same
				// type, lok, species, sortyment and length class, its mass goes into the bucket
				// for its diameter class (1, 2 or 3) and no row is emitted. The last row of such a
				// run emits one MassData row and resets the buckets.
				if (results.size() > 0) {
					Float gr24 = 0.0f;
					Float gr25_34 = 0.0f;
					Float gr35 = 0.0f;
					Float masa_obl24 = 0.0f;
					Float masa_prop24 = 0.0f;
					Float masa_obl25_34 = 0.0f;
					Float masa_prop25_34 = 0.0f;
					Float masa_obl35 = 0.0f;
					Float masa_prop35 = 0.0f;
					float masa = 0.0f;
					float masaGrub = 0.0f;
					int size = results.size();

					for (int i = 0; i < size; i++) {

						if(results.get(i) instanceof AcMasy2) {
							AcMasy2 po = (AcMasy2)results.get(i);
							if(po.getLok()!=null && po.getKlGrub()!=null && po.getGatKod()!=null) {
								// Example: two adjacent AcMasy2 rows for lok 7 with the same
								// species, sortyment W, class 1 mass 3.0 and class 2 mass 1.5 give
								// one row with "3.0", "1.5" and "0.0". That adds 4.5 to masa and,
								// since W matches, 4.5 to masaGrub.
								if (i+1<size && results.get(i+1) instanceof AcMasy2)
								{
									AcMasy2 nex = (AcMasy2)results.get(i+1);

									if(po.getLok().equals(nex.getLok()) && po.getGatKod().equals(nex.getGatKod()) && sameValue(po.getSortyment(), nex.getSortyment()) && sameValue(po.getKlDlug(), nex.getKlDlug())) {
										if(po.getKlGrub().equals("1")) {
											gr24+=po.getMasa();
										}
										if(po.getKlGrub().equals("2")) {
											gr25_34+=po.getMasa();
										}
										if(po.getKlGrub().equals("3")) {
											gr35+=po.getMasa();
										}
										continue;
									}
								}
								// A diameter class other than 1, 2 or 3 adds nothing, but it still
								// ends the run and emits a row.
								if(po.getKlGrub().equals("1")) {
									gr24+=po.getMasa();
								}
								if(po.getKlGrub().equals("2")) {
									gr25_34+=po.getMasa();
								}
								if(po.getKlGrub().equals("3")) {
									gr35+=po.getMasa();
								}

								MassData tempData = new MassData();
								tempData.lok = po.getLok().toString();
								tempData.gatKod = po.getGatKod();
								tempData.sort = po.getSortyment();
								tempData.gr24 = gr24.toString();
								tempData.gr25_34 = gr25_34.toString();
								tempData.gr35 = gr35.toString();
								tempData.klDlug = po.getKlDlug();
								returnList.add(tempData);

								masa += gr24;
								masa += gr25_34;
								masa += gr35;

								// Only sortyments starting with S or W count toward the second
								// summary value.
								if (po.getSortyment() != null && (po.getSortyment().startsWith("S") || po.getSortyment().startsWith("W"))) {
									masaGrub += gr24;
									masaGrub += gr25_34;
									masaGrub += gr35;
								}

								gr24 = 0.0f;
								gr25_34 = 0.0f;
								gr35 = 0.0f;
							}
						}
						else if(results.get(i) instanceof AcMasyPrj) {

							// Projected rows need every key and both masses to be non-null. Cells
							// are formatted as "obl/prop", for example "2.0/1.5". They are not
							// added to masa or masaGrub, because the "Z" totals come from the SQL
							// sums above.
							AcMasyPrj prj = (AcMasyPrj)results.get(i);

							if(prj.getLok()!=null && prj.getKlGrub()!=null && prj.getGatKod()!=null && prj.getMasaObl()!=null && prj.getMasaProp()!=null && prj.getKlDlug()!=null) {
								if (i+1<size && results.get(i+1) instanceof AcMasyPrj)
								{
									AcMasyPrj nex = (AcMasyPrj)results.get(i+1);

									if(prj.getLok().equals(nex.getLok()) && prj.getGatKod().equals(nex.getGatKod()) && prj.getSortyment().equals(nex.getSortyment()) && prj.getKlDlug().equals(nex.getKlDlug())) {
										if(prj.getKlGrub().equals("1") && prj.getMasaObl()!=null && prj.getMasaProp()!=null) {
											masa_obl24+=prj.getMasaObl();
											masa_prop24+=prj.getMasaProp();
										}
										if(prj.getKlGrub().equals("2") && prj.getMasaObl()!=null && prj.getMasaProp()!=null) {
											masa_obl25_34+=prj.getMasaObl();
											masa_prop25_34+=prj.getMasaProp();
										}
										if(prj.getKlGrub().equals("3") && prj.getMasaObl()!=null && prj.getMasaProp()!=null) {
											masa_obl35+=prj.getMasaObl();
											masa_prop35+=prj.getMasaProp();
										}
										continue;
									}
								}
								if(prj.getKlGrub().equals("1")) {
									masa_obl24+=prj.getMasaObl();
									masa_prop24+=prj.getMasaProp();
								}
								if(prj.getKlGrub().equals("2")) {
									masa_obl25_34+=prj.getMasaObl();
									masa_prop25_34+=prj.getMasaProp();
								}
								if(prj.getKlGrub().equals("3")) {
									masa_obl35+=prj.getMasaObl();
									masa_prop35+=prj.getMasaProp();
								}

								MassData tempData = new MassData();
								tempData.lok = prj.getLok().toString();
								tempData.gatKod = prj.getGatKod();
								tempData.sort = prj.getSortyment();
								tempData.gr24 = masa_obl24.toString()+"/"+masa_prop24.toString();
								tempData.gr25_34 = masa_obl25_34.toString()+"/"+masa_prop25_34.toString();
								tempData.gr35 = masa_obl35.toString()+"/"+masa_prop35.toString();
								tempData.klDlug = prj.getKlDlug();
								returnList.add(tempData);

								masa_obl24 = 0.0f;
								masa_prop24 = 0.0f;
								masa_obl25_34 = 0.0f;
								masa_prop25_34 = 0.0f;
								masa_obl35 = 0.0f;
								masa_prop35 = 0.0f;
							}
						}
					}

					// For M and S, intensity is masa divided by the first selected location's
					// reduced area in hundredths. For example, masa 30 with powZred 150 gives 30 /
					// 1.5 = 20, so intensO is "20". With sumaZasob 400, the percentage is 20 / 400
					// * 100 = 5. intValue drops any fraction of powZred before the division.
					if(getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {
						sumaOP = String.valueOf(masa);
						sumaGrubOP = String.valueOf(masaGrub);

						if(masa != 0 && mSzac.getSelectedSzacData() != null && mSzac.getSelectedSzacData().size() > 0 &&
							mSzac.getSelectedSzacData().get(0).getOpispow() != null &&
							mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred() != null &&
							mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred().intValue() > 0) {
							float intensywnosc = (masa/(mSzac.getSelectedSzacData().get(0).getOpispow().getPowZred().intValue()/100.0f));
							intensO = String.valueOf((int)Math.ceil(intensywnosc));
							if (intensywnosc >= 0 && sumaZasob.length > 0 && sumaZasob[0] != null) {
								intensOPerc = String.valueOf((int)Math.ceil((intensywnosc/Float.valueOf(sumaZasob[0])*100)));
							}
						}
						else {
							// "-1" in both values marks a missing area or zero mass; onPostExecute
							// then hides the intensity row.
							intensO = "-1";
							intensOPerc = "-1";
						}
					}

				}

				return returnList;
			}
			@Override
			protected void onPostExecute(List<MassData> result) {
				// Results reach the views only while the fragment is still added; otherwise they
				// are logged and discarded.
				if(!isRemoving() && !isDetached() && isAdded()) {
					mMassAdapter.clear();
					// Columns and labels are applied again because the selected type may have
					// changed while the query ran.
					updateColumns(mForestInfo);
					for (int i = 0; i < result.size(); i++) {
						mMassAdapter.add(result.get(i));
					}
					mSearchRunning = false;
					if (getUserVisibleHint()) {
						mForestInfo.setProgressBarIndeterminateVisibility(false);
					}

					// A missing sum shows as "0" with no unit.
					sumTextView.setText(sumaOP == null?"0":sumaOP + getString(R.string.forestinfo_common_units_m3));
					grubTextView.setText(sumaGrubOP == null?"0":sumaGrubOP + getString(R.string.forestinfo_common_units_m3));

					// Missing values become "0" so the intensity text never shows "null".
					if(StringUtils.isNullOrEmpty(intensO))
					{
						intensO = "0";
					}
					if(StringUtils.isNullOrEmpty(intensP))
					{
						intensP = "0";
					}
					if(StringUtils.isNullOrEmpty(intensOPerc))
					{
						intensOPerc = "0";
					}
					if(StringUtils.isNullOrEmpty(intensPPerc))
					{
						intensPPerc = "0";
					}

					// Only the M/S branch sets the "-1" values, so only that branch can hide the
					// row.
					if(intensO.equals("-1") && intensOPerc.equals("-1"))
					{
						intensTextViewLabel.setVisibility(View.GONE);
						intensTextView.setVisibility(View.GONE);
					}
					else
					{
						intensTextViewLabel.setVisibility(View.VISIBLE);
						intensTextView.setVisibility(View.VISIBLE);
						// M and S show one intensity and one percentage. Other types show obl/prop
						// pairs for both, for example 19/17 and 6/5, each followed by its unit
						// strings.
						if(getSzacMethodType().equals("M") || getSzacMethodType().equals("S")) {
							intensTextView.setText(intensO + getString(R.string.forestinfo_common_units_m3) +
									"/" + getString(R.string.forestinfo_common_units_ha) +
									" " + intensOPerc + getString(R.string.forestinfo_common_units_percent));
						} else {
							intensTextView.setText(intensO + "/" + intensP + getString(R.string.forestinfo_common_units_m3) +
									"/" + getString(R.string.forestinfo_common_units_ha) +
									" " + intensOPerc + "/" + intensPPerc + getString(R.string.forestinfo_common_units_percent));
						}

					}

				}else {
					Log.e("sd","DEAD");
				}
			}

		};
		// On HONEYCOMB and later, the thread pool lets this task run alongside other AsyncTasks
		// instead of queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			asyncTask.execute();
		}
	}

	/**
	 * One table row, held as display strings. gr24, gr25_34 and gr35 hold a single mass for M or
	 * S, or "obl/prop" for Z. lok doubles as the row id.
	 */
	private class MassData {
		public String lok;
		public String gatKod;
		public String sort;
		public String gr24;
		public String gr25_34;
		public String gr35;
		public String klDlug;
	}

}
