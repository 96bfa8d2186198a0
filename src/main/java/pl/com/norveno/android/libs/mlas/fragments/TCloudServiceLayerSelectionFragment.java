/*
 * Posts an area geometry (WKT text plus an SRID) as a JSON body to a layers-list URL, showing a
 * loading view until the reply arrives, and then lets the user pick layers to download. The
 * response handler parses the reply, fills the layer adapter and swaps the loading view for the
 * main view. Selection changes from the adapter and from the select-all checkbox both lead to one
 * size-estimate routine, which adds the base package size to the selected layers' sizes. The
 * download button starts the import activity with the download URL, geometry, SRID and selected
 * layer names, unless the estimate is over the size cap. Service details and the current selection
 * are saved so a recreated fragment can fetch again and restore them.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.osm.remote.RequestLayersJsonCreator;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.TCloudImportActivity;
import pl.com.norveno.android.libs.mlas.fragments.utils.TCloudLayerAdapter;
import pl.com.norveno.android.tcloud.TCloudServiceLayersParser;
import pl.com.norveno.android.tcloud.TCloudServiceLayersResponse;
import pl.com.norveno.android.view.LoadingScreenView;

public class TCloudServiceLayerSelectionFragment extends Fragment implements View.OnClickListener, TCloudLayerAdapter.TCloudLayerSelectionChangeListener, CompoundButton.OnCheckedChangeListener {
    public static final String DATA_DOWNLOAD_URL_PARAM = "dataDownloadUrl";
    public static final String LAYERS_LIST_URL_PARAM = "layersListUrl";
    public static final String SERVICE_NAME_PARAM = "serviceName";
    /**
     * 1000 * 120 = 120000 milliseconds, the two-minute timeout given to the HTTP client.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 120;
    private static final String TAG = TCloudServiceLayerSelectionFragment.class.getSimpleName();
    // 150MB
    private static final long MAX_PACKAGE_DOWNLOAD_SIZE = 150 * (1024L * 1024L);
    private static final String SELECTED_LAYERS_PARAM = "selectedLayers";
    private String serviceName;
    private String dataDownloadUrl;
    private String layersListUrl;
    private String geometryWkt;
    private int wktSrs;
    /**
     * Layer names restored from saved state and handed to the adapter with the fetched layers, so
     * an earlier selection is applied again; stays null on first creation.
     */
    private String[] retainedSavedLayers;
    private TCloudLayerAdapter tCloudLayerAdapter;
    private CheckBox selectAllCheckbox;
    private ListView tCloudLayersList;
    private TextView estDownloadTotalSize;
    private Button downloadButton;
    /**
     * Boxed and null until a successful response sets it; the size estimate unboxes it, so that
     * routine must only run after onSuccess.
     */
    private Long baseDownloadSize;
    private LoadingScreenView loadingView;
    private View mainView;
    private String estDownloadSizeTemplate;
    /**
     * Written by each size estimate and read when Download is pressed.
     */
    private boolean packageTooLarge;
    private AsyncHttpClient client;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SERVICE_NAME_PARAM, serviceName);
        outState.putString(LAYERS_LIST_URL_PARAM, layersListUrl);
        outState.putString(DATA_DOWNLOAD_URL_PARAM, dataDownloadUrl);
        // These literal keys must match the ones read in onCreateView and sent as intent extras.
        outState.putString("geometryWkt", geometryWkt);
        outState.putInt("srid", wktSrs);
        outState.putStringArray(SELECTED_LAYERS_PARAM, tCloudLayerAdapter.getSelectedLayersAsArray());
        super.onSaveInstanceState(outState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_service_layer_selection, container, false);

        downloadButton = (Button) view.findViewById(R.id.download);
        view.findViewById(R.id.back_to_map).setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        selectAllCheckbox = (CheckBox) view.findViewById(R.id.select_all);
        tCloudLayersList = (ListView) view.findViewById(R.id.tcloud_layers);
        estDownloadTotalSize = (TextView) view.findViewById(R.id.est_download_size);
        loadingView = (LoadingScreenView) view.findViewById(R.id.loading_layers_view);
        mainView = view.findViewById(R.id.main_layers_view);

        estDownloadSizeTemplate = getString(R.string.tcloud_est_download_size);

        Bundle args;
        // The saved state carries the same keys as the arguments, so either source fills the same
        // fields below.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }

        if (args != null) {
            layersListUrl = args.getString(LAYERS_LIST_URL_PARAM);
            dataDownloadUrl = args.getString(DATA_DOWNLOAD_URL_PARAM);
            serviceName = args.getString(SERVICE_NAME_PARAM);
            geometryWkt = args.getString("geometryWkt");
            // Bundle.getInt gives 0 when the key is absent.
            wktSrs = args.getInt("srid");
        }

        // Only a recreated fragment has a previous selection to restore.
        if (savedInstanceState != null) {
            retainedSavedLayers = savedInstanceState.getStringArray(SELECTED_LAYERS_PARAM);
        }

        tCloudLayerAdapter = new TCloudLayerAdapter(getActivity(), this);

        loadingView.setMessage(String.format(Locale.getDefault(), getString(R.string.tcloud_loading_layers), serviceName));
        loadingView.setOnClickListener(this);

        // The request is sent every time the view is created, so after recreation the layer list
        // is fetched again rather than kept.
        try {
            String requestBody = RequestLayersJsonCreator.createRequest(geometryWkt, wktSrs);
            HttpEntity entity = new StringEntity(requestBody);

            client = new AsyncHttpClient();
            client.setTimeout(CONNECT_TIMEOUT);
            client.post(getActivity(), layersListUrl, entity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException | JSONException e) {
            // If the body cannot be built, no request is sent and the loading view shows the error
            // without progress; the main view stays hidden.
            loadingView.setMessageNoProgress(getString(R.string.tcloud_layers_error));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while resumed, so any checkbox state restored during view
        // recreation does not trigger selectAll or deselectAll.
        selectAllCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        selectAllCheckbox.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling pending requests here keeps the handler from touching views that are being
        // destroyed.
        if (client != null) {
            client.cancelAllRequests(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_to_map) {
            getActivity().finish();
        } else if (v.getId() == R.id.download) {
            // Example: a 100 MiB base plus 60 MiB of layers is 160 MiB, over the 150 MiB cap, so a
            // toast is shown instead of starting the import.
            if (packageTooLarge) {
                Toast.makeText(getActivity(), R.string.tcloud_package_too_large, Toast.LENGTH_SHORT).show();
            } else {
                Intent downloadLayersIntent = new Intent(getActivity(), TCloudImportActivity.class);
                downloadLayersIntent.putExtra(DATA_DOWNLOAD_URL_PARAM, dataDownloadUrl);
                downloadLayersIntent.putExtra("geometryWkt", geometryWkt);
                downloadLayersIntent.putExtra("srid", wktSrs);
                downloadLayersIntent.putExtra("layersList", tCloudLayerAdapter.getSelectedLayersAsArray());
                startActivity(downloadLayersIntent);
            }
        } else if (v.getId() == R.id.cancel) {
            client.cancelAllRequests(true);
            getActivity().finish();
        }
    }

    private void updateEstimatedDownloadSize() {
        // Total = base package size + sum of selected layer sizes, formatted into the localized
        // template.
        long downloadSize = baseDownloadSize;
        downloadSize += tCloudLayerAdapter.getSelectedLayersSumSize();
        String estSizeStr = SizePresenter.humanReadableByteCount(downloadSize);
        String estDownloadSize = String.format(Locale.getDefault(), estDownloadSizeTemplate, estSizeStr);
        estDownloadTotalSize.setText(estDownloadSize);
        // Download is enabled only while at least one layer is selected.
        downloadButton.setEnabled(tCloudLayerAdapter.isAnyLayerSelected());
        // A strict comparison: a total of exactly 150 MiB is still allowed.
        packageTooLarge = downloadSize > MAX_PACKAGE_DOWNLOAD_SIZE;
    }

    private void showErrorMessage(String message) {
        loadingView.setMessageNoProgress(message);
    }

    @Override
    public void onSelectionChanged(boolean anyLayerSelected) {
        // Detaching the listener stops setChecked from calling onCheckedChanged; otherwise
        // unticking one of three layers would leave anyLayerSelected true, and the checkbox change
        // could reselect every layer.
        selectAllCheckbox.setOnCheckedChangeListener(null);
        selectAllCheckbox.setChecked(anyLayerSelected);
        selectAllCheckbox.setOnCheckedChangeListener(this);
        updateEstimatedDownloadSize();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A user tick on select-all changes every row at once.
        if (isChecked) {
            tCloudLayerAdapter.selectAll();
        } else {
            tCloudLayerAdapter.deselectAll();
        }
        // Both calls are needed so visible rows redraw their check state before the estimate is
        // refreshed.
        tCloudLayerAdapter.notifyDataSetChanged();
        tCloudLayersList.invalidateViews();
        updateEstimatedDownloadSize();
    }

    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            TCloudServiceLayersParser serviceLayersParser = new TCloudServiceLayersParser();

            try {
                // Parsing comes before the visibility change, so malformed JSON leaves the loading
                // view up with the error message.
                TCloudServiceLayersResponse serviceResponse = serviceLayersParser.parseServiceResponse(response);
                loadingView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);

                baseDownloadSize = serviceResponse.getBasePackageSize();
                // Clearing first keeps a repeated response from duplicating rows.
                tCloudLayerAdapter.clear();
                tCloudLayerAdapter.addAll(serviceResponse.getLayerList(), retainedSavedLayers);

                // The adapter is attached only once it holds data, and also serves as the row
                // click listener that toggles selection.
                tCloudLayersList.setAdapter(tCloudLayerAdapter);
                tCloudLayersList.setOnItemClickListener(tCloudLayerAdapter);
                // Safe to estimate here because baseDownloadSize was just set.
                updateEstimatedDownloadSize();

            } catch (JSONException e) {
                showErrorMessage(getString(R.string.tcloud_layers_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // This overload handles failures whose body is not JSON.
            showErrorMessage(getString(R.string.tcloud_layers_error));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            showErrorMessage(getString(R.string.tcloud_layers_error));
        }

    };
}
