/*
 * Lists wood-stock header rows for the host's current area (getArod) in a selectable table, with a
 * tab strip and a view pager of five child pages below it. onCreateView builds the views and the
 * row adapter; each onResume attaches the listeners, reads the host's search filters and starts a
 * background load. The mode (ROD or WOD, stored in shared preferences) picks which number keys a
 * row and how the SQL groups and orders rows. The option (STOCK or ALL, from the radio group or
 * the filters) decides whether only positions with stock_qty > 0 count. After a load, selection is
 * carried over by key and listeners are told; when the filters hold a posSub entry, a second query
 * fetches matching positions into selectedPos and widens the selection.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.com.jalrovia.StorageFragments;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ArticleFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.AssortFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ExpendFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.PosFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.SpeciesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class WoodStockFragment extends Fragment
{	
	/**
	 * Name of the SharedPreferences file; the mode is stored in it under WOOD_STOCK_MODE.
	 */
	public static final String PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";
	/**
	 * Bundle key for the saved option; the same text is the search-filter key that
	 * loadFilterParameters reads as a literal.
	 */
	public static final String CHECKED_WOOD_STOCK_OPTION = "forestinfo_woodstock_checked_option";
	/**
	 * Search-filter key whose values are matched against c_wood_pos.sub_stock_nr with LIKE in
	 * requestSelection, where the same text appears as a literal.
	 */
	public static final String CHECKED_WOOD_POS_SUB = "forestinfo_woodstock_posSub";
	/**
	 * The value is an enum constant name, read back with valueOf, so stored text must match a
	 * WoodStockMode constant exactly.
	 */
	private static final String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
	
	/**
	 * STOCK keeps only headers with at least one position whose stock_qty > 0; ALL ignores
	 * quantity. The name is also passed to the note activity as text.
	 */
	public enum WoodStockOption
	{
		STOCK,
		ALL
	}
	
	/**
	 * ROD keys rows by the original document number, WOD by the stock number; the mode also picks
	 * the GROUP BY and ORDER BY of the header query.
	 */
	public enum WoodStockMode
	{
		ROD,
		WOD
	}
	
	/**
	 * multiSelect is false only for a single row click; refresh is false only for the notice sent
	 * after the sub-stock pass.
	 */
	public interface WoodStockSelectionChangedListener
	{
		void onWoodStockSelectionChanged(List<String> selectedWodStock,
										 HashMap<String, Integer> colors,
										 boolean multiSelect,
										 boolean refresh);
	}
	
	/**
	 * Set in onCreateView; gives the database, current area, search filters and progress
	 * indicator.
	 */
	private ForestInfoActivity mForestInfo = null;
	/**
	 * Replaced by the stored mode in onCreateView.
	 */
	private WoodStockMode mWoodStockMode = WoodStockMode.WOD;
	
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private HorizontalScrollView mHorizontalScroll;
	
	/**
	 * Page i belongs to tab i, so this order must match the addTab order in initialiseTabHost.
	 */
	List<Fragment> mFragments;
	
	private RadioGroup mWoodStockRadio;		
	private WoodStockOption mCheckedWoodStockOption = WoodStockOption.ALL;
	private TableGridView mWoodStockGrid;
	private TableGridView.TableGridAdapter<CWoodHead> mWoodStockAdapter = null;
	/**
	 * Only the most recent header load is kept here, and onDestroy cancels just that one.
	 */
	WoodStockData woodAsyncTask;
	
	/**
	 * Map returned by getSearchFilters at the last loadFilterParameters; requestSelection reads
	 * the posSub values from it.
	 */
	HashMap<String, ArrayList<String>> params;
	HashMap<String, ArrayList<String>> tmpSearchFilters = null;
	/**
	 * Positions from the last sub-stock pass; null until one finishes or setSelectedPos is called.
	 */
	private List<CWoodPos> selectedPos = null;	
	
	private WoodstockRadioCheckedChangedListener mWoodstockRadioCheckedChangedListener
			= new WoodstockRadioCheckedChangedListener();
			
	private WoodstockItemClickListener mWoodstockItemClickListener 
			= new WoodstockItemClickListener();
	
	/**
	 * Notified in registration order after every selection change and every header load.
	 */
	private List<WoodStockSelectionChangedListener> mWoodStockSelectionChangedListeners 
			= new ArrayList<WoodStockSelectionChangedListener>();
	
	/**
	 * With no container nothing is inflated and null is returned. The mode is read before the
	 * adapter is built because prepareData, getItemId and the first column title all depend on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
	    if (container == null)
	    {
	        return null;
	    }		
		mForestInfo = (ForestInfoActivity)getActivity();
		
		// With no stored value "WOD" is used; any other text that names no constant makes valueOf
		// throw.
		mWoodStockMode = WoodStockMode.valueOf(
				mForestInfo.getSharedPreferences(PREFERENCES_KEY,
                        Context.MODE_PRIVATE).getString(WOOD_STOCK_MODE, "WOD"));
				
		View woodStockView = inflater.inflate(R.layout.forestinfo_woodstock, container, false);
		mTabHost = (TabHost) woodStockView.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) woodStockView.findViewById(R.id.tabviewpager);	
		mHorizontalScroll = (HorizontalScrollView) woodStockView.findViewById(R.id.tabsScrollView);
		mWoodStockRadio = (RadioGroup)woodStockView.findViewById(
					R.id.forestinfo_woodstock_radio_group);		
		mWoodStockGrid = (TableGridView)woodStockView.findViewById(R.id.forestinfo_woodstock_table);
		mWoodStockGrid.setHeaderContainer((ViewGroup)woodStockView.findViewById(
					R.id.forestinfo_woodstock_table_header));		
		mWoodStockGrid.setRowColorMode(TableGridView.ROW_COLOR_MODE_INCREMENT);
		// Row ids and the first cell use the same mode key, so the grid's selected-row keys match
		// the keys built in the click, select-all and load code.
		mWoodStockAdapter = mWoodStockGrid.new TableGridAdapter<CWoodHead>(mForestInfo)
		{			
			@Override
			protected String[] prepareData(CWoodHead el) 
			{				
				// Six cells in column order: key, plan position, year, measure code, category,
				// date. A null year or measure, or a date that is not a Date, gives a null cell; a
				// Date is shown as yyyy-MM-dd.
				return new String[]
                        {mWoodStockMode == WoodStockMode.ROD ? el.getOrigDocumentNr()
                                : el.getStockNr(),
                            el.getPlanPosToDisplay(),
                            el.getPlanYear() != null ? el.getPlanYear().toString() : null,
                            el.getMeasureCd() != null ? el.getMeasureCd().toString() : null,
                            el.getWodCategoryFl(),
                            el.getWoodDat() instanceof Date ? DateFormat.format("yyyy-MM-dd",
                                    el.getWoodDat()).toString() : null };
			}

			// The key this row is selected under; it changes when the mode changes, which is why a
			// mode switch reloads.
			@Override
			protected String getItemId(CWoodHead item)
			{
				return mWoodStockMode == WoodStockMode.ROD ? item.getOrigDocumentNr()
                        : item.getStockNr();
			}
			
		};		
		
		// One column per cell of prepareData, same order. Only the first title depends on the
		// mode; showSettingsDialog later renames that header view directly.
		mWoodStockAdapter.setColumns(new TableGridView.TableGridColumn[]
        {new TableGridView.TableGridColumn(mWoodStockMode == WoodStockMode.ROD 
                ?getString(R.string.forestinfo_woodstock_nr_rod)
                : getString(R.string.forestinfo_woodstock_nr_wod),
                        150F),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_plan), 100F),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_year), 50F),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_activity), 120F),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_category), 50F),
            new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_recv), 100F) });
		
		// Long press on a row opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(mWoodStockGrid);				
		// Tabs and pages are paired by index: a tab change moves the pager and a page change moves
		// the tab.
		initialiseTabHost();
		intialiseViewPager();
		
		return woodStockView;
	}
	
	/**
	 * May be null, and holds whatever the last sub-stock pass or setSelectedPos left.
	 */
	public List<CWoodPos> getSelectedPos()
	{
		return selectedPos;
	}
	
	public void setSelectedPos(List<CWoodPos> pos)
	{
		selectedPos = pos;
	}
	
	/**
	 * Without the option key the current option is kept. With it, only a first value of exactly
	 * "true" picks STOCK; anything else picks ALL. get(0) needs at least one value in the list.
	 */
	private void loadFilterParameters()
	{
		params = mForestInfo.getSearchFilters();
        if (params != null && params.containsKey("forestinfo_woodstock_checked_option"))
		{
            if (params.get("forestinfo_woodstock_checked_option").get(0).equals("true"))
			{
				// The radio listener is attached in onResume before this runs, so if this changes
				// the checked button, onCheckedChanged also starts a load.
				mWoodStockRadio.check(getCheckedRadioId(WoodStockOption.STOCK));
				mCheckedWoodStockOption = WoodStockOption.STOCK;
			}
			else
			{
				mWoodStockRadio.check(getCheckedRadioId(WoodStockOption.ALL));	
				mCheckedWoodStockOption = WoodStockOption.ALL;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the settings action appears.
		setHasOptionsMenu(true);
	}
	
	/**
	 * The title appends the area's short address in parentheses. Each resume re-reads the filters
	 * and reloads the rows.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		ActionBar actionBar = mForestInfo.getActionBar();		
		actionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
        actionBar.setTitle(getString(R.string.forestinfo_woodstock_title) + " ("
                + mForestInfo.getArod().getShortAddressForest() + ")");
		mWoodStockRadio.setOnCheckedChangeListener(mWoodstockRadioCheckedChangedListener);
		mWoodStockGrid.setOnItemClickListener(mWoodstockItemClickListener);		
		loadFilterParameters();
		requestWoodStockData();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{        
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forestinfo_woodstock_settings, menu);        
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		
        // Only the settings action is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.forestinfo_woodstock_settings_action) 
        {
        	showSettingsDialog();
        }
		else 
        {
            result = super.onOptionsItemSelected(item);
        }
		
        return result;
    }
	
	/**
	 * Index 0 is WOD and index 1 is ROD; the current mode is preselected. Choosing the same mode
	 * only dismisses the dialog; a different one is stored, renames the key column and reloads.
	 */
	private void showSettingsDialog()
	{
		final String[] modesList = new String[]{WoodStockMode.WOD.toString(),
                WoodStockMode.ROD.toString()};        
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forestinfo_woodstock_settings_title)
                .setSingleChoiceItems(modesList, modesList[0].equalsIgnoreCase(mWoodStockMode
                        .toString()) ? 0 : 1, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
                // which is the index in modesList, so 1 means ROD and anything else WOD.
                WoodStockMode newMode = which == 1 ? WoodStockMode.ROD : WoodStockMode.WOD;
				
				if (mWoodStockMode != newMode) 
				{
					mWoodStockMode = newMode;
					// Reinstates the posSub entry removed after the last posSub selection into the
					// current filters. The copy is null until such a selection has finished.
					if (tmpSearchFilters != null)
					{
						mForestInfo.getSearchFilters().put(CHECKED_WOOD_POS_SUB,
								tmpSearchFilters.get(CHECKED_WOOD_POS_SUB));
					}
					// Reads the filters again, now holding the restored posSub entry, so the next
					// load is followed by a sub-stock pass.
					loadFilterParameters();
                    SharedPreferences searchSettings = mForestInfo.getSharedPreferences(
                            PREFERENCES_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = searchSettings.edit();
					// Saved as the enum name so onCreateView can valueOf it back.
					prefEditor.putString(WOOD_STOCK_MODE, mWoodStockMode.toString());
					prefEditor.commit();					
					((TextView)((ViewGroup)getView().findViewById(
                            R.id.forestinfo_woodstock_table_header)).getChildAt(0))
						.setText(mWoodStockMode == WoodStockMode.ROD 
                            ? getString(R.string.forestinfo_woodstock_nr_rod)
                            : getString(R.string.forestinfo_woodstock_nr_wod));
					// Reload so rows are grouped and keyed by the new mode.
					requestWoodStockData();
				}
				
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.close, null).show();
	}

	/**
	 * The add-note item is taken out unless the host runs as AppType.FULL.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_add_wood_notes, menu);
        if (mForestInfo.getAppType() != ForestInfoActivity.AppType.FULL)
        {
            menu.removeItem(R.id.forestinfo_menu_add_note);
        }
	}
	
	/**
	 * Context item callbacks reach every fragment, so only the one visible to the user acts.
	 * Returns true for select all, select none, add note and add note without comment; any other
	 * item gives false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		
		if (getUserVisibleHint())
		{
            if (item.getItemId() == R.id.forestinfo_menu_select_all)
            {
                // The grid's own selection list and colour map are cleared and refilled in place.
                // Row i gets ROW_COLORS[i % length]; with four colours, row 5 would get index 1.
                ArrayList<String> selectedItems = mWoodStockGrid.getSelectedRows();
                HashMap<String, Integer> colors = mWoodStockGrid.getSelectedColors();
                selectedItems.clear();
                colors.clear();
                String key;
                for (int i = 0, count = mWoodStockAdapter.getCount(); i < count; i++)
                {
                    key = mWoodStockMode == WoodStockMode.ROD
                            ? mWoodStockAdapter.getItem(i).getOrigDocumentNr()
                            : mWoodStockAdapter.getItem(i).getStockNr();
                    selectedItems.add(key);
                    colors.put(key, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
                }
                mWoodStockGrid.invalidateViews();
                // All rows changed at once, so multiSelect is true.
                for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++)
                {                                
                    mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(
                            getSelectedWoodStocks(), getSelectedColors(), true, true);
                }
            }
            else if (item.getItemId() == R.id.forestinfo_menu_select_none)
            {
                // Clears the grid's selected rows, redraws, and tells listeners with multiSelect
                // and refresh both true.
                mWoodStockGrid.getSelectedRows().clear();
                mWoodStockGrid.invalidateViews();
                for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++)
                {                                
                    mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(
                            getSelectedWoodStocks(), getSelectedColors(), true, true);
                }
            }
            else if (item.getItemId() == R.id.forestinfo_menu_add_note)
            {
                // Position of the long-pressed row in the adapter; both of its numbers are sent
                // whatever the mode.
                final AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                int listPosition = info.position;
                // Opens StorageFragments with the area, its id, the database path, the row's ROD
                // and WOD numbers and the current mode and option as enum names.
                Intent intent = new Intent(getActivity(), StorageFragments.class);
                intent.putExtra("addressForest",
                        mForestInfo.getArod().getAddressForest());
                intent.putExtra("addressForestId",
                        mForestInfo.getArod().getId());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                intent.putExtra("ROD",
                        mWoodStockAdapter.getItem(listPosition).getOrigDocumentNr());
                intent.putExtra("WOD", mWoodStockAdapter.getItem(listPosition).getStockNr());
                intent.putExtra("stockMode", String.valueOf(mWoodStockMode));
                intent.putExtra("stockOption", String.valueOf(mCheckedWoodStockOption));
                startActivity(intent);
            }
            else if (item.getItemId() != R.id.forestinfo_menu_add_note_without_comment)
            {
                return result;
            }

            result = true;
		}
		
		return result;
	}
	
	/**
	 * Restores the option and the current tab by tag. The radio is checked from the option even
	 * when there is no saved state.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);	
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(CHECKED_WOOD_STOCK_OPTION))
			{
				mCheckedWoodStockOption = WoodStockOption.valueOf(savedInstanceState.getString(
                        CHECKED_WOOD_STOCK_OPTION));
			}
			
			if (savedInstanceState.containsKey("key_wood_stock"))
			{
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_wood_stock"));					
			}
		}
		
		mWoodStockRadio.check(getCheckedRadioId(mCheckedWoodStockOption));
	}
	
	/**
	 * Saves the option name and the current tab tag that onViewStateRestored reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(CHECKED_WOOD_STOCK_OPTION, mCheckedWoodStockOption.toString());
		
		if (mTabHost != null)
		{
			outState.putString("key_wood_stock", mTabHost.getCurrentTabTag());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * setup must run before tabs are added. Each tab gets a text indicator and content from
	 * TabFactory; a tab change moves the pager to the same index.
	 */
	private void initialiseTabHost()
	{		
		mTabHost.setup();				
		addTab("tab_wood_stock_pos", R.string.forestinfo_woodstock_tab_pos);
		addTab("tab_wood_stock_article", R.string.forestinfo_woodstock_tab_article);
		addTab("tab_wood_stock_assort", R.string.forestinfo_woodstock_tab_assort);
		addTab("tab_wood_stock_species", R.string.forestinfo_woodstock_tab_species);
		addTab("tab_wood_stock_expend", R.string.forestinfo_woodstock_tab_expend);		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{				
			@Override
			public void onTabChanged(String tag)
			{				
				int pos = mTabHost.getCurrentTab();				
				mViewPager.setCurrentItem(pos);				
			}
		});
	}
	
	/**
	 * Pages are created in the same order as the tabs. The adapter uses the child fragment
	 * manager, so the pages belong to this fragment.
	 */
	private void intialiseViewPager()
	{			
		mFragments = new Vector<Fragment>();
		mFragments.add(new PosFragment());
		mFragments.add(new ArticleFragment());
		mFragments.add(new AssortFragment());		
		mFragments.add(new SpeciesFragment());
		mFragments.add(new ExpendFragment());
		mPagerAdapter  = new PagerAdapter(getChildFragmentManager(), mFragments);				
		mViewPager.setAdapter(mPagerAdapter);		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{				
			// Keeps the tab strip in step when the user swipes pages.
			@Override			
			public void onPageSelected(int position)
			{				
				mTabHost.setCurrentTab(position);

			}
			

			// Runs repeatedly while a page is dragged or settles, so the strip follows the swipe.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				View tabView = mTabHost.getTabWidget().getChildAt(position);				
				if (tabView != null)
				{
					// Keep the current tab centred in the scrollable tab strip
					int scrollWidth = mHorizontalScroll.getWidth();
					// Left edge that centres the tab: scroll width 480, tab at 600 and 120 wide
					// gives 600 - (480 - 120) / 2 = 420, so the tab's centre 660 sits at 420 +
					// 240.
					int nextTabLeft = tabView.getLeft() -  (scrollWidth - tabView.getWidth()) / 2;				
					mHorizontalScroll.scrollTo(nextTabLeft, 0);
				}
				else
				{
					// No tab view at this position, so the strip is just moved by the pixel
					// offset.
					mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state){}
		});
		
	}
	
	/**
	 * The tag identifies the tab to setCurrentTabByTag and is saved in onSaveInstanceState.
	 */
	private void addTab(String tabTag, int tabIndicatorResource)
	{
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
		String label = getString(tabIndicatorResource);
		View fi = LayoutInflater.from(getActivity())
                .inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView tv = (TextView) fi.findViewById(R.id.forestinfo_tab_title);
		tv.setText(label);
		tabSpec.setIndicator(fi);

		tabSpec.setContent(new TabFactory(getActivity()));
		
		mTabHost.addTab(tabSpec);
	}
	
	public ArrayList<String> getSelectedWoodStocks()
	{
		return mWoodStockGrid.getSelectedRows();
	}
	
	public HashMap<String, Integer> getSelectedColors()
	{
		return mWoodStockGrid.getSelectedColors();
	}
	
	/**
	 * Listeners are kept until removed; the same listener added twice is called twice.
	 */
	public void addWoodStockSelectionChangedListener(
			WoodStockSelectionChangedListener listener)
	{
		mWoodStockSelectionChangedListeners.add(listener);
	}
	
	public void removeWoodStockSelectionChangedListener(
			WoodStockSelectionChangedListener listener)
	{
		mWoodStockSelectionChangedListeners.remove(listener);
	}
	
	public WoodStockMode getWoodStockMode()
	{
		return this.mWoodStockMode;
	}
	
	public WoodStockOption getWoodStockOption()
	{
		return this.mCheckedWoodStockOption;
	}
	
	/**
	 * Each change of the checked radio button updates the option and starts a new header load.
	 */
	private class WoodstockRadioCheckedChangedListener 
											implements RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup group,
										int checkedId)
		{			
			mCheckedWoodStockOption = getObjectMeasuresOption(checkedId);		
			requestWoodStockData();			
		}		
	}
	
	/**
	 * Any id other than the all button, including -1 for nothing checked, maps to STOCK.
	 */
	private WoodStockOption getObjectMeasuresOption(int radioId)
	{
		return radioId == R.id.forestinfo_woodstock_radio_all ? WoodStockOption.ALL 
                : WoodStockOption.STOCK;
	}
	
	/**
	 * Inverse of getObjectMeasuresOption; every option but ALL maps to the stock button.
	 */
	private int getCheckedRadioId(WoodStockOption woodStockOption)
	{
		int result;
		
		switch (woodStockOption)
		{
			case ALL:
				result = R.id.forestinfo_woodstock_radio_all;
			break;
			
			default:
				result = R.id.forestinfo_woodstock_radio_stock;
			break;
		}

		return result;
	}
	
	/**
	 * Toggles the clicked row under its mode key and tells listeners with multiSelect false, as
	 * only one row changed.
	 */
	private class WoodstockItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{			
			CWoodHead item = ((CWoodHead)mWoodStockGrid.getItemAtPosition(position));
			String key = mWoodStockMode == WoodStockMode.ROD ? item.getOrigDocumentNr()
                    : item.getStockNr();
			mWoodStockGrid.toggleRowSelection(key);							
			for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++)
			{				
				mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(
						getSelectedWoodStocks(), getSelectedColors(), false, true);
			}
		}
	}
	
	/**
	 * A cancelled header load skips its onPostExecute, so no results reach the grid.
	 */
	@Override
	public void onDestroy()
	{
		if (woodAsyncTask != null)
		{
			woodAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
		
	/**
	 * Loads the header rows for the current area on a background thread, then rebuilds the grid
	 * and selection on the UI thread.
	 */
	private class WoodStockData extends AsyncTask<Void, Void, List<CWoodHead>>
	{

		/**
		 * Reads columns by position, in the SELECT order shared by all four queries. Year and
		 * measure come from the LEFT JOIN and can be null when no measure matches.
		 */
		private RawRowMapper<CWoodHead> mWoodStockRowMapper = new RawRowMapper<CWoodHead>()
		{
			@Override
			public CWoodHead mapRow(String[] columnNames, String[] resultColumns)
			{
				CWoodHead woodHead = new CWoodHead();
				woodHead.setOrigDocumentNr(resultColumns[0]);
				woodHead.setOrigDocumentDat(ParseHelper.parseDate(resultColumns[1]));
				woodHead.setStockNr(resultColumns[2]);
				woodHead.setPlanPos(ParseHelper.parseLong(resultColumns[3]));
				woodHead.setPlanYear(ParseHelper.parseInt(resultColumns[4]));
				woodHead.setMeasureCd(resultColumns[5]);
				woodHead.setWodCategoryFl(resultColumns[6]);
				woodHead.setWoodDat(ParseHelper.parseDate(resultColumns[7]));				
				return woodHead;
			}
		};		

        /**
         * Reads the mode and option fields when the task runs, not when it is created. All four
         * queries bind the area id twice: once for arodes_int_num and once for object_ref.
         */
        @Override
		protected List<CWoodHead> doInBackground(Void... params)
		{
			List<CWoodHead> woodStocks;
			try
			{
				if (mWoodStockMode == WoodStockMode.ROD)
				{
					if (mCheckedWoodStockOption == WoodStockOption.STOCK)
					{
                        // ROD with STOCK: headers reached through positions with stock_qty > 0,
                        // matched to the area directly or through a measure; one row per document
                        // number, date, plan position, year and measure, ordered by document date.
                        String sql = "SELECT c_wood_head.orig_document_nr,"
                                + "c_wood_head.orig_document_dat,c_wood_head.stock_nr,"
                                + "c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures"
                                + ".measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM "
                                + "c_wood_head INNER JOIN c_wood_pos ON "
                                + "c_wood_head.stock_nr=c_wood_pos.stock_nr LEFT JOIN f_object_measur"
                                + "es ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE (c_woo"
                                + "d_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND c_w"
                                + "ood_pos.stock_qty>0 GROUP BY c_wood_head.orig_document_nr,c_wood_h"
                                + "ead.orig_document_dat,c_wood_head.plan_pos,f_object_measures.plan_"
                                + "year,f_object_measures.measure_cd ORDER BY c_wood_head.orig_docume"
                                + "nt_dat";
						woodStocks = mForestInfo.getDb().getDao(CWoodHead.class).queryRaw(sql,
								mWoodStockRowMapper,
								mForestInfo.getArod().getId().toString(),
								mForestInfo.getArod().getId().toString()).getResults();					
					}
					else
					{
						// ROD with ALL: the same grouping and ordering, with no quantity
						// condition.
						String sql = "SELECT c_wood_head.orig_document_nr,"
								+ "c_wood_head.orig_document_dat,c_wood_head.stock_nr,"
								+ "c_wood_head.plan_pos,f_object_measures.plan_year,"
                                + "f_object_measures"
								+ ".measure_cd,c_wood_head.wod_category_fl,c_wood_head.wood_dat FROM "
								+ "c_wood_head INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos"
								+ ".stock_nr LEFT JOIN f_object_measures ON "
								+ "f_object_measures.plan_pos=c_wood_head.plan_pos "
								+ "WHERE (c_wood_head.arodes_int_num=? OR "
								+ "f_object_measures.object_ref=?) "
								+ "GROUP BY c_wood_head.orig_document_nr,"
								+ "c_wood_head.orig_document_dat,"
								+ "c_wood_head.plan_pos,"
								+ "f_object_measures.plan_year,"
								+ "f_object_measures.measure_cd "
								+ "ORDER BY c_wood_head.orig_document_dat";
                        woodStocks = mForestInfo.getDb().getDao(CWoodHead.class).queryRaw(sql,
                                mWoodStockRowMapper,
                                mForestInfo.getArod().getId().toString(),
                                mForestInfo.getArod().getId().toString()).getResults();
					}				
				}
				else
				{
					if (mCheckedWoodStockOption == WoodStockOption.STOCK)
					{

						// WOD with STOCK: one row per stock number combined with plan position,
						// year, measure, category and wood date, only for positions with stock_qty
						// > 0, ordered by wood date.
						String sql = "SELECT "
								+ "c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,"
								+ "c_wood_head.stock_nr,c_wood_head.plan_pos,"
								+ "f_object_measures.plan_year,f_object_measures.measure_cd,"
								+ "c_wood_head.wod_category_fl,c_wood_head.wood_dat "
								+ "FROM c_wood_head "
								+ "INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
								+ "LEFT JOIN f_object_measures ON "
								+ "c_wood_head.plan_pos=f_object_measures.plan_pos "
								+ "WHERE "
								+ "(c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) "
								+ "AND c_wood_pos.stock_qty>0 "
								+ "GROUP BY c_wood_head.stock_nr,"
								+ "f_object_measures.plan_pos,"
								+ "f_object_measures.plan_year,"
								+ "f_object_measures.measure_cd,"
								+ "c_wood_head.wod_category_fl,"
								+ "c_wood_head.wood_dat "
								+ "ORDER BY c_wood_head.wood_dat"; 
						woodStocks = mForestInfo.getDb().getDao(CWoodHead.class).queryRaw(sql,
								mWoodStockRowMapper,
								mForestInfo.getArod().getId().toString(),
								mForestInfo.getArod().getId().toString()).getResults();
					}
					else
					{
						// WOD with ALL: same as the WOD stock query without the quantity
						// condition.
						String sql = "SELECT "
								+ "c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,"
								+ "c_wood_head.stock_nr,c_wood_head.plan_pos,"
								+ "f_object_measures.plan_year,f_object_measures.measure_cd,"
								+ "c_wood_head.wod_category_fl,c_wood_head.wood_dat "
								+ "FROM c_wood_head "
								+ "INNER JOIN c_wood_pos "
								+ "ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
								+ "LEFT JOIN f_object_measures "
								+ "ON f_object_measures.plan_pos=c_wood_head.plan_pos "
								+ "WHERE "
								+ "(c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) "
								+ "GROUP BY c_wood_head.stock_nr,"
								+ "f_object_measures.plan_pos,"
								+ "f_object_measures.plan_year,"
								+ "f_object_measures.measure_cd,"
								+ "c_wood_head.wod_category_fl,"
								+ "c_wood_head.wood_dat "
								+ "ORDER BY c_wood_head.wood_dat"; 
						woodStocks = mForestInfo.getDb().getDao(CWoodHead.class).queryRaw(sql,
								mWoodStockRowMapper,
								mForestInfo.getArod().getId().toString(),
								mForestInfo.getArod().getId().toString()).getResults();							
					}
				}
				
			}			
			catch (SQLException ex)
			{
				// A failed query becomes an unchecked exception thrown on the background thread.
				throw new RuntimeException("Database query error", ex);
			}
			
			return woodStocks;
		}
		
		/**
		 * Keys still present stay selected; if exactly one row came back it is selected too. Old
		 * selection {A, B} and new rows A, C gives {A}; a single new row C gives {C}.
		 */
		@Override
		protected void onPostExecute(List<CWoodHead> items)
		{
			if(!isCancelled()) 
			{				
				// Read before setSelectedRows replaces the grid's selection.
				ArrayList<String> oldSelectedRows = WoodStockFragment.this.getSelectedWoodStocks();
				ArrayList<String> newSelectedRows = new ArrayList<String>();
				
				WoodStockFragment.this.mWoodStockAdapter.clear();
                String key;
                for (int i = 0; i < items.size(); i++)
				{
					CWoodHead item = items.get(i);
                    key = mWoodStockMode == WoodStockMode.ROD
							? item.getOrigDocumentNr()
                            : item.getStockNr();
                    if (oldSelectedRows.contains(key) || items.size() == 1)
					{
						newSelectedRows.add(key);
					}
				}
				
				// The selection is set before the rows are added, so the new rows are drawn with
				// it.
				WoodStockFragment.this.mWoodStockGrid.setSelectedRows(newSelectedRows);
				
				for (int i = 0; i < items.size(); i++)
				{
					WoodStockFragment.this.mWoodStockAdapter.add(items.get(i));
				}										
				WoodStockFragment.this.mForestInfo.setProgressBarIndeterminateVisibility(false);
												
				// Listeners get the carried-over keys with multiSelect and refresh true.
				for (int i = 0; i < WoodStockFragment.this.mWoodStockSelectionChangedListeners.size(); i++)
				{				
					WoodStockFragment.this.mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(
							newSelectedRows, WoodStockFragment.this.getSelectedColors(), true, true);
				}
				
				// Runs after the listeners are told, so the sub-stock notice arrives after the
				// load notice.
				WoodStockFragment.this.requestSelection(items);
			}
		}

		
	}
		
	/**
	 * Shows the progress indicator and starts a new header load. From API 11 it runs on the thread
	 * pool executor, so it can overlap other AsyncTasks; older versions use execute.
	 */
	@SuppressLint("NewApi")
	private void requestWoodStockData()
	{		
		mForestInfo.setProgressBarIndeterminateVisibility(true);		
		woodAsyncTask = new WoodStockData();
        if (Build.VERSION.SDK_INT >= 11)
		{
			woodAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			woodAsyncTask.execute();
		}
	}
	
	/**
	 * Does nothing unless the filters read by loadFilterParameters have a posSub entry. A
	 * background query finds positions whose sub-stock number matches any posSub pattern, limited
	 * to the area, to the keys of the rows just loaded and, with STOCK, to positive stock.
	 */
	private void requestSelection(final List<CWoodHead> allItems)
	{
		if (params != null)
		{
            if (params.containsKey("forestinfo_woodstock_posSub"))
			{					
				mForestInfo.setProgressBarIndeterminateVisibility(true);
                AsyncTask<Void, Void, List<CWoodPos>> asyncTask = new AsyncTask<Void, Void,
                        List<CWoodPos>>()
				{
					@Override
					protected List<CWoodPos> doInBackground(Void... params1)
					{						
						List<CWoodPos> woodPosList;				
						String filterCondition = "";
						// Bound values, in the order of the '?' placeholders in the query
						ArrayList<String> queryArgs = new ArrayList<String>();
                        Map.Entry<String, ArrayList<String>> pairs;
						ArrayList<String> tmpValues = new ArrayList<String>();
                        // Collects every posSub pattern; the key match ignores case.
                        for (Iterator<Map.Entry<String, ArrayList<String>>> it = WoodStockFragment
                                .this.params.entrySet()
                                .iterator(); it.hasNext(); )
						{
							pairs = it.next();
                            if (pairs.getKey().equalsIgnoreCase("forestinfo_woodstock_posSub"))
							{
								for (String filterString : pairs.getValue())
								{									
									tmpValues.add(filterString);
								}
							}
						}
							
						// Two patterns give " AND (c_wood_pos.sub_stock_nr LIKE ? OR
						// c_wood_pos.sub_stock_nr LIKE ?)"; with none the condition stays empty.
						for (int i=0; i<tmpValues.size(); i++)
						{
							if (i == 0)
							{
								filterCondition += " AND (";
							}
							else
							{
								filterCondition += " OR ";
							}
							
							filterCondition += "c_wood_pos.sub_stock_nr LIKE ?";
							queryArgs.add(String.valueOf(tmpValues.get(i)));
						}
							
						if (tmpValues.size() > 0)
						{
							filterCondition += ")";
						}
						try
						{
							String woodPosField;
							String woodHeadField;
                            // The IN test and ordering use the same key as the grid rows in each
                            // mode.
                            if (mWoodStockMode == WoodStockMode.ROD)
							{
								woodPosField = "c_wood_head.orig_document_nr";
								woodHeadField = "c_wood_head.orig_document_dat";
							}
							else
							{
								woodPosField = "c_wood_pos.stock_nr";
								woodHeadField = "c_wood_head.wood_dat";
							}
							
							// The area id goes in twice after the LIKE values, matching the order
							// of the placeholders in the query.
							queryArgs.add(mForestInfo.getArod().getId().toString());
							queryArgs.add(mForestInfo.getArod().getId().toString());
							
							// One placeholder per loaded row: three rows give "?,?,?". With no
							// rows the text is "IN()".
							String inCondition = "";
							for (int i=0; i<allItems.size(); i++)
							{
								inCondition += "?";
                                if (mWoodStockMode == WoodStockMode.ROD)
								{
									queryArgs.add(String.valueOf(allItems.get(i)
											.getOrigDocumentNr()));
								}
								else
								{
									queryArgs.add(String.valueOf(allItems.get(i).getStockNr()));
								}
								
								if (i < allItems.size() - 1)
								{
									inCondition += ",";
								}
							}
							
							// Reads the option when the query runs.
							String stockOption = "";
							if (getWoodStockOption() == WoodStockOption.STOCK)
							{
								stockOption =  " AND c_wood_pos.stock_qty > 0 ";
							}
							
							// Selected column positions 0 to 10 are what the row mapper below
							// indexes.
							String specificQuerry = "SELECT c_wood_pos.sub_stock_nr,"
													+ "c_wood_pos.art_nr,c_wood_pos.dm,"
													+ "c_wood_pos.tree_length,"
													+ "c_wood_pos.begin_qty,"
													+ "c_wood_pos.stock_qty,"
													+ "c_wood_pos.quitt_dat,"
													+ "c_wood_pos.stock_nr,"
													+ "c_wood_pos.begin_log_qty,"
													+ "c_wood_pos.stock_log_qty,"
													+ "c_wood_head.orig_document_nr "
													+ "FROM c_wood_head,c_wood_pos "
													+ "LEFT JOIN f_object_measures "
													+ "ON f_object_measures.plan_pos="
													+ "c_wood_head.plan_pos "
													+ "WHERE c_wood_head.stock_nr="
													+ "c_wood_pos.stock_nr"
													+ filterCondition
													+ " AND "
													+ "(c_wood_head.arodes_int_num=? "
													+ "OR f_object_measures.object_ref=?)"
													+ " AND "
													+ woodPosField
													+ " IN("
													+ inCondition
													+ ")"
													+ stockOption
													+ " ORDER BY " 
													+ woodHeadField;													
						// Index 7 is stock_nr and 8 and 9 the log quantities. The attached
						// CWoodHead holds only the document number, which is the key onPostExecute
						// uses in ROD mode.
						woodPosList = mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(specificQuerry,
								new RawRowMapper<CWoodPos>()
											{
												@Override
												public CWoodPos mapRow(String[] columnNames, 
																	   String[] resultColumns)
												{
													CWoodPos woodPos = new CWoodPos();
													woodPos.setSubStockNr(resultColumns[0]);
													woodPos.setArtNr(resultColumns[1]);
													woodPos.setDm(ParseHelper.parseInt(resultColumns[2]));
													woodPos.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
													woodPos.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
													woodPos.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
													woodPos.setQuittDat(ParseHelper.parseDate(resultColumns[6]));
													woodPos.setBeginLogQty(ParseHelper.parseFloat(resultColumns[8]));
													woodPos.setStockLogQty(ParseHelper.parseFloat(resultColumns[9]));
													woodPos.setStockNr(resultColumns[7]);
													
													CWoodHead woodHead = new CWoodHead();
													woodHead.setOrigDocumentNr(resultColumns[10]);							
													woodPos.setWoodHead(woodHead);
													
													return woodPos;
												}	
											},
											queryArgs.toArray(new String[queryArgs.size()])).getResults();
						}
						catch (SQLException e)
						{
							// Query failures become unchecked exceptions on the background thread.
							throw new RuntimeException("Database query error", e);
						}

						return woodPosList;
					}

					// Stores the positions and turns them into row keys for the current mode. The
					// scroll target is the first loaded row whose stock number equals the first
					// position's stock number; stock numbers are compared in both modes.
					@Override
					protected void onPostExecute(List<CWoodPos> items)
					{							
						WoodStockFragment.this.selectedPos = items;												
						
						ArrayList<String> selectedKeys = new ArrayList<String>();
						for (CWoodPos p: WoodStockFragment.this.selectedPos)
						{
                            selectedKeys.add(mWoodStockMode == WoodStockMode.ROD
									? p.getWoodHead().getOrigDocumentNr()
                                    : p.getStockNr());
						}
						
						int posToScroll = -1;					
						for (int i = 0; i < allItems.size(); i++)
						{
							if (WoodStockFragment.this.selectedPos.size() > 0)
							{							
								if (allItems.get(i).getStockNr()
										.equals(WoodStockFragment.this.selectedPos.get(0).getStockNr()))
								{
									posToScroll = i;
									break;
								}
							}
						}

						// Keys from the matched positions that are not yet selected go through
						// toggleRowSelectionSelected.
						for (String key: selectedKeys)
						{
							if (!WoodStockFragment.this.mWoodStockGrid.getSelectedRows().contains(key))
							{
								WoodStockFragment.this.mWoodStockGrid.toggleRowSelectionSelected(key);						
							}
						}
						
						// Copied so the loop can call toggleRowSelectionSelected on each key
						// without looping over the grid's live selection. Each key is also merged
						// into selectedKeys, so listeners get the union of position keys and grid
						// selection.
						ArrayList<String> tmpCurrentlySelected = new ArrayList<String>(
								getSelectedWoodStocks());
						
						for (String key: tmpCurrentlySelected)
						{							
							WoodStockFragment.this.mWoodStockGrid.toggleRowSelectionSelected(key);
							if (!selectedKeys.contains(key))
							{
								selectedKeys.add(key);
							}
						}

						// Scrolls only when the first position's stock number matched a loaded
						// row.
						if (posToScroll != -1)
						{
							WoodStockFragment.this.mWoodStockGrid.setSelection(posToScroll);
						}

						// refresh is false here, unlike every other notice from this fragment.
						for (int i = 0; i < WoodStockFragment.this.mWoodStockSelectionChangedListeners.size(); i++)
						{
							WoodStockFragment.this.mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(
									selectedKeys, WoodStockFragment.this.getSelectedColors(), true, false);
						}

						WoodStockFragment.this.mForestInfo.setProgressBarIndeterminateVisibility(false);
						// The filters are copied before the posSub entry is removed, so the
						// sub-stock filter applies to one load only. showSettingsDialog puts the
						// copy's posSub entry back, so a mode switch applies it again.
						tmpSearchFilters = new HashMap<String, ArrayList<String>>(
								WoodStockFragment.this.mForestInfo.getSearchFilters());
						WoodStockFragment.this.mForestInfo.getSearchFilters().remove(CHECKED_WOOD_POS_SUB);
					}
				};					
				if (Build.VERSION.SDK_INT >= 11)
				{
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					asyncTask.execute();
				}
			}
		}
	}
}
