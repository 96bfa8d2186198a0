/*
 * Builds a parcel search form. Its location fields (county, district, municipality, community,
 * parcel number) form a cascade: each field's dropdown is filled by a background database query
 * filtered by the text of the fields above it. Editing a field clears every field below it and
 * loads the next level's choices. When the view is recreated, the restored text triggers the same
 * loads explicitly. The land-use and soil-quality dropdowns load once when the view is created,
 * and a search packs every field into condition extras for the search service started through the
 * host activity.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Acts as the parcel page of the host search activity. It implements SearchFragment so the host
 * can call requestSearchResult, and it must be attached to a ForestInfoSearchActivity because
 * every database access and progress indicator goes through that activity.
 */
public class ParcelFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

    private static final String TAG = ParcelFragment.class.getSimpleName();
    private InstantAutoComplete mCountyCd;
    private InstantAutoComplete mDistrictCd;
    private InstantAutoComplete mMunicipalityCd;
    private InstantAutoComplete mCommunityCd;
    private InstantAutoComplete mParcelNr;
    private EditText mParcelArea;
    private EditText mDistCourtRegNr;
    private EditText mRegisterNr;
    private ClearableInstantAutoComplete mQualityCd;
    private EditText mLandUseArea;
    private ForestInfoSearchActivity mForestInfoSearch;
    private ClearableInstantAutoComplete mAreaUseCd;
    private ArrayAdapter<String> mMunicipalityAdapter;
    private ArrayAdapter<String> mCommunityAdapter;
    private ArrayAdapter<String> mAreaUseCdAdapter;
    private ArrayAdapter<String> mCountyAdapter;
    private ArrayAdapter<String> mDistrictAdapter;
    private ArrayAdapter<String> mParcelAdapter;
    private ArrayAdapter<String> mQualityCdAdapter;
    /**
     * Each request method stores its newest task here so onDestroy can cancel it. A second request
     * for the same level overwrites the field, so only the latest task per level can still be
     * cancelled.
     */
    AsyncTask<Void, Void, List<String[]>> countryAsyncTask;
    AsyncTask<Void, Void, List<String[]>> districtAsyncTask;
    AsyncTask<Void, Void, List<String[]>> municipalityAsyncTask;
    AsyncTask<Void, Void, List<String[]>> communityAsyncTask;
    AsyncTask<Void, Void, List<String[]>> parcelAsyncTask;
    AsyncTask<Void, Void, List<String[]>> areaAsyncTask;
    AsyncTask<Void, Void, List<String[]>> qualityAsyncTask;
    /**
     * Each flag is set to false only while the matching field is being cleared by code, and set
     * back to true before any data request is made.
     */
    private boolean mTriggerDistrictChanged = true;
    private boolean mTriggerMunicipalityChanged = true;
    private boolean mTriggerCommunityChanged = true;
    private boolean mTriggerParcelChanged = true;
    /**
     * Operator and unit pickers for the two area fields. Their text is combined with the typed
     * value when the area conditions are built.
     */
    private InstantAutoComplete mParcelAreaOperator;
    private InstantAutoComplete mLandUseAreaOperator;
    private InstantAutoComplete mParcelAreaUnit;
    private InstantAutoComplete mLandUseAreaUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When container is null nothing is inflated and no field is assigned, so the method
        // returns null.
        View rootView = null;
        if (null != container) {
            // The cast throws ClassCastException if the fragment is hosted by any other activity.
            // The reference is kept for database access and the progress circle.
            mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
            rootView = inflater.inflate(R.layout.forestinfo_search_parcel, container, false);

            // One operator adapter is shared by both area operator pickers, and one unit adapter
            // (below) by both unit pickers.
            ArrayAdapter<CharSequence> areaAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                    R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

            ArrayAdapter<CharSequence> unitArrayAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                    R.array.forestinfo_search_area_units,R.layout.forestinfo_dropdown_item_units );

            mCountyCd = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_county_cd);
            // Location adapters start with empty lists. The matching background task fills them
            // once its query finishes.
            mCountyAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
            mCountyCd.setAdapter(mCountyAdapter);

            mDistrictCd = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_district_cd);
            mDistrictAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
            mDistrictCd.setAdapter(mDistrictAdapter);

            mMunicipalityCd = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_municipality_cd);
            mMunicipalityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
            mMunicipalityCd.setAdapter(mMunicipalityAdapter);

            mCommunityCd = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_community_cd);
            mCommunityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
            mCommunityCd.setAdapter(mCommunityAdapter);

            mParcelNr = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_parcel_nr);
            mParcelAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
            mParcelNr.setAdapter(mParcelAdapter);

            mParcelAreaOperator = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_area_operator);
            mParcelAreaOperator.setAdapter(areaAdapter);
            // Defaulting to the first entry of the operator array means an area condition has an
            // operator even if the user never opens this picker.
            mParcelAreaOperator.setText(areaAdapter.getItem(0));

            mParcelArea = (EditText) rootView.findViewById(R.id.forestinfo_search_parcel_area);

            mParcelAreaUnit = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_area_unit);
            mParcelAreaUnit.setAdapter(unitArrayAdapter);
            mParcelAreaUnit.setText(unitArrayAdapter.getItem(0));

            mDistCourtRegNr = (EditText) rootView.findViewById(R.id.forestinfo_search_parcel_dist_court_reg_nr);

            mRegisterNr = (EditText) rootView.findViewById(R.id.forestinfo_search_parcel_register_nr);

            mAreaUseCd = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_land_use_area_use_cd);
            mAreaUseCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mAreaUseCd.setAdapter(mAreaUseCdAdapter);
            // Land-use codes and soil-quality codes do not depend on any other field, so they load
            // here right away. The cascading location lists load from onViewStateRestored instead.
            requestAreaUseCdData();

            mQualityCd = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_land_use_quality_cd);
            mQualityCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mQualityCd.setAdapter(mQualityCdAdapter);
            requestQualityCdData();

            mLandUseAreaOperator = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_land_use_area_operator);
            mLandUseAreaOperator.setAdapter(areaAdapter);
            mLandUseAreaOperator.setText(areaAdapter.getItem(0));

            mLandUseArea = (EditText) rootView.findViewById(R.id.forestinfo_search_parcel_land_use_area);

            mLandUseAreaUnit = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_parcel_land_use_area_unit);
            mLandUseAreaUnit.setAdapter(unitArrayAdapter);
            mLandUseAreaUnit.setText(unitArrayAdapter.getItem(0));

        }

        return rootView;
    }

    @SuppressLint("NewApi")
    private void requestCountyData() {
        countryAsyncTask = new CountyData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            countryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            countryAsyncTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        if (countryAsyncTask != null)
            countryAsyncTask.cancel(true);
        if (districtAsyncTask != null)
            districtAsyncTask.cancel(true);
        if (municipalityAsyncTask != null)
            municipalityAsyncTask.cancel(true);
        if (communityAsyncTask != null)
            communityAsyncTask.cancel(true);
        if (parcelAsyncTask != null)
            parcelAsyncTask.cancel(true);
        if (areaAsyncTask != null)
            areaAsyncTask.cancel(true);
        if (qualityAsyncTask != null)
            qualityAsyncTask.cancel(true);
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void requestDistrictData() {
        // Loads the districts of the county currently typed in mCountyCd.
        districtAsyncTask = new DistrictData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            districtAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            districtAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestMunicipalityData() {
        // Loads the municipalities for the current county and district text.
        municipalityAsyncTask = new MunicipalityData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            municipalityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            municipalityAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestCommunityData() {
        // Loads the communities for the current county, district and municipality text.
        communityAsyncTask = new CommunityData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            communityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            communityAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestParcelData() {
        // Loads the parcel numbers for all four current location codes.
        parcelAsyncTask = new ParcelData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            parcelAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            parcelAsyncTask.execute();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        mCountyCd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each child is cleared with its flag briefly lowered, and its suggestion list is
                // emptied. setText on a child also runs that child's own watcher, so the reset and
                // its data request ripple further down the chain.
                mTriggerDistrictChanged = false;
                mDistrictCd.setText("");
                mDistrictAdapter.clear();
                mTriggerDistrictChanged = true;

                mTriggerMunicipalityChanged = false;
                mMunicipalityCd.setText("");
                mMunicipalityAdapter.clear();
                mTriggerMunicipalityChanged = true;

                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;

                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;

                // Districts are requested for the new county text even when it is empty; the query
                // then matches rows whose county_cd equals the empty string.
                requestDistrictData();
            }
        });
        mDistrictCd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A district change resets municipality, community and parcel, then loads
                // municipalities for the new county and district pair.
                mTriggerMunicipalityChanged = false;
                mMunicipalityCd.setText("");
                mMunicipalityAdapter.clear();
                mTriggerMunicipalityChanged = true;

                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;

                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;

                if (mTriggerMunicipalityChanged)
                    requestMunicipalityData();
            }
        });
        mMunicipalityCd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A municipality change resets community and parcel before loading communities for
                // the three codes above.
                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;

                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;

                if (mTriggerCommunityChanged)
                    requestCommunityData();
            }
        });
        mCommunityCd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A community change only affects the parcel number, whose list is reloaded for
                // the full four-code key.
                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;

                if (mTriggerParcelChanged)
                    requestParcelData();
            }
        });

        // Counties always load. Each lower level loads only if the field above it holds text, so a
        // restored chain reloads down to the first empty field. For example, with county and
        // district restored and municipality empty, districts and municipalities load, but
        // communities and parcels do not.
        requestCountyData();

        if (mCountyCd.getText().length() > 0)
            requestDistrictData();

        if (mDistrictCd.getText().length() > 0)
            requestMunicipalityData();

        if (mMunicipalityCd.getText().length() > 0)
            requestCommunityData();

        if (mCommunityCd.getText().length() > 0)
            requestParcelData();

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar ab = mForestInfoSearch.getActionBar();
        ab.setIcon(R.drawable.forestinfo_icon_inventory);
        ab.setTitle(getString(R.string.forestinfo_inventory_parcel_title));
    }

    @SuppressLint("NewApi")
    private void requestAreaUseCdData() {
        areaAsyncTask = new AreaUseCdData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            areaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            areaAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestQualityCdData() {
        qualityAsyncTask = new QualityCdData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            qualityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            qualityAsyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        Intent serviceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
        serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        serviceIntent.putExtra("countyCd", SearchHelper.prepareCondition(mCountyCd));
        serviceIntent.putExtra("districtCd", SearchHelper.prepareCondition(mDistrictCd));
        serviceIntent.putExtra("municipalityCd", SearchHelper.prepareCondition(mMunicipalityCd));
        serviceIntent.putExtra("communityCd", SearchHelper.prepareCondition(mCommunityCd));
        serviceIntent.putExtra("parcelNr", SearchHelper.prepareCondition(mParcelNr));
        serviceIntent.putExtra("parcelArea",
                SearchHelper.prepareCondition(mParcelArea, mParcelAreaOperator, mParcelAreaUnit));
        serviceIntent.putExtra("distCourtRegNr", SearchHelper.prepareCondition(mDistCourtRegNr));
        serviceIntent.putExtra("registerNr", SearchHelper.prepareCondition(mRegisterNr));
        serviceIntent.putExtra("areaUseCd", SearchHelper.prepareCondition(mAreaUseCd));
        serviceIntent.putExtra("qualityCd", SearchHelper.prepareCondition(mQualityCd));
        serviceIntent.putExtra("landUseArea",
                SearchHelper.prepareCondition(mLandUseArea, mLandUseAreaOperator, mLandUseAreaUnit));
        serviceIntent.putExtra("forest_info_search_result",
                ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        serviceIntent.putExtra("key_last_selection_id",
                ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        // The search kind is passed as an intent flag, not as an extra, using the SEARCH_PARCEL
        // constant of the service.
        serviceIntent.addFlags(ForestInfoSearchService.SEARCH_PARCEL);
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
        Log.i(TAG, "Searching service started");
    }

    /**
     * Loads the distinct land-use codes from FParcelLandUse into the mAreaUseCd dropdown. Its
     * progress-circle request in onPreExecute is matched by the release in onPostExecute.
     */
    private class AreaUseCdData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcelLandUse, ?> landDao = mForestInfoSearch.getDataDb().getDao(FParcelLandUse.class);
                // Grouping by area_use_cd and ordering ascending returns each code once, sorted.
                QueryBuilder<FParcelLandUse, Void> queryBuilder = (QueryBuilder<FParcelLandUse, Void>) landDao.queryBuilder()
                        .selectColumns("area_use_cd")
                        .selectColumns("area_use_cd")
                        .orderBy("area_use_cd", true)
                        .groupBy("area_use_cd");

                // queryRaw returns one String array per row, holding the selected columns in
                // order, so record[0] is the code.
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                // The SQLException is wrapped unchecked and leaves doInBackground; nothing in this
                // task catches it.
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // An empty table clears and disables the field, so it cannot be typed into. Any
                // result enables it again and adds every non-null code to the adapter.
                if (results.isEmpty()) {
                    mAreaUseCd.setText("");
                    mAreaUseCd.setEnabled(false);
                } else {
                    mAreaUseCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mAreaUseCdAdapter.add(record[0]);
                        }
                    }
                }
                // If the field already has focus when data arrives, focus moves to its parent view
                // and the dropdown is opened so the freshly added entries are shown.
                if (mAreaUseCd.hasFocus()) {
                    mAreaUseCd.clearFocus();
                    ((View) mAreaUseCd.getParent()).requestFocus();
                    mAreaUseCd.showDropDown();
                }
            }
        }
    }

    /**
     * Works the same way as AreaUseCdData, but for the distinct soil_quality_cd values, filling
     * mQualityCd.
     */
    private class QualityCdData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcelLandUse, ?> landDao = mForestInfoSearch.getDataDb().getDao(FParcelLandUse.class);
                QueryBuilder<FParcelLandUse, Void> queryBuilder = (QueryBuilder<FParcelLandUse, Void>) landDao.queryBuilder()
                        .selectColumns("soil_quality_cd")
                        .orderBy("soil_quality_cd", true)
                        .groupBy("soil_quality_cd");

                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // With no quality codes the field is emptied and disabled; otherwise it is enabled
                // and the non-null codes are added.
                if (results.isEmpty()) {
                    mQualityCd.setText("");
                    mQualityCd.setEnabled(false);
                } else {
                    mQualityCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mQualityCdAdapter.add(record[0]);
                        }
                    }
                }
            }
            if (mQualityCd.hasFocus()) {
                mQualityCd.clearFocus();
                ((View) mQualityCd.getParent()).requestFocus();
                mQualityCd.showDropDown();
            }
        }
    }

    /**
     * Loads the distinct parcel numbers matching all four location codes into mParcelNr's
     * dropdown.
     */
    private class ParcelData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcel, ?> parcelDao = mForestInfoSearch.getDataDb().getDao(FParcel.class);
                QueryBuilder<FParcel, Void> queryBuilder = (QueryBuilder<FParcel, Void>) parcelDao.queryBuilder()
                        .distinct()
                        .selectColumns("parcel_nr");
                // The filter reads the field text at the moment the background work runs, each
                // code tested for equality and joined with AND.
                queryBuilder.where()
                        .eq("county_cd", mCountyCd.getText().toString())
                        .and()
                        .eq("district_cd", mDistrictCd.getText().toString())
                        .and()
                        .eq("municipality_cd", mMunicipalityCd.getText().toString())
                        .and()
                        .eq("community_cd", mCommunityCd.getText().toString());
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // With exactly one match the number is also written into an empty field; text
                // already typed is kept, and the value is added to the list either way. For
                // example, one row "12" with an empty field sets the field to "12" and the list to
                // ["12"].
                if (results.size() == 1) {
                    if (mParcelNr.getText().length() == 0)
                        mParcelNr.setText(results.get(0)[0]);
                    mParcelAdapter.add(results.get(0)[0]);
                } else {
                    // With zero or several rows the field is enabled and every non-null value is
                    // added. Zero rows leave an enabled field with an empty list.
                    mParcelNr.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mParcelAdapter.add(record[0]);
                        }
                    }
                }
                if (mParcelNr.hasFocus()) {
                    mParcelNr.clearFocus();
                    ((View) mParcelNr.getParent()).requestFocus();
                    mParcelNr.showDropDown();
                }
            }
        }
    }

    /**
     * Loads the distinct community codes for the current county, district and municipality text.
     */
    private class CommunityData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcel, ?> parcelDao = mForestInfoSearch.getDataDb().getDao(FParcel.class);
                QueryBuilder<FParcel, Void> queryBuilder = (QueryBuilder<FParcel, Void>) parcelDao.queryBuilder()
                        .distinct()
                        .selectColumns("community_cd");
                queryBuilder.where()
                        .eq("county_cd", mCountyCd.getText().toString())
                        .and()
                        .eq("district_cd", mDistrictCd.getText().toString())
                        .and()
                        .eq("municipality_cd", mMunicipalityCd.getText().toString());
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // Filling an empty community field with the single match runs its watcher, which
                // resets the parcel number and requests parcels for the completed key.
                if (results.size() == 1) {
                    if (mCommunityCd.getText().length() == 0)
                        mCommunityCd.setText(results.get(0)[0]);
                    mCommunityAdapter.add(results.get(0)[0]);
                } else {
                    mCommunityCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mCommunityAdapter.add(record[0]);
                        }
                    }
                }
                if (mCommunityCd.hasFocus()) {
                    mCommunityCd.clearFocus();
                    ((View) mCommunityCd.getParent()).requestFocus();
                    mCommunityCd.showDropDown();
                }
            }
        }
    }

    /**
     * Loads the distinct municipality codes for the current county and district text.
     */
    private class MunicipalityData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcel, ?> parcelDao = mForestInfoSearch.getDataDb().getDao(FParcel.class);
                QueryBuilder<FParcel, Void> queryBuilder = (QueryBuilder<FParcel, Void>) parcelDao.queryBuilder()
                        .distinct()
                        .selectColumns("municipality_cd");
                queryBuilder.where()
                        .eq("county_cd", mCountyCd.getText().toString())
                        .and()
                        .eq("district_cd", mDistrictCd.getText().toString());
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // The single-match fill runs the municipality watcher, so communities load next
                // without any user input.
                if (results.size() == 1) {
                    if (mMunicipalityCd.getText().length() == 0)
                        mMunicipalityCd.setText(results.get(0)[0]);
                    mMunicipalityAdapter.add(results.get(0)[0]);
                } else {
                    mMunicipalityCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mMunicipalityAdapter.add(record[0]);
                        }
                    }
                }
                if (mMunicipalityCd.hasFocus()) {
                    mMunicipalityCd.clearFocus();
                    ((View) mMunicipalityCd.getParent()).requestFocus();
                    mMunicipalityCd.showDropDown();
                }
            }
        }
    }

    /**
     * Loads the distinct district codes for the current county text.
     */
    private class DistrictData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcel, ?> parcelDao = mForestInfoSearch.getDataDb().getDao(FParcel.class);
                QueryBuilder<FParcel, Void> queryBuilder = (QueryBuilder<FParcel, Void>) parcelDao.queryBuilder()
                        .distinct()
                        .selectColumns("district_cd");
                queryBuilder.where()
                        .eq("county_cd", mCountyCd.getText().toString());
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // The single-match fill runs the district watcher, which clears the lower fields
                // and requests municipalities.
                if (results.size() == 1) {
                    if (mDistrictCd.getText().length() == 0)
                        mDistrictCd.setText(results.get(0)[0]);
                    mDistrictAdapter.add(results.get(0)[0]);
                } else {
                    mDistrictCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mDistrictAdapter.add(record[0]);
                        }
                    }
                }
                if (mDistrictCd.hasFocus()) {
                    mDistrictCd.clearFocus();
                    ((View) mDistrictCd.getParent()).requestFocus();
                    mDistrictCd.showDropDown();
                }
            }
        }
    }

    /**
     * Loads every distinct county code from FParcel, with no filter. This is the root of the
     * cascade.
     */
    private class CountyData
            extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FParcel, ?> parcelDao = mForestInfoSearch.getDataDb().getDao(FParcel.class);
                QueryBuilder<FParcel, Void> queryBuilder = (QueryBuilder<FParcel, Void>) parcelDao.queryBuilder()
                        .distinct()
                        .selectColumns("county_cd");
                return queryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(final List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // With one county in the database, an empty field is filled with it. That runs the
                // county watcher, which clears the lower fields and requests districts. If that
                // level also has a single match the chain continues, so a database with one
                // county, one district and one municipality fills three fields automatically.
                if (results.size() == 1) {
                    if (mCountyCd.getText().length() == 0)
                        mCountyCd.setText(results.get(0)[0]);
                    mCountyAdapter.add(results.get(0)[0]);
                } else {
                    // Several counties, or none, enable the field and list each non-null code.
                    mCountyCd.setEnabled(true);
                    for (String[] record : results) {
                        if (record[0] != null) {
                            mCountyAdapter.add(record[0]);
                        }
                    }
                }
                if (mCountyCd.hasFocus()) {
                    mCountyCd.clearFocus();
                    ((View) mCountyCd.getParent()).requestFocus();
                    mCountyCd.showDropDown();
                }
            }
        }
    }

    /**
     * This screen offers no filters, so showFilters and filterPicked do nothing and
     * filtersAvailable reports false.
     */
    @Override
    public void showFilters() {
    }

    @Override
    public boolean filtersAvailable() {
        return false;
    }

    @Override
    public void filterPicked(Integer filterId) {
    }
}
