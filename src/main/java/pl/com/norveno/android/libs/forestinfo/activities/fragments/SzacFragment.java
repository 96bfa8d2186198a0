/*
 * Shows the AcLok rows of the activity's current Arod, joined with their AcOpispow data and
 * filtered by a year and a type code ("S", "M" or "Z"), in a selectable table grid, with five
 * tabbed child fragments in a ViewPager below. onCreateView builds the grid, tabs and pager, then
 * applies the activity's search filters and starts a SzacData load; when either filter is missing,
 * LastSzac looks up the newest entry and writes its year and type into the fields. onResume starts
 * YearData to fill the year dropdown and attaches text watchers, so later edits to either field
 * clear the selection and reload the grid. Row keys and colours selected in the grid are pushed to
 * every registered SzacSelectionChangedListener.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import pl.com.jalrovia.EstimationFragments;
import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.DescFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.InfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.MassFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.UsesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class SzacFragment extends Fragment {
    /**
     * Bundle key for the selected year, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String SELECTED_SZAC_YEAR = "forestinfo_szac_selected_year";
    /**
     * Bundle key for the selected type code, paired with SELECTED_SZAC_YEAR.
     */
    private static final String SELECTED_SZAC_TYPE = "forestinfo_szac_selected_type";
    private ForestInfoActivity mForestInfo = null;
    LastSzac lastSzacAsyncTask;
    SzacData szacAsyncTask;
    YearData yearAsyncTask;
    private TabHost mTabHost;
    private HorizontalScrollView mHorizontalScroll;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Maps each localized type label shown in the dropdown to its type code. It is filled in
     * onCreateView and read in both directions: label to code by the type watcher, code to label
     * by state restore and LastSzac.
     */
    private Map<String, String> mSzacTypes = new HashMap<String, String>();
    /**
     * Defaults to the current calendar year until a filter, saved state, LastSzac or YearData
     * replaces it.
     */
    private Integer mSelectedSzacYear = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Defaults to the first type code, matching the first dropdown label set in onCreateView.
     */
    private String mSelectedSzacType = "S";
    private InstantAutoComplete mSzacYear;
    private ArrayAdapter<String> mYearAdapter;
    private InstantAutoComplete mSzacType;
    private TableGridView mSzacGrid;
    private TableGridView.TableGridAdapter<AcLok> mSzacAdapter = null;
    private SzacYearChangedListener mSzacYearChangedListener = new SzacYearChangedListener();
    private SzacTypeChangedListener mSzacTypeChangedListener = new SzacTypeChangedListener();
    private SzacItemClickListener mSzacItemClickListener = new SzacItemClickListener();

    /**
     * Receivers of selection changes. ArrayList keeps duplicates, so a listener added twice is
     * called twice per change.
     */
    private List<SzacSelectionChangedListener> mSzacSelectionChangedListeners = new ArrayList<SzacSelectionChangedListener>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach a view, so nothing is built and the fields
        // stay unset.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();
        mSzacTypes.clear();
        // Keys are the localized labels, so the type watcher can turn whatever label the user
        // picks back into its code.
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_pieces).toString(), "S");
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_mass).toString(), "M");
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_comp).toString(), "Z");

        View v = inflater.inflate(R.layout.forestinfo_szac, container, false);
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        mViewPager = (ViewPager) v.findViewById(R.id.tabviewpager);
        mHorizontalScroll = (HorizontalScrollView) v.findViewById(R.id.tabsScrollView);

        mSzacYear = (InstantAutoComplete) v.findViewById(R.id.forestinfo_szac_year);
        mYearAdapter = new ArrayAdapter<String>(mForestInfo, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSzacYear.setAdapter(mYearAdapter);

        ArrayAdapter<CharSequence> szacTypeAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.forestinfo_dropdown_item);
        szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_pieces));
        szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_mass));
        szacTypeAdapter.add(getText(R.string.forestinfo_szac_chk_comp));

        mSzacType = (InstantAutoComplete) v.findViewById(R.id.forestinfo_szac_type);
        mSzacType.setAdapter(szacTypeAdapter);

        mSzacGrid = (TableGridView) v.findViewById(R.id.forestinfo_szac_table);
        mSzacGrid.setHeaderContainer((ViewGroup) v.findViewById(R.id.forestinfo_szac_table_header));
        mSzacGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_INCREMENT);
        // Each cell falls back to null when the row has no AcOpispow or the value is null, and
        // dates are shown as yyyy-MM-dd, e.g. 2014-03-05.
        mSzacAdapter = mSzacGrid.new TableGridAdapter<AcLok>(mForestInfo) {
            @Override
            protected String[] prepareData(AcLok el) {
                // NOTE kolejno≈õcia pollu musi byc taka sama jak kolejnosc kolumn
                return new String[] { (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getNrRapt() != null) ? el.getOpispow().getNrRapt().toString() : null,
                        el.getGrCzynn(),
                        (el.getOpispow() instanceof AcOpispow) ? el.getOpispow().getCzpozyskdrewna() : null,
                        (el.getOpispow() instanceof AcOpispow) ? el.getOpispow().getStPil() : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getPowMan() != null) ? el.getOpispow().getPowMan().toString() : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getPowZred() != null) ? el.getOpispow().getPowZred().toString() : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getPowProb() != null) ? el.getOpispow().getPowProb().toString() : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getPowOdn() != null) ? el.getOpispow().getPowOdn().toString() : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getDatWprow() instanceof Date) ? DateFormat.format("yyyy-MM-dd", el.getOpispow().getDatWprow()).toString()
                                : null,
                        (el.getOpispow() instanceof AcOpispow) && (el.getOpispow().getDatKor() instanceof Date) ? DateFormat.format("yyyy-MM-dd", el.getOpispow().getDatKor()).toString()
                                : null };
            }

            // The lok id is the row key; the same string is used in the selection lists, the
            // colour map and select-all.
            @Override
            protected String getItemId(AcLok item) {
                return item.getLok().toString();
            }
        };
        // Ten columns, one per value returned by prepareData, each with its header text and the
        // width passed to TableGridColumn.
        mSzacAdapter.setColumns(new TableGridView.TableGridColumn[] { new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_nr_rapt), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_gr_czynn), 90), new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_czynn_poz), 80),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_st_pil), 60), new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_man), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_zred), 70), new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_prob), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_pow_odn), 80), new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_data_wprow), 100),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_data_kor), 100) });

        // Long-pressing a row opens the menu built in onCreateContextMenu; its position then
        // reaches onContextItemSelected through AdapterContextMenuInfo.
        registerForContextMenu(mSzacGrid);

        // Tabs are created before the pager so that tab index and page index both run 0 to 4 in
        // the same order, which both change listeners rely on.
        initialiseTabHost();
        intialiseViewPager();

        // The text watchers are attached only in onResume, so this initial label does not start a
        // reload.
        mSzacType.setText(szacTypeAdapter.getItem(0));

        // loadFilters starts the first SzacData load itself; requestLastSzac may then change the
        // fields.
        loadFilters();
        requestLastSzac();
        return v;
    }

    /**
     * Applies the first value of the activity's "rok" and "typ_szac" filters, if present, then
     * loads the grid. A "rok" value that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void loadFilters() {
        if (mForestInfo.getSearchFilters().containsKey("rok")) {
            mSelectedSzacYear = Integer.valueOf(mForestInfo.getSearchFilters().get("rok").get(0));
            mSzacYear.setText(String.valueOf(mSelectedSzacYear));
        }
        if (mForestInfo.getSearchFilters().containsKey("typ_szac")) {
            mSelectedSzacType = mForestInfo.getSearchFilters().get("typ_szac").get(0);
            mSzacType.setText(mSelectedSzacType);
        }

        requestSzacData();
    }
    
    public String getSelectedSzacType() {
    	return mSelectedSzacType;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title adds the short forest address of the current Arod, e.g. "<title> (<address>)".
        ActionBar ab = mForestInfo.getActionBar();
        ab.setIcon(R.drawable.forestinfo_icon_szac);
        ab.setTitle(getString(R.string.forestinfo_szac_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");

        // The query runs off the main thread, and its onPostExecute runs on the main thread only
        // after onResume returns. By then the watchers below are attached, so setting the newest
        // year into the field starts a grid reload.
        requestYearData();

        mSzacYear.addTextChangedListener(mSzacYearChangedListener);
        mSzacType.addTextChangedListener(mSzacTypeChangedListener);

        mSzacGrid.setOnItemClickListener(mSzacItemClickListener);
    }
    
    /**
     * The menu resource is inflated on every long press; the pieces entry is shown only while the
     * selected type code is "S".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = mForestInfo.getMenuInflater();
        inflater.inflate(R.menu.forestinfo_menu_add_szac, menu);
        MenuItem onlyPieces = menu.findItem(R.id.forestinfo_menu_secelct_szac_szt);
         if ("S".equals(mSelectedSzacType)){
        	onlyPieces.setVisible(true);
        } else {
        	onlyPieces.setVisible(false);
        }
    }
    
    

    /**
     * Handles the grid's context menu. The user-visible check lets a fragment that is not on
     * screen return false, so the item can reach another fragment. Any item, known or not, returns
     * true while visible.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	int index;
    	Intent intent;
        if (getUserVisibleHint()) {
            // Select all rebuilds both selection structures from scratch. Colours cycle by row
            // index: with 3 colours, row 4 gets ROW_COLORS[1]. Listeners are told to show the
            // selection on the map.
            if (menuItem.getItemId() == R.id.forestinfo_menu_select_all) {
                ArrayList<String> selected = mSzacGrid.getSelectedRows();
                HashMap<String, Integer> selectedColors = mSzacGrid.getSelectedColors();
                selected.clear();
                selectedColors.clear();
                int count = mSzacAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    String key = mSzacAdapter.getItem(i).getLok().toString();
                    mSzacGrid.setItemChecked(i, true);
                    selected.add(key);
                    selectedColors.put(key, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
                }
                mSzacGrid.invalidateViews();
                for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++) {
                    mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
                }
            } else if (menuItem.getItemId() == R.id.forestinfo_menu_select_none) {
                // Clears the checked positions and the row-key list, then tells listeners to show
                // on the map.
                mSzacGrid.clearChoices();
                mSzacGrid.getSelectedRows().clear();
                mSzacGrid.invalidateViews();
                for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++) {
                    mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
                }
            }else if (menuItem.getItemId() == R.id.forestinfo_menu_add_note) {
				// Opens EstimationFragments for the long-pressed row, passing forest address,
				// nrRapt, year, type code, activity group and database path.
				index = ((AdapterView.AdapterContextMenuInfo) menuItem
						.getMenuInfo()).position;
				intent = new Intent(getActivity(),
						EstimationFragments.class);
				intent.putExtra("addressForest", mForestInfo.getArod()
						.getAddressForest());
				intent.putExtra("nrRapt", mSzacAdapter.getItem(index)
						.getOpispow().getNrRapt());
				intent.putExtra("year", mSzacAdapter.getItem(index).getRok());
				intent.putExtra("type", mSzacAdapter.getItem(index)
						.getTypSzac());
				intent.putExtra("activityCd",mSzacAdapter.getItem(index).getGrCzynn());
				intent.putExtra("dbPath", mForestInfo.getDb().getPath());
				startActivity(intent);

            }else if (menuItem.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
            	// Stores a note for the long-pressed row directly, without opening a screen:
            	// today's date as yyyy-MM-dd, an empty string argument and the row's type,
            	// activity group, year and nrRapt. The notes database is opened and closed around
            	// this one call.
            	index = ((AdapterView.AdapterContextMenuInfo) menuItem
            			.getMenuInfo()).position;
            	Date date = new Date();
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            	NotesDatabase db = new NotesDatabase(getActivity());
            	db.open();
            	db.addNoteToEstimation(mForestInfo.getArod().getAddressForest(),db.getNoteWithoutRemarks(),sdf.format(date),"",mSzacAdapter.getItem(index).getTypSzac(),mSzacAdapter.getItem(index).getGrCzynn(),mSzacAdapter.getItem(index).getRok(),mSzacAdapter.getItem(index).getOpispow().getNrRapt());
            	db.close();
            	Toast.makeText(getActivity(), getString(R.string.note_for_estimation_added)+" "+mSzacAdapter.getItem(index).getOpispow().getNrRapt(), Toast.LENGTH_LONG).show();
            
            } else if (menuItem.getItemId() == R.id.forestinfo_menu_secelct_szac_szt) {
                // Opens EstimationPieces for the row with its nrRapt, forest address, lok id and
                // database path; this item is offered only for type "S".
                index = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
                intent = new Intent(getActivity(), EstimationPieces.class);
                intent.putExtra("nrRapt", mSzacAdapter.getItem(index).getOpispow().getNrRapt());
                intent.putExtra("forestAddress", mForestInfo.getArod().getAddressForest());
                intent.putExtra("lok", mSzacAdapter.getItem(index).getLok());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                startActivity(intent);
            }
            return true;
        } else {
            return false;
        }
    }
    

    /**
     * Restores year, type code and current tab from the bundle. It then writes them into the
     * fields, turning the stored code back into its label by scanning mSzacTypes. This runs before
     * onResume attaches the watchers to the freshly inflated views, so it triggers no reload.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_SZAC_YEAR)) {
                mSelectedSzacYear = savedInstanceState.getInt(SELECTED_SZAC_YEAR);
            }
            if (savedInstanceState.containsKey(SELECTED_SZAC_TYPE)) {
                mSelectedSzacType = savedInstanceState.getString(SELECTED_SZAC_TYPE);
            }
            if (savedInstanceState.containsKey("key_szac")) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_szac"));
            }
        }
        if (mSelectedSzacYear != null) {
            mSzacYear.setText(mSelectedSzacYear.toString());
        }
        if (mSelectedSzacType != null) {
            for (Map.Entry<String, String> e : mSzacTypes.entrySet()) {
                if (e.getValue().equals(mSelectedSzacType)) {
                    mSzacType.setText(e.getKey());
                }
            }
        }
    }

    /**
     * Saves year, type code and the current tab tag; the tab tag is stored under "key_szac" and
     * read back in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mSelectedSzacYear != null) {
            outState.putInt(SELECTED_SZAC_YEAR, mSelectedSzacYear);
        }
        if (mSelectedSzacType != null) {
            outState.putString(SELECTED_SZAC_TYPE, mSelectedSzacType);
        }
        if (mTabHost != null) {
            outState.putString("key_szac", mTabHost.getCurrentTabTag());
        }
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost() {

        // NOTE: we must call setup() before we do any other operations on the
        // TabHost
        mTabHost.setup();

        // The tags are what onSaveInstanceState stores under "key_szac" and setCurrentTabByTag
        // restores.
        addTab("tab_szac_desc", R.string.forestinfo_szac_tab_desc);
        addTab("tab_szac_mass", R.string.forestinfo_szac_tab_mass);
        addTab("tab_szac_parcel", R.string.forestinfo_szac_tab_parcel);
        addTab("tab_szac_uses", R.string.forestinfo_szac_tab_uses);
        addTab("tab_szac_info", R.string.forestinfo_szac_tab_info);

        // A tab tap moves the pager to the same index; the pager listener in intialiseViewPager
        // moves the tab the other way.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);
            }
        });
    }

    /**
     * Toggles the clicked row by its lok key and notifies listeners with showOnMap false.
     */
    private class SzacItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AcLok item = (AcLok) mSzacGrid.getItemAtPosition(position);
            String key = item.getLok().toString();

            mSzacGrid.toggleRowSelection(key);

            for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++) {
                mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), false);
            }
        }
    }

    /**
     * The five child fragments are listed in the same order as the tabs added in
     * initialiseTabHost. The child fragment manager ties them to this fragment's lifecycle.
     */
    private void intialiseViewPager() {
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new DescFragment());
        fragments.add(new MassFragment());
        fragments.add(new ParcelFragment());
        fragments.add(new UsesFragment());
        fragments.add(new InfoFragment());

        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // keep the tab of the current page centred in the scroll view
                View tabWidget = mTabHost.getTabWidget().getChildAt(position);
                // Example: scroll view width 400, tab left 500 and width 100 give scrollPos = 500
                // - 150 = 350. The visible range is then 350 to 750, with the tab's centre at 550.
                if (tabWidget != null) {
                    int scrollViewWidth = mHorizontalScroll.getWidth();
                    int scrollPos = tabWidget.getLeft() - (scrollViewWidth - tabWidget.getWidth()) / 2;
                    mHorizontalScroll.scrollTo(scrollPos, 0);
                } else {
                    // When no tab view exists for the position, the strip just follows the raw
                    // page offset.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with swipes.
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds a tab with a custom text indicator inflated into the tab widget. The tab's own
     * content comes from TabFactory, while the pages the user sees are supplied by the ViewPager.
     */
    private void addTab(String tabTag, int tabIndicatorResource) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tabTag);
        String text = getString(tabIndicatorResource);
        View indicatorView = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
        TextView tabTitle = (TextView) indicatorView.findViewById(R.id.forestinfo_tab_title);
        tabTitle.setText(text);
        spec.setIndicator(indicatorView);
        spec.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(spec);
    }

    private class SzacYearChangedListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Any change of year drops the selection, since row keys from the old year no longer
            // apply. Empty or non-numeric text is ignored and triggers no reload.
            try {
                // Example: text "2015" sets the year to 2015; "" or "20a5" return here and leave
                // year, selection and grid unchanged.
                mSelectedSzacYear = Integer.parseInt(mSzacYear.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }

            // Both the key list and the checked positions are cleared, so getSelectedSzac and
            // getSelectedSzacData agree before the new rows arrive.
            mSzacGrid.getSelectedRows().clear();
            mSzacGrid.clearChoices();

            requestSzacData();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    private class SzacTypeChangedListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Labels map back to codes. Text that is not one of the labels is ignored and
            // triggers no reload.
            String type = mSzacTypes.get(mSzacType.getText().toString());
            if (type == null) {
                return;
            }
            // Only a recognised label gets here, so mSelectedSzacType always holds one of the
            // three codes from mSzacTypes.
            mSelectedSzacType = type;

            mSzacGrid.getSelectedRows().clear();
            mSzacGrid.clearChoices();

            requestSzacData();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    public ArrayList<String> getSelectedSzac() {
        return mSzacGrid.getSelectedRows();
    }
    
    /**
     * Maps the grid's checked positions to adapter rows. Unchecked entries are skipped, as are
     * positions at or beyond the adapter count, e.g. position 7 after a reload left 5 rows.
     */
    public ArrayList<AcLok> getSelectedSzacData() {
    	ArrayList<AcLok> selectedSzacData = new ArrayList<AcLok>();
        SparseBooleanArray checkedPositions = mSzacGrid.getCheckedItemPositions();
        for (int i = 0; i < checkedPositions.size(); i++) {
                int position = checkedPositions.keyAt(i);
                boolean isChecked = checkedPositions.valueAt(i);
                if (isChecked && position < mSzacAdapter.getCount()){
                	selectedSzacData.add(mSzacAdapter.getItem(position));
                }
        }
        return selectedSzacData;
    }

    public HashMap<String, Integer> getSelectedColors() {
        return mSzacGrid.getSelectedColors();
    }

    public void addSzacSelectionChangedListener(SzacSelectionChangedListener listener) {
        mSzacSelectionChangedListeners.add(listener);
    }

    public void removeSzacSelectionChangedListener(SzacSelectionChangedListener listener) {
        mSzacSelectionChangedListeners.remove(listener);
    }

    /**
     * showOnMap is true after select-all, select-none and every SzacData load, and false after a
     * row click or a LastSzac result.
     */
    public interface SzacSelectionChangedListener {
        void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> selectedColors, boolean showOnMap);
    }

    /**
     * On HONEYCOMB and later, tasks run on the thread pool so the year, latest-entry and grid
     * queries can overlap instead of queueing on the serial default executor.
     */
    @SuppressLint("NewApi") private void requestYearData() {
        yearAsyncTask = new YearData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            yearAsyncTask.execute();
        }
    }
    /**
     * Cancels with interruption so that no onPostExecute runs against a destroyed fragment's
     * views.
     */
    @Override
    public void onDestroy() {
    	if(yearAsyncTask != null)yearAsyncTask.cancel(true);
    	if(lastSzacAsyncTask != null)lastSzacAsyncTask.cancel(true);
    	if(szacAsyncTask != null)szacAsyncTask.cancel(true);
    	super.onDestroy();
    }
    
    /**
     * Runs only when at least one of the two filters is missing. It shows the progress spinner,
     * which LastSzac's onPostExecute hides.
     */
    @SuppressLint("NewApi") private void requestLastSzac() {
        if (!mForestInfo.getSearchFilters().containsKey("rok")
                || !mForestInfo.getSearchFilters().containsKey("typ_szac")) {
            mForestInfo.setProgressBarIndeterminateVisibility(true);
            lastSzacAsyncTask = new LastSzac();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                lastSzacAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                lastSzacAsyncTask.execute();
            }
        }
    }
    
    
    /**
     * Returns null for null or empty text; otherwise parses yyyy-MM-dd, e.g. "2014-03-05", and
     * throws ParseException on other text.
     */
    private Date parseDate(String d) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
        return StringUtils.isNullOrEmpty(d) ? null : dateFormat.parse(d);
    }
    
    /**
     * Returns the later of two dates, ignoring nulls. A tie returns d1, and two nulls give null.
     */
    private Date pickNewer(Date d1, Date d2) {
        Date result = null;
        if (d1 != null && d2 != null) {
            result = d1.compareTo(d2) >= 0 ? d1 : d2;
        } else if (d1 != null) {
            result = d1;
        } else if (d2 != null) {
            result = d2;
        }
        return result;
    }

    /**
     * Cancelling with false does not interrupt the running query. An AsyncTask that is cancelled
     * does not get onPostExecute, so only the newest load fills the grid.
     */
    @SuppressLint("NewApi") private void requestSzacData() {
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        if (szacAsyncTask != null) {
            szacAsyncTask.cancel(false);
        }
        szacAsyncTask = new SzacData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            szacAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            szacAsyncTask.execute();
        }
    }

    /**
     * Reads the selected year and type code when the background query runs, so the values current
     * at that moment decide the rows.
     */
    private class SzacData extends AsyncTask<Void, Void, List<AcLok>> {
        @Override
        protected List<AcLok> doInBackground(Void... arg) {
            try {
                // Joins AcOpispow and filters on object_ref equal to the current Arod id, plus the
                // selected year and type code.
                return mForestInfo.getDb().getDao(AcLok.class).queryBuilder()
                        .join(mForestInfo.getDb().getDao(AcOpispow.class).queryBuilder()).where().eq("object_ref", mForestInfo.getArod().getId()).and()
                        .eq("rok", mSelectedSzacYear).and().eq("typ_szac", mSelectedSzacType).query();
            } catch (SQLException e) {
                // Wrapping the SQLException in a RuntimeException ends the task with that
                // exception on the background thread.
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<AcLok> result) {
            // The adapter is emptied and refilled, so rows from a previous year or type never
            // remain.
            mSzacAdapter.clear();

            for (int i = 0; i < result.size(); i++) {
                mSzacAdapter.add(result.get(i));
            }

            // A single result row is selected automatically with the first colour, unless its key
            // is already selected; this replaces any earlier selection.
            if (result.size() == 1) {
                String key = result.get(0).getLok().toString();
                if (!mSzacGrid.getSelectedRows().contains(key)) {
                    ArrayList<String> selected = mSzacGrid.getSelectedRows();
                    HashMap<String, Integer> selectedColors = mSzacGrid.getSelectedColors();
                    selected.clear();
                    selectedColors.clear();
                    mSzacGrid.setItemChecked(0, true);
                    selected.add(key);
                    selectedColors.put(key, TableGridView.ROW_COLORS[0]);
                    mSzacGrid.invalidateViews();
                }
            }

            mForestInfo.setProgressBarIndeterminateVisibility(false);

            // Listeners are notified after every load, even when the selection did not change.
            for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++) {
                mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), true);
            }
        }
    }

    /**
     * Finds, for the current Arod, the entries with the latest entry date (dat_wprow) and the
     * latest correction date (dat_kor). Its onPostExecute then writes the newer one's year and
     * type into the fields.
     */
    private class LastSzac extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected List<String[]> doInBackground(Void... arg) {
            String typ_szac_where = "";
            String filterValue = null;
            String typ_szac = "";
            if (mForestInfo.getSearchFilters().get("typ_szac") != null) {
                typ_szac = mForestInfo.getSearchFilters().get("typ_szac").get(0);
            }
            String rok = "";
            if (mForestInfo.getSearchFilters().get("rok") != null) {
                rok = mForestInfo.getSearchFilters().get("rok").get(0);
            }

            // requestLastSzac starts this task only when at least one filter is missing, so at
            // most one of these two clauses applies here, with its value bound to the single
            // placeholder.
            if (!StringUtils.isNullOrEmpty(typ_szac)) {
                typ_szac_where = "ac_lok.typ_szac=? AND ";
                filterValue = typ_szac;
            }

            if (!StringUtils.isNullOrEmpty(rok)) {
                typ_szac_where = "ac_lok.rok=? AND ";
                filterValue = rok;
            }

            try {
                String arodesIntNum = String.valueOf(mForestInfo.getArod().getId());
                // The first SELECT returns rows at the latest dat_wprow, the second rows at the
                // latest dat_kor; UNION merges them. Columns are typ_szac, lok, dat_wprow,
                // dat_kor, rok, i.e. indexes 0 to 4 in onPostExecute.
                String cmd = "SELECT ac_lok.typ_szac, ac_lok.lok, ac_opispow.dat_wprow, ac_opispow.dat_kor, ac_lok.rok FROM ac_opispow JOIN ac_lok ON ac_lok.lok=ac_opispow.lok "
                        + "WHERE "
                        + typ_szac_where
                        + "ac_lok.object_ref = '"
                        + arodesIntNum
                        + "' AND ac_opispow.dat_wprow = (SELECT max(ac_opispow.dat_wprow) FROM ac_opispow JOIN ac_lok ON ac_lok.lok=ac_opispow.lok WHERE ac_lok.object_ref = '"
                        + arodesIntNum
                        + "') UNION SELECT ac_lok.typ_szac, ac_lok.lok, ac_opispow.dat_wprow, ac_opispow.dat_kor, ac_lok.rok FROM ac_opispow JOIN ac_lok ON ac_lok.lok=ac_opispow.lok WHERE ac_lok.object_ref = '"
                        + arodesIntNum
                        + "' AND ac_opispow.dat_kor = (SELECT max(ac_opispow.dat_kor) FROM ac_opispow JOIN ac_lok ON ac_lok.lok=ac_opispow.lok WHERE ac_lok.object_ref = '"
                        + arodesIntNum + "')";
                // The argument array holds one value exactly when typ_szac_where added a
                // placeholder, and is empty otherwise.
                String[] args = filterValue == null ? new String[0] : new String[] { filterValue };
                return mForestInfo.getDb().getDao(AcLok.class).queryRaw(cmd, args).getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

    	@Override
        protected void onPostExecute(List<String[]> result) {
        	// Compares only the first two result rows; each row's date is the newer of its two
        	// dates. On a tie the second row wins, because pickNewer returns newerDate and that
        	// compares equal to secondDate. Example: row 0 with 2014-01-10/none and row 1 with
        	// none/2015-02-01 picks row 1. An empty list throws inside the try and is only logged.
        	if(result != null){
        		try{
        		Date dat_wprow1 = parseDate(result.get(0)[2]);
        		Date dat_kor1 = parseDate(result.get(0)[3]);
        		
        		Long.valueOf(result.get(0)[1]);
                String typ_szac = result.get(0)[0];
                String rok = result.get(0)[4];
                Date newerDate = pickNewer(dat_wprow1, dat_kor1);
                Date secondDate;
        		if (result.size() > 1) {
                    dat_wprow1 = parseDate(result.get(1)[2]);
                    dat_kor1 = parseDate(result.get(1)[3]);
                    secondDate = pickNewer(dat_wprow1, dat_kor1);
                    if (pickNewer(newerDate, secondDate).compareTo(secondDate) == 0) {
                        Long.valueOf(result.get(1)[1]);
                        typ_szac = result.get(1)[0];
                        rok = result.get(1)[4];
                    }
                }
                // Setting these texts fires the watchers if they are attached, which reloads the
                // grid. A type code with no matching label leaves the type text unchanged.
                mSzacYear.setText(rok);
                for (Map.Entry<String, String> entry : mSzacTypes.entrySet()) {
                    if (typ_szac.equals(entry.getValue())) {
                        mSzacType.setText(entry.getKey());
                        break;
                    }
                }
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	 // Runs even when the try block failed, so listeners are notified and the spinner is
        	 // hidden in both cases.
        	 for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++) {
                 mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), false);
             }
            mForestInfo.setProgressBarIndeterminateVisibility(false);
           }
        }
        
        
    }

    /**
     * Lists the distinct rok values of all AcLok rows, not just the current Arod's, newest first.
     */
    private class YearData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected List<String[]> doInBackground(Void... voids) {
            try {
                return mForestInfo.getDb().getDao(AcLok.class).queryBuilder().selectRaw("DISTINCT rok").orderBy("rok", false).queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            mYearAdapter.clear();

            // Null years are skipped. The first remaining entry is the newest year and becomes the
            // field's text.
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i)[0] != null) {
                    mYearAdapter.add(result.get(i)[0]);
                }
            }

            if (mYearAdapter.getCount() > 0) {
                mSzacYear.setText(mYearAdapter.getItem(0));
            }
        }
    }
}
