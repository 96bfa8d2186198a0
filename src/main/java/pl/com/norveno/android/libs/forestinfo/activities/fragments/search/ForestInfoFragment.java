/*
 * Runs a five-tab inventory search screen in which a TabHost strip and a ViewPager of five child
 * fragments are kept in step: a tab change moves the pager, and a page selection moves the tab.
 * Child pages store their search criteria here through the setters. requestSearchResult then packs
 * all the stored values into an Intent for ForestInfoSearchService, tells the activity, starts the
 * service and shows a progress dialog. A background YearData task fills mYearAdapter with the
 * distinct plan years, which the year dialog of the first predefined filter offers. filterPicked
 * turns a chosen filter position into a service request through one of the two initFilter
 * overloads.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PagerAdapter;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.TabFactory;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasures;

/**
 * getActivity() is cast to ForestInfoSearchActivity throughout, so this fragment can only be
 * hosted by that activity.
 */
public class ForestInfoFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters{
    private static final String TAG = ForestInfoFragment.class.getSimpleName();
    
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private HorizontalScrollView mHorizontalScroll;
	
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * The order of the pages here sets the pager positions. It must match the tab order in
	 * initialiseTabHost, because both listeners pass the same index straight across.
	 */
	List<Fragment> mFragments = new Vector<Fragment>();
	
	//support info
	private String addressMask;
	/**
	 * Holds the first areaType passed to setAreaType; setAreaType changes it only while it is
	 * still null.
	 */
	private String testStr;
	
	//subarea
	private String areaType;
	/**
	 * Like areaType, these criteria stay null until their setter runs, and requestSearchResult
	 * sends each one as it is, nulls included, under a key equal to the field name.
	 */
	private String standStruct;
	private String silviculture;
	private String forestPec;
	private String protCategory;
	private String subArea;
	private String type;
	private String moisure;
	private String degradation;
	private String vegCover;
	private String soilSubtype;
	private String soilKind;
	
	//storey
	private String storey;
	private String mixture;
	private String density;
	private String silvQuality;
	
	//species
	private String standdensity;
	/**
	 * Boolean rather than boolean, so an unset checkbox stays null instead of defaulting to false.
	 */
	private Boolean rankChk;
	private String species;
	private String part;
	private String partOperator;
	private String age;
	private String cls;
	private String bhd;
	private String height;
	private String volume;
	
	//tree
	private Boolean dominantChk;
	
	//cue
	private String group;
	private String cuttingNr;
	private String cuttingArea;
	private String largeTimberPerc;
	private Boolean urgencyChk;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Kept so that onResume and YearData can reach the activity's action bar, database and
	    // progress circle.
	    mForestInfoSearch = ((ForestInfoSearchActivity)getActivity());
	    
	    View view = inflater.inflate(R.layout.forestinfo_search_tabs, container, false);
	    
        mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);
        
        mViewPager = (ViewPager)view.findViewById(R.id.tabviewpager);
        mHorizontalScroll = (HorizontalScrollView)view.findViewById(R.id.tabsScrollView);
	    
	    // The tab host must be set up before the pager, because the pager's listeners read
	    // mTabHost's widget and current tab; the year query starts on every view creation.
	    initialiseTabHost();
	    intialiseViewPager();
        requestYearData();
	    return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        ActionBar mActionBar = mForestInfoSearch.getActionBar();
        
        mActionBar.setIcon(R.drawable.forestinfo_icon_inventory);
        mActionBar.setTitle(getString(R.string.forestinfo_inventory_title));
    }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        if(savedInstanceState != null) {
            // Reselects the tab saved under "key_search"; if it differs from the current tab,
            // onTabChanged fires and moves the pager to match.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_search"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mTabHost != null) {
            // mTabHost is null if no view was ever created, so nothing is saved in that case.
            outState.putString("key_search", mTabHost.getCurrentTabTag());
        }
        super.onSaveInstanceState(outState);
    }
    
    @SuppressLint("NewApi")
    private void requestYearData() {
        Log.d(TAG, "Searching year data");
        
        yearAsyncTask = new YearData();
        
        // From Honeycomb on, execute() runs AsyncTasks one after another on a single thread, so
        // the thread pool executor lets this query run beside other tasks.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            yearAsyncTask.execute();
    }
    
    YearData yearAsyncTask;
    
    @Override
    public void onDestroy() {
        if(yearAsyncTask != null) {
            // cancel(true) may interrupt the query; a cancelled task gets onCancelled instead of
            // onPostExecute, so its adapter is not filled.
            yearAsyncTask.cancel(true);
        }
        
        super.onDestroy();
    }

    /**
     * Loads the distinct plan years: onPreExecute runs on the UI thread, doInBackground runs the
     * raw query off it, and onPostExecute copies the years into mYearAdapter back on the UI
     * thread.
     */
    private class YearData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            
            // Each run starts from a fresh, empty adapter, created before the query so that the
            // year dialog finds an adapter at once; it stays empty if the query fails.
            mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());

            super.onPreExecute();
        }
        
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // Each result row is a String[] of column values as text, and only plan_year is
                // selected, so row[0] is the year. The query has no ORDER BY, so the years come in
                // whatever order the database returns.
                return mForestInfoSearch.getDataDb().getDao(MliMeasures.class).queryRaw("SELECT DISTINCT plan_year FROM mli_measures").getResults();
            } catch (SQLException e) {
                // A failed query yields null, so onPostExecute still runs and releases the
                // progress circle.
                Log.e(TAG, "Database query error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            Boolean operationSuccess = result != null;
            
            // The progress circle is released with success set to whether a result arrived.
            mForestInfoSearch.releaseProgressCircle(operationSuccess);
            
            if(result != null) {
                for(String[] row : result) {
                    // A NULL plan_year arrives as a null entry and is skipped; for example, rows
                    // {"2019"}, {null}, {"2021"} leave the adapter holding "2019" and "2021".
                    if(row[0] != null) {
                        mYearAdapter.add(row[0]);
                    }
                }
            }
        }
    }

	/**
	 * The tab tags are what onSaveInstanceState stores and onViewStateRestored looks up, and the
	 * order of the tabs matches mFragments.
	 */
	private void initialiseTabHost() {
		mTabHost.setup();
		addTab("tab_search_subarea", R.string.forestinfo_search_tab_subarea);
		addTab("tab_search_site", R.string.forestinfo_search_tab_site);
		addTab("tab_search_storeys", R.string.forestinfo_search_tab_storeys);
		addTab("tab_search_species", R.string.forestinfo_search_tab_species);
		addTab("tab_search_cue", R.string.forestinfo_search_tab_cue);
		
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab index is used directly as the pager page.
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);
            }
        });
	}
	
    private void intialiseViewPager() {
        mFragments.add(new SubareaFragment());
        mFragments.add(new SiteFragment());
        mFragments.add(new StoreysFragment());
        mFragments.add(new SpeciesFragment());
        mFragments.add(new CueFragment());
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
        
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When the tab is already current, setCurrentTab returns without calling the
                // listener again, which keeps this and onTabChanged from feeding each other.
                mTabHost.setCurrentTab(position);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                
                // Keep the selected tab centered in the scrollable tab strip
                View tab = mTabHost.getTabWidget().getChildAt(position);
                if(tab!=null) {
                    int hsWidth = mHorizontalScroll.getWidth();
                    // Centres the tab: with a 400 px strip and a tab 100 px wide whose left edge
                    // is at 500, scrollX = 500 - (400 - 100) / 2 = 350, so the tab sits at
                    // 150..250 of the visible 400. HorizontalScrollView clamps the value, so a
                    // negative result for the first tab stays at 0.
                    int scrollX = tab.getLeft() - (hsWidth - tab.getWidth()) / 2;
                    mHorizontalScroll.scrollTo(scrollX, 0);
                } else {
                    // With no tab view at this position, the strip is moved by the pixel offset of
                    // the page instead.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                //NO_OP
            }
        });
    }

	private void addTab(String tabName, int strResId) {
	    TabHost.TabSpec tabSpec;
	    tabSpec = mTabHost.newTabSpec(tabName);
	    String tabIndicator = getString(strResId);
	    
	    // The tab widget is passed only so the layout params are resolved; the view is not
	    // attached here, because setIndicator attaches it.
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
	    
        TextView textView = (TextView)view.findViewById(R.id.forestinfo_tab_title);
        textView.setText(tabIndicator);
	    
	    tabSpec.setIndicator(view);
	    // Each tab spec needs a content source before addTab accepts it, and TabFactory is given
	    // for that.
	    tabSpec.setContent(new TabFactory(getActivity()));
	    mTabHost.addTab(tabSpec);

	}
	
	public void setAddressMask(String addressMask) {
		this.addressMask = addressMask;
	}

	public void setAreaType(String areaType) {
		this.areaType = areaType;
		// A null argument leaves testStr null, so the next call can still fill it.
		if(testStr == null) {
		    testStr = areaType;
		}
	}

	public void setStandStruct(String standStruct) {
		this.standStruct = standStruct;
	}

	public void setForestPec(String forestPec) {
		this.forestPec = forestPec;
	}

	public void setProtCategory(String protCategory) {
		this.protCategory = protCategory;
	}

	public void setSubArea(String subArea) {
		this.subArea = subArea;
	}
	
	public void setType(String type) {
        this.type = type;
    }

	public void setMoisure(String moisure) {
		this.moisure = moisure;
	}

	public void setDegradation(String degradation) {
		this.degradation = degradation;
	}

	public void setVegCover(String vegCover) {
		this.vegCover = vegCover;
	}

	public void setSoilSubtype(String soilSubtype) {
		this.soilSubtype = soilSubtype;
	}

	public void setSoilKind(String soilKind) {
		this.soilKind = soilKind;
	}

	public void setStorey(String storey) {
		this.storey = storey;
	}

	public void setMixture(String mixture) {
		this.mixture = mixture;
	}

	public void setDensity(String density) {
		this.density = density;
	}

	public void setSilvQuality(String silvQuality) {
		this.silvQuality = silvQuality;
	}

	public void setStanddensity(String standdensity) {
		this.standdensity = standdensity;
	}

	public void setRankChk(Boolean rankChk) {
		this.rankChk = rankChk;
	}

	public void setSpecies(String species) {
		this.species = species;
	}

	public void setPart(String part) {
		this.part = part;
	}
	
    public void setPartOperator(String partOperator) {
        this.partOperator = partOperator;
    }

	public void setAge(String age) {
		this.age = age;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public void setBhd(String bhd) {
		this.bhd = bhd;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public void setDominantChk(Boolean dominantChk) {
		this.dominantChk = dominantChk;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setCuttingNr(String cuttingNr) {
		this.cuttingNr = cuttingNr;
	}

	public void setCuttingArea(String cuttingArea) {
		this.cuttingArea = cuttingArea;
	}

	public void setLargeTimberPerc(String largeTimberPerc) {
		this.largeTimberPerc = largeTimberPerc;
	}

	public void setUrgencyChk(Boolean urgencyChk) {
		this.urgencyChk = urgencyChk;
	}

	public void setSilviculture(String silviculture) {
		this.silviculture = silviculture;
	}

    @Override
    public void requestSearchResult() {
        
        // Starts a criteria search built from every stored field, each one left at null if no
        // child page set it.
        Intent service = new Intent(getActivity(), ForestInfoSearchService.class);
        
        // The kind of request travels in the Intent flags; the two initFilter overloads put other
        // ForestInfoSearchService constants in the same slot.
        service.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO);
        service.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
        
        service.putExtra("areaType", areaType);
        service.putExtra("standStruct", standStruct);
        service.putExtra("silviculture", silviculture);
        service.putExtra("forestPec", forestPec);
        service.putExtra("protCategory", protCategory);
        service.putExtra("subArea", subArea);
        service.putExtra("type", type);
        service.putExtra("moisure", moisure);
        service.putExtra("degradation", degradation);
        service.putExtra("vegCover", vegCover);
        service.putExtra("soilSubtype", soilSubtype);
        service.putExtra("soilKind", soilKind);
        
        service.putExtra("storey", storey);
        service.putExtra("mixture", mixture);
        service.putExtra("density", density);
        service.putExtra("silvQuality", silvQuality);

        service.putExtra("standdensity", standdensity);
        // A Boolean argument matches putExtra(String, Serializable) without unboxing, so an unset
        // checkbox goes in as a null extra instead of throwing.
        service.putExtra("rankChk", rankChk);
        service.putExtra("dominantChk", dominantChk);
        service.putExtra("species", species);
        service.putExtra("part", part);
        service.putExtra("age", age);
        service.putExtra("cls", cls);
        service.putExtra("bhd", bhd);
        service.putExtra("height", height);
        service.putExtra("volume", volume);

        service.putExtra("group", group);
        service.putExtra("cuttingNr", cuttingNr);
        service.putExtra("cuttingArea", cuttingArea);
        service.putExtra("largeTimberPerc", largeTimberPerc);
        service.putExtra("urgencyChk", urgencyChk);

        service.putExtra("addressMask", addressMask);
        
        // The activity's result option and last selection id go with every request, here and in
        // both initFilter overloads.
        service.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        service.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        // The activity is told first, then the service is started, and the progress dialog is
        // shown last; both initFilter overloads keep the same order.
        service.putExtra("partOperator", partOperator);
        
        ((ForestInfoSearchActivity)getActivity()).serviceStarted();
        ((ForestInfoSearchActivity)getActivity()).startService(service);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
    }
    
    /**
     * Replaced and filled by YearData, and read by the year dialog in filterPicked.
     */
    private ArrayAdapter<String> mYearAdapter;

    /**
     * Parallel to getFilterNamesResources: index i in both arrays describes the same filter, and
     * filterPicked uses the position as that index.
     */
    public Integer[] getFilterResources() {
        return new Integer[] {R.raw.subarea_filter_uprawy_do_oceny_pod_os, R.raw.subarea_filter_wydzielenia_bez_wskazowek};
    }

    public Integer[] getFilterNamesResources() {
        return new Integer[] {R.string.subarea_filter_uprawy_do_oceny_tite, R.string.subarea_filter_wydzielenia_bez_wskazowek_title};
    }

    @Override
    public void showFilters() {
        // The FilterFragment gets this fragment as its feedback target, so the user's choice comes
        // back through filterPicked.
        FilterFragment filterFragment = new FilterFragment();
        filterFragment.setFeedback(this);
        filterFragment.buildFiltersList(getActivity(), getFilterResources(), getFilterNamesResources());
    }

    @Override
    public boolean filtersAvailable() {
        return true;
    }

    @Override
    public void filterPicked(Integer filterPosition) {
        // filterPosition is a position in the filter arrays, not a resource id. It is unboxed
        // here, so it must not be null.
        if(filterPosition == 0) {
            // Builds the dialog content: a row holding the label and the year field, with the
            // variant radio group below it.
            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setFocusableInTouchMode(true);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.forestinfo_inventory_subarea_year));
            final InstantAutoComplete dialogYear = new InstantAutoComplete(getActivity());
            dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Because the field is not focusable, the year is not typed in directly; the choices
            // come from mYearAdapter.
            dialogYear.setFocusable(false);
            // Converts 80 dp to pixels for the current screen; at a density of 2.0 this gives 160
            // px.
            dialogYear.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            dialogYear.setAdapter(mYearAdapter);
            
            // If there is nothing in the text field, last input was not selected - put most likely value (last year)
            if(dialogYear.getText().length() == 0) {
                // Example: with "2019" and "2021" in the adapter, the field shows "2021"; with an
                // empty adapter, it shows the current calendar year.
                if(mYearAdapter.getCount() == 0) {
                    // There is nothing in the database, use current year
                    dialogYear.setText(String.valueOf(Calendar.getInstance(new Locale("pl")).get(Calendar.YEAR)));
                } else {
                    // Database has years so put the last one
                    dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount()-1));
                }
            }
            
            RadioGroup rg = new RadioGroup(getActivity());
            final RadioButton podOs = new RadioButton(getActivity());
            podOs.setChecked(true);
            // The string resource ids double as view ids. Because podOs starts checked and radio
            // buttons in a group cannot be unchecked by tapping, one variant is always selected.
            podOs.setId(R.string.subarea_filter_uprawy_do_oceny_pod_os);
            podOs.setText(R.string.subarea_filter_uprawy_do_oceny_pod_os);
            final RadioButton naPow = new RadioButton(getActivity());
            naPow.setId(R.string.subarea_filter_uprawy_do_oceny_pow_otw);
            naPow.setText(R.string.subarea_filter_uprawy_do_oceny_pow_otw);
            rg.addView(podOs);
            rg.addView(naPow);
            
            layout.addView(textView);
            layout.addView(dialogYear);
            
            mainLayout.addView(layout);
            mainLayout.addView(rg);
            
            
            // Titled from the names array at position 0, the same index that chose this branch.
            new AlertDialog.Builder(getActivity())
            .setTitle(getFilterNamesResources()[filterPosition])
            .setView(mainLayout)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked variant picks the raw filter and its result description. The
                    // year text is parsed with Integer.valueOf and unboxed into the int parameter,
                    // so "2021" becomes 2021.
                    if(podOs.isChecked()) {
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_pod_os, R.string.subarea_filter_uprawy_do_oceny_pod_os_result_desc, Integer.valueOf(dialogYear.getText().toString()));
                    } else {
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_na_pow, R.string.subarea_filter_uprawy_do_oceny_pow_otw_result_desc, Integer.valueOf(dialogYear.getText().toString()));
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
        } else if(filterPosition == 1) {
            // Position 1 asks no questions and uses the two-argument overload, which carries no
            // year; any other position does nothing.
            initFilter(R.raw.subarea_filter_wydzielenia_bez_wskazowek, R.string.subarea_filter_wydzielenia_bez_wskazowek_title_result_desc);
        }
    }

    /**
     * Sends a filter request under SEARCH_FOREST_INFO_FILTER, with the raw filter resource, its
     * result description and the chosen year, through the same three-step start as
     * requestSearchResult.
     */
    private void initFilter(Integer filterResource, int resultDescRes, int year) {
        Intent service = new Intent(getActivity(), ForestInfoSearchService.class);
        
        service.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER);
        service.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());

        service.putExtra("filterDescRes", resultDescRes);
        service.putExtra("filterResource", filterResource);
        service.putExtra("year", year);
        service.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        service.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        ((ForestInfoSearchActivity)getActivity()).serviceStarted();
        ((ForestInfoSearchActivity)getActivity()).startService(service);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
    }

    /**
     * Sends a filter request under SEARCH_FOREST_INFO_FILTER_GUIDANCE with no year extra; the
     * other extras and the three-step start are the same as in the year overload.
     */
    private void initFilter(Integer filterResource, int resultDescRes) {
        Intent service = new Intent(getActivity(), ForestInfoSearchService.class);
        
        service.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER_GUIDANCE);
        service.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());

        service.putExtra("filterDescRes", resultDescRes);
        service.putExtra("filterResource", filterResource);
        service.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        service.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        ((ForestInfoSearchActivity)getActivity()).serviceStarted();
        ((ForestInfoSearchActivity)getActivity()).startService(service);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
    }

}
