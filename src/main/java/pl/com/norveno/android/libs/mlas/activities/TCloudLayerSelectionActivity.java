/*
 * Shows the tCloud services that can supply data for a region and opens one layer-selection page
 * per service. onCreate takes the region's WKT geometry and SRID from the launching intent or from
 * saved state, then requestServices POSTs them as a JSON body to the tCloud services endpoint. The
 * shared responseHandler parses the reply. It either shows a message on the loading view or builds
 * a ViewAdapter whose fragments each get the service URLs, geometry and SRID. The loading view
 * stays on screen until a usable reply arrives, and a tap on it closes the activity.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.osm.remote.RequestServicesJsonCreator;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.TCloudServiceLayerSelectionFragment;
import pl.com.norveno.android.tcloud.TCloudServiceParser;
import pl.com.norveno.android.tcloud.TCloudServiceResponse;
import pl.com.norveno.android.view.LoadingScreenView;

/**
 * Activity with services list available in tCloud.
 */
public class TCloudLayerSelectionActivity extends Activity implements View.OnClickListener {
    /**
     * Static so the static ViewAdapter can use it when it logs a skipped service.
     */
    private static final String TAG = TCloudLayerSelectionActivity.class.getSimpleName();

    private ViewPager viewPager;
    /**
     * Region sent to tCloud and passed on to every service fragment; it and wktSrid are written
     * back in onSaveInstanceState.
     */
    private String geometryWkt;
    private int wktSrid;
    private LoadingScreenView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcloud_layer_selection);
        setTitle(R.string.tcloud_activity_title);
        Bundle args;
        // Saved state takes precedence over intent extras, so a recreated activity keeps the
        // values stored under the same keys in onSaveInstanceState.
        if (savedInstanceState == null) {
            args = getIntent().getExtras();
        } else {
            args = savedInstanceState;
        }
        // With no arguments at all, geometryWkt stays null and wktSrid stays 0, and the request is
        // still sent with those values.
        if (args != null) {
            geometryWkt = args.getString("geometryWkt");
            wktSrid = args.getInt("srid");
        }
        viewPager = (ViewPager) findViewById(R.id.service_layers_pager);
        loadingView = (LoadingScreenView) findViewById(R.id.loading_services_view);
        // Any tap on the loading view finishes the activity, including while the request is still
        // running.
        loadingView.setOnClickListener(this);
        // Runs on every onCreate, including recreation, so the service list is fetched again
        // rather than restored.
        requestServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("geometryWkt", geometryWkt);
        outState.putInt("srid", wktSrid);
        super.onSaveInstanceState(outState);
    }

    /**
     * 120000 ms, which is two minutes, passed to AsyncHttpClient.setTimeout.
     */
    private static final int CONNECT_TIMEOUT = 120000;

    private void requestServices() {
        loadingView.setMessage(getString(R.string.tcloud_loading_services));
        // The exception is not caught in this class, so it leaves onCreate before any request is
        // built.
        if (!AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED)) {
            throw new IllegalStateException("tCloud is not available in this app");
        }
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(CONNECT_TIMEOUT);
            String postBody = RequestServicesJsonCreator.createRequest(geometryWkt, wktSrid);
            // The StringEntity constructor can throw UnsupportedEncodingException, an IOException
            // subclass, and that is the case the catch below handles.
            HttpEntity entity = new StringEntity(postBody);
            // The base URL and path are joined with no separator added, and the same base is later
            // prefixed to each service's paths.
            String url = getString(R.string.tcloud_url) + getString(R.string.tcloud_get_services_path);
            // The reply arrives asynchronously in responseHandler, which updates this activity's
            // views.
            client.post(this, url, entity, "application/json", responseHandler);
        } catch (IOException e) {
            // Stops the progress indicator and shows an error, and the activity stays open until
            // the user taps the view.
            loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Created with the activity instance, so it exists before onCreate calls requestServices.
     */
    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            TCloudServiceParser serviceParser = new TCloudServiceParser();
            try {
                TCloudServiceResponse serviceResponse = serviceParser.parseResponse(json);
                // Only an empty list is reported here. If every listed service is later skipped by
                // ViewAdapter, the pager is shown with zero pages.
                if (serviceResponse.getServiceList().isEmpty()) {
                    loadingView.setMessageNoProgress(getString(R.string.tcloud_no_services_available));
                } else {
                    ViewAdapter viewAdapter = new ViewAdapter(
                            getFragmentManager(), geometryWkt, wktSrid, getString(R.string.tcloud_url),
                            serviceResponse.getServiceList());
                    viewPager.setAdapter(viewAdapter);
                    // Swaps the loading view for the pager only after the adapter is set.
                    loadingView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A reply that parses as JSON but not as a service response ends in the same error
                // message as a network failure.
                loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Covers failures whose body parsed as JSON; the overload below covers non-JSON
            // bodies, and both show the same message.
            loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
        }
    };

    /**
     * Static, so it keeps no reference to the activity and gets everything it needs through the
     * constructor.
     */
    private static class ViewAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public ViewAdapter(FragmentManager fm,
                           String geometryWkt,
                           int wktSrid,
                           String tCloudUrlBase,
                           java.util.List<TCloudServiceResponse.TCloudService> serviceList) {
            super(fm);
            // Capacity is the full list size, but skipped services leave fewer fragments. For
            // example, three services with one missing its data path give two pages.
            fragments = new ArrayList<>(serviceList.size());
            for (TCloudServiceResponse.TCloudService service : serviceList) {
                // Both paths are needed to build the two URLs below; the service name is not
                // checked.
                if (service.getGetCapabilitiesPath() == null || service.getGetDataPath() == null) {
                    Log.w(TAG, "Invalid service, null capabilities or data path");
                    continue;
                }
                // Keys are the ones the fragment reads; both URLs are complete, formed as base
                // plus the service's own path.
                Bundle args = new Bundle(4);
                args.putString("serviceName", service.getName());
                args.putString("dataDownloadUrl", tCloudUrlBase + service.getGetDataPath());
                args.putString("geometryWkt", geometryWkt);
                args.putInt("srid", wktSrid);
                args.putString("layersListUrl", tCloudUrlBase + service.getGetCapabilitiesPath());
                Fragment fragment = new TCloudServiceLayerSelectionFragment();
                fragment.setArguments(args);
                fragments.add(fragment);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in the constructor rather than a new one; position runs
            // from 0 to getCount() minus 1.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
