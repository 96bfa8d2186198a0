/*
 * Shows the wood-stock positions for the stocks picked in the parent WoodStockFragment, in a
 * TableGridView with row count and quantity totals in a footer. The parent reports selection
 * changes through the listener interface. Each change posts mSearchRunnable on a Handler, at once
 * or after 500 ms. That starts a PosData AsyncTask, which queries the database off the UI thread
 * and then refills the adapter, totals, highlight and scroll position on the UI thread. The
 * listener is registered in onResume and removed in onPause. A long-press menu, in the FULL app
 * type only, opens the note editor for a position or stores a note without remarks directly,
 * asking first when a note already exists.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.StorageFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Must be hosted inside a WoodStockFragment, because onCreateView casts the parent fragment to
 * that type.
 */
public class PosFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener {

    /**
     * Bundle key under which the highlighted row index survives recreation of the fragment.
     */
    private static final String HIGHLIGHTED_POS_ITEM = "highlighted_pos_item";
	/**
	 * Set in onCreateView from the hosting activity; nearly every later method uses it, so they
	 * rely on the view having been created.
	 */
	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;

	private TableGridView mPosGrid;
	private TableGridView.TableGridAdapter<CWoodPos> mPosAdapter = null;
	/**
	 * Identifiers handed over by the parent. PosData matches them against the original document
	 * number in ROD mode and against the stock number otherwise.
	 */
	private List<String> mSelectedStocks = null;
	private TextView mPosSummary;
	private TextView mBeginQtySummary;
	private TextView mStockQtySummary;
	private TextView mBeginLogQtySummary;
	private TextView mStockLogQtySummary;
	/**
	 * Prefix for the footer line; onPostExecute appends the row count to it.
	 */
	private String mPosSummaryTitle = null;

	/**
	 * True from requestPosData until a load finishes in onPostExecute; setUserVisibleHint reads it
	 * to show the spinner when the tab becomes visible mid-query.
	 */
	private boolean mSearchRunning = false;

	/**
	 * Created at field initialisation, so posted runnables run on the looper of the thread that
	 * builds the fragment.
	 */
	private Handler mHandler = new Handler();

    /**
     * Most recently started load; requestPosData cancels it before replacing it, and onDestroy
     * cancels it.
     */
    PosData posAsyncTask;
    /**
     * Row index to reapply after the next load, or -1 for none; fed by saved state and
     * setHighlightedItem.
     */
    private int highlightedItem = -1;
    /**
     * Application context, which onPostExecute uses to resolve column titles without going through
     * the fragment.
     */
    Context context;

	/**
	 * A single shared instance, so removeCallbacks can drop a pending request before a new one is
	 * posted. This merges bursts of selection changes into one query.
	 */
	private Runnable mSearchRunnable = new Runnable() {
			@Override
			public void run()
			{
				requestPosData();
			}
		};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Without a container the fragment creates no view.
		if (container == null)
			return null;

		mForestInfo = (ForestInfoActivity)getActivity();
        context = getActivity().getApplicationContext();

        mWoodStock = (WoodStockFragment)getParentFragment();
		View v = inflater.inflate(R.layout.forestinfo_woodstock_pos,
								container, false);

		mPosGrid = (TableGridView)v.findViewById(R.id.forestinfo_lower_tab_table);

		mPosGrid.setHeaderContainer((ViewGroup)v.findViewById(R.id.forestinfo_lower_tab_table_header));
		mPosGrid.setFooterContainer((ViewGroup)v.findViewById(R.id.forestinfo_lower_tab_table_footer));

		// Rows are tinted from the colour map that setSelectedColors supplies.
		mPosGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_SELECTED);

		// prepareData turns one position into nine cell strings in the column order set below;
		// missing values become null cells.
		mPosAdapter = mPosGrid.new TableGridAdapter<CWoodPos>(mForestInfo)
		{
			@Override
			protected String[] prepareData(CWoodPos el)
			{
				// The order here must match both column arrays, here and in onPostExecute.
				// Decimals use two places in the default locale, so a length of 12.5 shows as
				// "12.50", or "12,50" under a comma locale. Dates show as yyyy-MM-dd.
				return new String[] {
						el.getSubStockNr(),
						el.getArtNr(),
						(el.getDm() != null) ? el.getDm().toString() : null,
						(el.getTreeLength() != null) ? String.format("%.2f", el.getTreeLength()) : null,
						(el.getBeginQty() != null) ? String.format("%.2f", el.getBeginQty()) : null,
						(el.getStockQty() != null) ? String.format("%.2f", el.getStockQty()) : null,
						(el.getBeginLogQty() != null) ? String.format("%.2f", el.getBeginLogQty()) : null,
						(el.getStockLogQty() != null) ? String.format("%.2f", el.getStockLogQty()) : null,
						(el.getQuittDat() instanceof Date) ?
								DateFormat.format("yyyy-MM-dd",
										el.getQuittDat()).toString() : null
					};
			}

			@Override
			protected boolean isItemSelectable() {
				return true;
			}

			@Override
			protected String getItemId(final CWoodPos el) {
				// Keys a row by the same kind of identifier the parent selection holds for the
				// current mode, which is the one the IN filter in PosData uses. It falls back to
				// the stock number when the head is missing.
				return (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD) && (el.getWoodHead() != null)
						? el.getWoodHead().getOrigDocumentNr() : el.getStockNr();
			}

			@Override
			protected String getSelectionItemId(CWoodPos el) {
				// The sub-stock number is the id that setBoldedItemId matches in onPostExecute.
				return el.getSubStockNr();
			}

		};

		// These nine columns are set again in onPostExecute, so any change to titles, widths or
		// order has to be made in both places.
		mPosAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_sub_stock_nr),
						100f),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_art_nr),
						100f),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_dm),
						60f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_tree_length),
						60f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_begin_qty),
						70f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_stock_qty),
						70f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_begin_log_qty),
						70f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_stock_log_qty),
						70f,
						false,
						5),
				new TableGridView.TableGridColumn(
						getString(R.string.forestinfo_woodstock_pos_quitt_dat),
						100f)
		} );

		mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text).toString();

		mPosSummary = (TextView)v.findViewById(R.id.forestinfo_woodstock_pos_summary);
		mBeginQtySummary = (TextView)v.findViewById(R.id.forestinfo_woodstock_pos_begin_qty_summary);
		mStockQtySummary = (TextView)v.findViewById(R.id.forestinfo_woodstock_pos_stock_qty_summary);
		mBeginLogQtySummary = (TextView)v.findViewById(R.id.forestinfo_woodstock_pos_begin_log_qty_summary);
		mStockLogQtySummary = (TextView)v.findViewById(R.id.forestinfo_woodstock_pos_stock_log_qty_summary);

		// A long-press on a grid row now reaches onCreateContextMenu and then
		// onContextItemSelected.
		registerForContextMenu(mPosGrid);
		return v;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Takes the live highlight from the adapter when it exists; otherwise the last stored
        // field value is saved.
        if (mPosAdapter != null) {
            highlightedItem = mPosAdapter.getHighlightedItem();
        }
        outState.putInt(HIGHLIGHTED_POS_ITEM, highlightedItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored index is applied only when the next load completes in onPostExecute.
        if (savedInstanceState != null && savedInstanceState.containsKey(HIGHLIGHTED_POS_ITEM)) {
            highlightedItem = savedInstanceState.getInt(HIGHLIGHTED_POS_ITEM);
        }
    }

    /**
     * Returns -1 until onCreateView has built the adapter.
     */
    public int getHighlightedItem() {
        return mPosAdapter != null ? mPosAdapter.getHighlightedItem() : -1;
    }

    /**
     * Stores the index so the next load reapplies it, and applies it at once if the adapter
     * already exists.
     */
    public void setHighlightedItem(int highlightedItem) {
        this.highlightedItem = highlightedItem;
        if (mPosAdapter != null) {
            mPosAdapter.setHighlightedItem(highlightedItem);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Other app types get no entries from this fragment.
		if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL) {

			MenuInflater inflater = mForestInfo.getMenuInflater();
			inflater.inflate(R.menu.forestinfo_menu_add_wood_pos_notes, menu);
		}
		}




	/**
	 * Both branches first remove any pending request, so at most one stays queued. In the delayed
	 * branch, three changes 200 ms apart produce a single query 500 ms after the last one.
	 */
	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks,
								HashMap<String, Integer> selectedColors,
								boolean immediateRefresh,
								boolean clearHighlight)
	{
		mSelectedStocks = selectedStocks;

		mPosGrid.setSelectedColors(selectedColors);
		if (clearHighlight) {
			// -1 clears the highlight.
			mPosAdapter.setHighlightedItem(-1);
		}

		if (immediateRefresh)
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		else
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}

	@Override
	public void onResume()
	{
		// Registers before reading the current selection, so changes made after this point are
		// also delivered. Nothing is queried for an empty selection, and the grid keeps whatever
		// it showed before.
		mWoodStock.addWoodStockSelectionChangedListener(this);

		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		mPosGrid.setSelectedColors(mWoodStock.getSelectedColors());

		if (mSelectedStocks.size() > 0)
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption makes AsyncTask call onCancelled instead of onPostExecute,
		// so the destroyed view is not filled.
		if (posAsyncTask != null) posAsyncTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Selection changes made while paused are not delivered; onResume reads the current
		// selection again.
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		super.onPause();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks go to every fragment in the activity. Only the fragment visible
		// to the user handles them, and returning false lets another fragment take the item.
		boolean userVisibleHint = this.getUserVisibleHint();

		if (!userVisibleHint) return false;

		// The row's position is used directly as the adapter index. It is captured as final
		// because the dialog listeners run later.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int index = info.position;
        // A note counts as existing per stock number plus sub-stock number. If one exists, the
        // user confirms first; otherwise the editor opens directly.
        if(item.getItemId() == R.id.forestinfo_menu_add_wood_pos_note)
         {
            Intent undefinedNoteIntent;
            NotesDatabase db1 = new NotesDatabase(getActivity());
            db1.open();
            boolean isNoteExsist = db1.isNoteExist(mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getSubStockNr());
            db1.close();
            if (isNoteExsist) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.action_add_note));
                builder.setMessage(R.string.position_controlled_posfragment_alert);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ROD comes from the wood head built in mapRow, which carries only the
                        // original document number. stockMode is the enum's name.
                        Intent intentAddNote = new Intent(getActivity(), StorageFragments.class);
                        intentAddNote.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                        intentAddNote.putExtra("addressForestId", mForestInfo.getArod().getId());
                        intentAddNote.putExtra("dbPath", mForestInfo.getDb().getPath());
                        intentAddNote.putExtra("ROD", mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
                        intentAddNote.putExtra("WOD", mPosAdapter.getItem(index).getStockNr());
                        intentAddNote.putExtra("subStockNr", mPosAdapter.getItem(index).getSubStockNr());
                        intentAddNote.putExtra("stockMode", String.valueOf(mWoodStock.getWoodStockMode()));
                        startActivity(intentAddNote);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }else{

                // Same extras as the confirmed branch above; the two lists need to stay alike.
                undefinedNoteIntent = new Intent(getActivity(), StorageFragments.class);
                undefinedNoteIntent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                undefinedNoteIntent.putExtra("addressForestId", mForestInfo.getArod().getId());
                undefinedNoteIntent.putExtra("dbPath", mForestInfo.getDb().getPath());
                undefinedNoteIntent.putExtra("ROD", mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
                undefinedNoteIntent.putExtra("WOD", mPosAdapter.getItem(index).getStockNr());
                undefinedNoteIntent.putExtra("subStockNr", mPosAdapter.getItem(index).getSubStockNr());
                undefinedNoteIntent.putExtra("stockMode", String.valueOf(mWoodStock.getWoodStockMode()));
                startActivity(undefinedNoteIntent);

            }
        }
        else if(item.getItemId() == R.id.forestinfo_menu_add_wood_pos_note_without_comment)
        {
            NotesDatabase db1 = new NotesDatabase(getActivity());
            db1.open();
            boolean isNoteExsist = db1.isNoteExist(mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getSubStockNr());
            db1.close();
            if(isNoteExsist){
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.action_add_note));
                builder.setMessage(R.string.position_controlled_posfragment_alert);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sBeginQty;
                        String sStockQty;
                        String sPlanNumber;
                        String sPlanType;
                        String sMeasureCd;
                        // Only the column name is concatenated into the SQL, and it is chosen by
                        // mode; the value itself is bound as a parameter.
                        String rodOrWod = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD ? "c_wood_head.orig_document_nr=?" : "c_wood_head.stock_nr=?";
                        String rodOrWodValue = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD ? String.valueOf(mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr()) : String.valueOf(mPosAdapter.getItem(index).getStockNr());

                        // Opens a separate helper on the same database file that mForestInfo uses.
                        DatabaseOpenHelper dbo = new DatabaseOpenHelper((mForestInfo.getDb().getPath()), 17);
                        try {
                            Dao<FObjectMeasures, Integer> dao = dbo.getDao(FObjectMeasures.class);
                            // Joins the position with its head and the head's plan measures. It
                            // filters on the current arod through either the head or the measure
                            // reference, plus the document or stock and the sub-stock.
                            // getFirstResult keeps only the first row, whose five columns are read
                            // by index below.
                            String [] storageDao = dao.queryRaw("SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND "+rodOrWod+" AND c_wood_pos.sub_stock_nr=?",
                                    String.valueOf(mForestInfo.getArod().getId()), String.valueOf(mForestInfo.getArod().getId()), rodOrWodValue, String.valueOf(mPosAdapter.getItem(index).getSubStockNr())).getFirstResult();

                            // If no row matches, nothing is stored and no toast appears.
                            if (storageDao == null) return;
                            sBeginQty = storageDao[0];
                            sStockQty = storageDao[1];
                            sPlanNumber = storageDao[2];
                            sPlanType = storageDao[3];
                            sMeasureCd = storageDao[4];

                            // only the last nine characters of the plan position are stored
                            int planLenght = sPlanNumber != null ? sPlanNumber.length() : 0;
                            // Shorter values are kept whole, and a missing one stays null. A
                            // 12-character value keeps characters 3 to 11.
                            sPlanNumber = sPlanNumber != null ? sPlanNumber.substring(Math.max(0, planLenght-9)) : null;

                            // The note gets the default text from getNoteWithoutRemarks, today's
                            // date in the device time zone, and quantities parsed as floats, with
                            // null becoming 0.
                            NotesDatabase db = new NotesDatabase(getActivity());
                            Date date1 = new Date();
                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

                            db.open();
                            // A quantity text that is not numeric would raise
                            // NumberFormatException, which the SQLException handler does not
                            // catch.
                            db.addNoteToStorage(mForestInfo.getArod().getAddressForest(), db.getNoteWithoutRemarks(),sdf1.format(date1), "", sPlanNumber, sPlanType, sMeasureCd, mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr(), mPosAdapter.getItem(index).getSubStockNr(), sBeginQty != null ? Float.valueOf(sBeginQty) : 0f, sStockQty != null ? Float.valueOf(sStockQty) : 0f);
                            db.close();
                            Toast.makeText(getActivity(), getString(R.string.note_for_storage)+" "+mPosAdapter.getItem(index).getSubStockNr(), Toast.LENGTH_LONG).show();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }else {

                // Same steps as the confirmed branch, run at once because no note exists yet.
                String sBeginQty;
                String sStockQty;
                String sPlanNumber;
                String sPlanType;
                String sMeasureCd;
                String rodOrWod = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD ? "c_wood_head.orig_document_nr=?" : "c_wood_head.stock_nr=?";
                String rodOrWodValue = mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD ? String.valueOf(mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr()) : String.valueOf(mPosAdapter.getItem(index).getStockNr());

                DatabaseOpenHelper dbo = new DatabaseOpenHelper((mForestInfo.getDb().getPath()), 17);
                try {
                    Dao<FObjectMeasures, Integer> dao = dbo.getDao(FObjectMeasures.class);
                    String [] storageDao = dao.queryRaw("SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND "+rodOrWod+" AND c_wood_pos.sub_stock_nr=?",
                            String.valueOf(mForestInfo.getArod().getId()), String.valueOf(mForestInfo.getArod().getId()), rodOrWodValue, String.valueOf(mPosAdapter.getItem(index).getSubStockNr())).getFirstResult();

                    // The item counts as handled even when no row matched.
                    if (storageDao == null) return true;
                    sBeginQty = storageDao[0];
                    sStockQty = storageDao[1];
                    sPlanNumber = storageDao[2];
                    sPlanType = storageDao[3];
                    sMeasureCd = storageDao[4];

                    // only the last nine characters of the plan position are stored
                    int planLenght = sPlanNumber != null ? sPlanNumber.length() : 0;
                    // For example, a 10-character plan position loses only its first character.
                    sPlanNumber = sPlanNumber != null ? sPlanNumber.substring(Math.max(0, planLenght-9)) : null;

                    Date date1 = new Date();
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

                    // db1 was closed after the existence check and is opened again here for the
                    // insert.
                    db1.open();
                    db1.addNoteToStorage(mForestInfo.getArod().getAddressForest(), db1.getNoteWithoutRemarks(),sdf1.format(date1), "", sPlanNumber, sPlanType, sMeasureCd, mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr(), mPosAdapter.getItem(index).getSubStockNr(), sBeginQty != null ? Float.valueOf(sBeginQty) : 0f, sStockQty != null ? Float.valueOf(sStockQty) : 0f);
                    db1.close();
                    Toast.makeText(getActivity(), getString(R.string.note_for_storage)+" "+mPosAdapter.getItem(index).getSubStockNr(), Toast.LENGTH_LONG).show();


                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
		// Every item reaching this point is reported as handled.
		return true;
	}

	/**
	 * The spinner is on only while this tab is visible and a query is running; switching away
	 * always turns it off.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (mForestInfo != null)
		{
			if (isVisibleToUser && mSearchRunning)
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			else
				mForestInfo.setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Cancels the previous load without interrupting it. Its background work may finish, but
	 * AsyncTask then skips onPostExecute, so only the newest result reaches the grid. From API 11
	 * the thread pool is used so the load does not wait behind other tasks on the serial executor.
	 */
	@SuppressLint("NewApi")
	private void requestPosData()
	{
		mSearchRunning = true;
		if (getUserVisibleHint())
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		if (posAsyncTask != null) posAsyncTask.cancel(false);
		posAsyncTask = new PosData();
		if (Build.VERSION.SDK_INT >= 11)
			posAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			posAsyncTask.execute();
	}

	/**
	 * doInBackground reads the shared selection and the parent's mode and option from the worker
	 * thread; onPostExecute does all view updates.
	 */
	private class PosData extends AsyncTask<Void, Void, List<CWoodPos>>
	{
		@Override
		protected List<CWoodPos> doInBackground(Void... params)
		{
			try
			{
				String fieldQuery;
				String fieldOrder;

				// The mode decides both the filter column for the selection and the sort column.
				if (mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD) {
					fieldQuery = "c_wood_head.orig_document_nr";
					fieldOrder = "c_wood_head.orig_document_dat";
				} else {
					fieldQuery = "c_wood_pos.stock_nr";
					fieldOrder = "c_wood_head.wood_dat";
				}

				String selectedStocksIn = "";
				List<String> queryArgs = new ArrayList<>();
				// The arod id is added twice, once for each placeholder of the OR condition.
				queryArgs.add(mForestInfo.getArod().getId().toString());
				queryArgs.add(mForestInfo.getArod().getId().toString());

				// For three stocks this builds "?,?,?" and appends the three values after the two
				// ids, matching placeholder order.
				for (int i=0; i<mSelectedStocks.size(); i++)
				{
					selectedStocksIn += "?";
					queryArgs.add(String.valueOf(mSelectedStocks.get(i)));
					if (i<(mSelectedStocks.size()-1))
						selectedStocksIn += ",";
				}

				String statusCondition = "";

				// The STOCK option keeps only positions with a positive remaining quantity.
				if (mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK) {
					statusCondition = " AND c_wood_pos.stock_qty > 0 ";
				}

				// Result column order is fixed: mapRow reads index 7 as the stock number and 8 and
				// 9 as log quantities, so reordering columns means changing mapRow too.
				String query = "SELECT c_wood_pos.sub_stock_nr," +
						"c_wood_pos.art_nr," +
						"c_wood_pos.dm," +
						"c_wood_pos.tree_length," +
						"c_wood_pos.begin_qty," +
						"c_wood_pos.stock_qty," +
						"c_wood_pos.quitt_dat," +
						"c_wood_pos.stock_nr," +
						"c_wood_pos.begin_log_qty," +
						"c_wood_pos.stock_log_qty," +
						"c_wood_head.orig_document_nr" +
						" FROM c_wood_head,c_wood_pos" +
						" LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos" +
						" WHERE (c_wood_head.arodes_int_num=?" +
						" OR f_object_measures.object_ref=?)" +
						" AND c_wood_head.stock_nr=c_wood_pos.stock_nr" +
						" AND " + fieldQuery + " IN(" + selectedStocksIn + ")" +
						statusCondition +
						" ORDER BY " + fieldOrder;

				GenericRawResults<CWoodPos> posDao = mForestInfo.getDb().
						getDao(CWoodPos.class).
						queryRaw(query, new RawRowMapper<CWoodPos>()
						{
							@Override
							public CWoodPos mapRow(String[] columnNames,
									String[] resultColumns)
							{
								// Builds detached objects from text values. The wood head carries
								// nothing but the original document number.
								CWoodPos pos = new CWoodPos();
								pos.setSubStockNr(resultColumns[0]);
								pos.setArtNr(resultColumns[1]);
								pos.setDm(ParseHelper.parseInt(resultColumns[2]));
								pos.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
								pos.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
								pos.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
								pos.setQuittDat(ParseHelper.parseDate(resultColumns[6]));
								pos.setBeginLogQty(ParseHelper.parseFloat(resultColumns[8]));
								pos.setStockLogQty(ParseHelper.parseFloat(resultColumns[9]));
								pos.setStockNr(resultColumns[7]);

								CWoodHead woodHead = new CWoodHead();
								woodHead.setOrigDocumentNr(resultColumns[10]);
								pos.setWoodHead(woodHead);

								return pos;
							}
						}, queryArgs.toArray(new String[0]));

				// Loads all matching rows into memory at once.
				return posDao.getResults();
			}
			catch (SQLException e)
			{
				// The error is rethrown unchecked, so it leaves doInBackground and onPostExecute
				// is not reached.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<CWoodPos> result)
		{
			// A load cancelled by a newer request leaves the grid untouched.
			if (!isCancelled())
			{
				mPosAdapter.clear();
				mPosAdapter.replaceRolumns(new TableGridView.TableGridColumn[] {
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_sub_stock_nr),
                                100f),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_art_nr),
                                100f),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_dm),
                                60f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_tree_length),
                                60f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_begin_qty),
                                70f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_stock_qty),
                                70f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_begin_log_qty),
                                70f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_stock_log_qty),
                                70f,
                                false,
                                5),
                        new TableGridView.TableGridColumn(
                                context.getString(R.string.forestinfo_woodstock_pos_quitt_dat),
                                100f)
                });

				float beginQtySum = 0f;
				float stockQtySum = 0f;
				float beginLogQtySum = 0f;
				float stockLogQtySum = 0f;
				int positionToScroll = -1;

				// The first row whose sub-stock number equals the parent's first selected position
				// becomes the scroll target.
				List<CWoodPos> selectedPos = mWoodStock.getSelectedPos();

				for (int i=0; i<result.size(); i++)
				{
					final CWoodPos item = result.get(i);

					if (selectedPos != null && selectedPos.size() > 0
							&& item.getSubStockNr().equals(selectedPos.get(0).getSubStockNr())
							&& positionToScroll == -1) {
						positionToScroll = i;
					}

					mPosAdapter.add(item);

					// Missing quantities count as zero, so 1.5, null and 2.25 sum to 3.75.
					beginQtySum += item.getBeginQty() != null ? item.getBeginQty() : 0;
					stockQtySum += item.getStockQty() != null ? item.getStockQty() : 0;
					beginLogQtySum += item.getBeginLogQty() != null ? item.getBeginLogQty() : 0;
					stockLogQtySum += item.getStockLogQty() != null ? item.getStockLogQty() : 0;
				}

				mPosSummary.setText(mPosSummaryTitle + " " + result.size());
				mBeginQtySummary.setText(String.format("%.2f", beginQtySum));
				mStockQtySummary.setText(String.format("%.2f", stockQtySum));
				mBeginLogQtySummary.setText(String.format("%.2f", beginLogQtySum));
				mStockLogQtySummary.setText(String.format("%.2f", stockLogQtySum));

				// Cleared before the spinner is hidden, so a later setUserVisibleHint will not
				// show it again.
				mSearchRunning = false;

                // A restored or explicitly set highlight takes precedence over the scroll target
                // below.
                if (highlightedItem != -1) {
                    mPosAdapter.setHighlightedItem(highlightedItem);
                    mPosGrid.setSelection(highlightedItem);
                }
                // Only when the first selected position was found are all selected positions shown
                // in bold.
                if (positionToScroll != -1) {
                    if (highlightedItem == -1) {
                        mPosGrid.setSelection(positionToScroll);
                    }
                    final ArrayList<String> subStocks = new ArrayList<>();
                    for (CWoodPos pos : selectedPos) {
                        subStocks.add(pos.getSubStockNr());
                    }
                    mPosGrid.setBoldedItemId(subStocks);
                }

				// When the tab is not visible, the spinner is already off because
				// setUserVisibleHint handled it.
				if (getUserVisibleHint())
					mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
}
