/*
 * Base of the plan screens: a subclass names the layout, the table and its view ids, the titles
 * and the note activity, and this class loads the object's planned measures into a four-column
 * grid off the main thread. requestData builds one SQL query from getTable and getCondition, maps
 * each row into an FObjectMeasures and replaces the grid rows when it finishes. A subclass may
 * call it again after changing its condition. In the full app type, with a note activity set, a
 * long press on a row offers adding a note with or without a comment.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * The measures planned for the current object in one plan table (position, year, type, measure),
 * with notes on a long press.
 */
public abstract class PlanMeasuresFragment extends Fragment {

	protected ForestInfoActivity mForestInfo;
	protected TableGridView mGrid;
	protected TableGridView.TableGridAdapter<FObjectMeasures> mAdapter;

	protected abstract int getLayout();

	protected abstract int getTableId();

	protected abstract int getTableHeaderId();

	/** f_object_measures or fc_object_measures */
	protected abstract String getTable();

	/** extra SQL condition on the measures, "" for none */
	protected String getCondition() {
		// The condition is appended right after "object_ref=?", so a non-empty one must start with
		// its own space and AND.
		return "";
	}

	protected abstract int getTitle();

	protected abstract int getIcon();

	/** title strings of position, year, type and measure */
	protected abstract int[] getHeaders();

	/** The note activity for a measure, null when notes are not offered. */
	protected abstract Class<?> getNoteActivity();

	/** The message shown after a note without a comment was added. */
	protected abstract int getNoteAddedMessage();

	/** Adds a note without a comment for the measure. */
	protected abstract void addNoteWithoutComment(NotesDatabase db, String date, FObjectMeasures measure);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to show, so no views are built and no query starts.
		if (container == null)
			return null;
		mForestInfo = (ForestInfoActivity) getActivity();
		View v = inflater.inflate(getLayout(), container, false);
		mGrid = (TableGridView) v.findViewById(getTableId());
		mGrid.setHeaderContainer((ViewGroup) v.findViewById(getTableHeaderId()));
		// The adapter is an inner class of the grid and is created through it; prepareData gives
		// the four cells in column order, with a null year cell when the year is missing.
		mAdapter = mGrid.new TableGridAdapter<FObjectMeasures>(mForestInfo) {
			@Override
			protected String[] prepareData(FObjectMeasures el) {
				return new String[] { el.getPlanPosToDisplay(), el.getPlanYear() != null ? el.getPlanYear().toString() : null, el.getPlanTypeCd(),
						el.getMeasureCd() };
			}
		};
		int[] h = getHeaders();
		// The four headers pair with the four cells of prepareData in the same order, so
		// getHeaders must return at least four ids.
		mAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(h[0]), 100f),
				new TableGridView.TableGridColumn(getString(h[1]), 60f), new TableGridView.TableGridColumn(getString(h[2]), 60f),
				new TableGridView.TableGridColumn(getString(h[3]), 90f) });
		// Subclass views are bound before the first query starts.
		onViewCreated(v);
		requestData();
		// Outside this case no context menu is registered, and a long press on a row shows
		// nothing.
		if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL && getNoteActivity() != null)
			registerForContextMenu(mGrid);
		return v;
	}

	/** Binds the extra views of the layout. */
	protected void onViewCreated(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(getIcon());
		actionBar.setTitle(getString(getTitle()) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}

	protected void requestData() {
		// Read on the main thread and bound to the single "?" of the query.
		final String arodId = mForestInfo.getArod().getId().toString();
		// For f_object_measures with " AND measure_done_fl='T'" the query ends "WHERE object_ref=?
		// AND measure_done_fl='T' ORDER BY plan_year, plan_pos", so rows come sorted by year and
		// then by position.
		final String query = "SELECT plan_pos, plan_year, plan_type_cd, measure_cd FROM " + getTable() + " WHERE object_ref=?" + getCondition()
				+ " ORDER BY plan_year, plan_pos";
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		new AsyncTask<Void, Void, List<FObjectMeasures>>() {
			@Override
			protected List<FObjectMeasures> doInBackground(Void... params) {
				try {
					// The mapper reads cells by index, so r[0] to r[3] must follow the SELECT
					// order: position, year, type, measure.
					return mForestInfo.getDb().getDao(FObjectMeasures.class).queryRaw(query, new RawRowMapper<FObjectMeasures>() {
						@Override
						public FObjectMeasures mapRow(String[] columnNames, String[] r) {
							FObjectMeasures m = new FObjectMeasures();
							m.setPlanPos(ParseHelper.parseLong(r[0]));
							m.setPlanYear(ParseHelper.parseInt(r[1]));
							m.setPlanTypeCd(r[2]);
							m.setMeasureCd(r[3]);
							return m;
						}
					}, arodId).getResults();
				} catch (SQLException e) {
					// The SQLException leaves the worker thread as an unchecked exception, and
					// onPostExecute is not reached.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<FObjectMeasures> result) {
				// Clearing first makes a reload replace the rows instead of adding duplicates.
				mAdapter.clear();
				mAdapter.addAll(result);
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_add_notes, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every fragment can receive the same context item, so only the page the user sees handles
		// it.
		if (!getUserVisibleHint())
			return false;
		// The menu position is the index of the long-pressed row in the adapter.
		FObjectMeasures measure = mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == R.id.forestinfo_menu_add_note) {
			// The note activity receives the forest address, the plan position and the database
			// path as extras.
			Intent i = new Intent(getActivity(), getNoteActivity());
			i.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
			i.putExtra("planPos", measure.getPlanPos());
			i.putExtra("dbPath", mForestInfo.getDb().getPath());
			startActivity(i);
		} else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
			NotesDatabase db = new NotesDatabase(getActivity());
			db.open();
			// Today's date in the device time zone, for example "2020-03-07" in the yyyy-MM-dd
			// form.
			addNoteWithoutComment(db, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), measure);
			// The notes database is opened only for this single write and is closed straight after
			// it.
			db.close();
			Toast.makeText(getActivity(), getString(getNoteAddedMessage()) + " " + measure.getPlanPosToDisplay(), Toast.LENGTH_LONG).show();
		}
		return true;
	}
}
