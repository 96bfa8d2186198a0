/*
 * Lets the user enter a WMS server URL or open one already stored, checks the server, and lets the
 * user pick layers to add to the map. Each edit of the URL field starts a debounced check. After
 * one second with no further edits, a GetCapabilities request is sent with version 1.3.0, and if
 * that fails it is repeated with 1.1.1. A parsed response is saved through the hosting
 * AddWMSActivity, and its layer list is shown only if the server offers the app's selected map
 * CRS. The OK button then hands the title, the chosen layers and the server to an AddWMSLayerTask.
 * Only the database id of the shown server is kept in instance state, and onCreate reloads the
 * server from it.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddWMSLayerTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.WMSLayerParams;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.wms.GetCapabilitiesParser;
import pl.com.norveno.android.wms.WMSLayerListAdapter;
import pl.com.norveno.android.wms.WmsServerDTO;

public class WMSDetailsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = WMSDetailsFragment.class.getSimpleName();
    /**
     * Version strings sent in the VERSION parameter; onResponseReceived records on the server
     * whichever one produced the accepted response.
     */
    static final String Version_1_3_0 = "1.3.0";
    static final String Version_1_1_1 = "1.1.1";
    private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
    /**
     * Delay in milliseconds between the last edit of the URL field and the GetCapabilities
     * request; every accepted edit restarts it.
     */
    private static final int CHECK_URL_DELAY = 1000;

    /**
     * Query parameters for the first GetCapabilities attempt. They are appended in HashMap
     * iteration order, so their order in the URL is not fixed.
     */
    private static Map<String, String> GET_CAPABILITIES_FIRST_QUERY_PARAMS = new HashMap<String, String>();
    static {
        GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("REQUEST", "GetCapabilities");
        GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("SERVICE", "WMS");
        GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("VERSION", Version_1_3_0);
        GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("STYLES", "");
    }
    
    /**
     * Fallback parameters that differ from the first set only in VERSION 1.1.1;
     * onInvalidVersionWMS uses them after the first attempt fails.
     */
    private static Map<String, String> GET_CAPABILITIES_SECOUND_QUERY_PARAMS = new HashMap<String, String>();
    
    static {
    	GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("REQUEST", "GetCapabilities");
        GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("SERVICE", "WMS");
        GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("VERSION", Version_1_1_1);
        GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("STYLES", "");
    }
    
    /**
     * Server shown in the details view; null means the view opens in URL-entry mode. It is set by
     * setSelectedWMS before the view is built, by onCreate on restore, or by showWMSDetails after
     * a successful check.
     */
    private WmsServerDTO selectedWMS = null;

    /**
     * Host activity, set in onAttach and cleared in onDetach. Network callbacks test it for null
     * because they may arrive after detach.
     */
    private AddWMSActivity activity;
    private View checkWMSFrame;
    private View wmsDetailsFrame;
    private TextView checkWMSMsg;
    private View checkWMSProgress;
    private EditText wmsUrlEditText;
    private EditText wmsTitleText;
    private WMSLayerListAdapter wmsLayerListAdapter;
    private ListView wmsLayersList;
    private TextView checkWMSProgressMsg;
    private View invalidWmsEpsgFrame;

    /**
     * Wraps a stored server together with its layers and CRS list and keeps its database id, which
     * onSaveInstanceState persists. Calling this before onCreateView makes the view open in
     * details mode with no network check.
     */
    public void setSelectedWMS(WmsServer selectedWMS) {
        this.selectedWMS = new WmsServerDTO(selectedWMS,selectedWMS.getWmsLayers(),selectedWMS.getCrsList());
        this.selectedWMS.setWmsServerId(selectedWMS.getId());
    }


    /**
     * Each change cancels the pending check and, if the text looks like a host name, schedules a
     * new one. So only text left unchanged for CHECK_URL_DELAY is requested: typing a host one
     * character at a time sends a single request, for the final text.
     */
    private TextWatcher onUrlInputWatcher = new TextWatcher() {
        private static final String HTTP_PREFIX = "http";
        // Both patterns need a label of word characters or hyphens, then a dot, then at least one
        // more character. Text without a dot, such as a half-typed host, schedules nothing.
        private static final String SIMPLE_HTTPS_URL_PATTERN = "(https://)?[\\w-]+\\..+";
        private static final String SIMPLE_HTTP_URL_PATTERN = "(http://)?[\\w-]+\\..+";
        // A new Timer is created for each accepted edit, and cancelling the old one drops its
        // queued task. The retry in onInvalidVersionWMS schedules on whichever timer is current.
        private Timer scheduleCheckUrlTimer;
        private AsyncHttpClient client = new AsyncHttpClient();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cancelling comes first, so an empty field or text that fails the patterns still
            // discards a check queued for earlier text.
            if (scheduleCheckUrlTimer != null) {
                scheduleCheckUrlTimer.cancel();
            }
            if (s.length() > 0) {
                if (s.toString().matches(SIMPLE_HTTP_URL_PATTERN) || s.toString().matches(SIMPLE_HTTPS_URL_PATTERN)) {
                    scheduleCheckUrlTimer = new Timer();
                    final String sAsString = s.toString();
                    final String baseInputUrl; 
                    if (sAsString.startsWith(HTTP_PREFIX)) {
                        baseInputUrl = sAsString;
                    } else {
                        baseInputUrl = "http://" + sAsString;
                    }
                    Uri.Builder builder = Uri.parse(baseInputUrl).buildUpon();
                    for (Map.Entry<String, String> queryParam : GET_CAPABILITIES_FIRST_QUERY_PARAMS.entrySet()) {
                        builder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
                    }

                    final String inputUrl = builder.build().toString();
                    // The task runs on the Timer's own thread, which is why showProgressSpinner
                    // switches to the UI thread through runOnUiThread.
                    scheduleCheckUrlTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            showProgressSpinner();
                            if (getActivity() != null) {
                                // Passing the main looper makes onFailure and onSuccess run on the
                                // UI thread, where reading the URL field is allowed.
                                client.get(inputUrl, null, new AsyncHttpResponseHandler(getActivity().getMainLooper()) {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                            Throwable error) {
                                        if (error != null && error.getMessage() != null) {
                                            Log.i(TAG, error.getMessage());
                                        }
                                        // A response for text no longer in the input is ignored.
                                        if (!sAsString.equals(wmsUrlEditText.getText().toString())) {
                                            return;
                                        }
                                        // A failed 1.3.0 request is retried with 1.1.1 on the same
                                        // base URL before the server is reported unreachable.
                                        onInvalidVersionWMS(sAsString, baseInputUrl);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                                        if (!sAsString.equals(wmsUrlEditText.getText().toString())) {
                                            return;
                                        }
                                        showParsingCapabilitiesSpinner();
                                        // onResponseReceived stores this version string on the
                                        // parsed server.
                                        onResponseReceived(responseBytes, sAsString, Version_1_3_0);
                                    }
                                });
                            }
                        }
                    },CHECK_URL_DELAY);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
        
        // Retries the GetCapabilities request with WMS version 1.1.1
        private void onInvalidVersionWMS(final String sAsString, String baseInputUrl) {
            // The URL is built from the base input rather than the failed request URL, so none of
            // the 1.3.0 parameters carry over.
            Uri.Builder builder = Uri.parse(baseInputUrl).buildUpon();
            for (Map.Entry<String, String> queryParam : GET_CAPABILITIES_SECOUND_QUERY_PARAMS.entrySet()) {
                builder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
            }

            final String inputUrl = builder.build().toString();
            // Scheduled with the same delay as the first attempt, so the retry also waits one
            // second.
            scheduleCheckUrlTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	showProgressSpinner();
                	if (getActivity() != null) {
						client.get(inputUrl, null, new AsyncHttpResponseHandler(getActivity().getMainLooper()) {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if (error != null && error.getMessage() != null) {
                                    Log.i(TAG, error.getMessage());
                                }
                                if (!sAsString.equals(wmsUrlEditText.getText().toString())) {
                                    return;
                                }
                                // Both versions failed, so the not-reachable message is shown.
                                onUrlInvalid();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                                if (!sAsString.equals(wmsUrlEditText.getText().toString())) {
                                    return;
                                }
                                showParsingCapabilitiesSpinner();
                                onResponseReceived(responseBytes, sAsString, Version_1_1_1);
                            }
                        });
                	}
                }
            },CHECK_URL_DELAY);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores a server that was opened from the database; activity is already set because
        // onAttach runs before onCreate. A missing row or a query error leaves selectedWMS null,
        // and the fragment falls back to URL entry.
        if (savedInstanceState != null) {
            int wmsServerId = savedInstanceState.getInt(SELECTED_WMS_ID_KEY, -1);
            if (-1 != wmsServerId) {
                try {
                    Dao<WmsServer, Integer> wmsServerDao = activity.getHelper().getDaoFor(WmsServer.class);
                    WmsServer wmsServer = wmsServerDao.queryForId(wmsServerId);
                    if (wmsServer != null) {
                        setSelectedWMS(wmsServer);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "Error while recreating saved wms server");
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast requires the host to be AddWMSActivity, which supplies the database helper,
            // onSaveWMS and onCancel used elsewhere in this class.
            this.activity = (AddWMSActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to AddWMSActivity");
        }
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a server with a database id is saved. One without an id is lost on recreation, and
        // the user starts again from URL entry.
        if (selectedWMS != null && selectedWMS.getWmsServerId() != null) {
            outState.putInt(SELECTED_WMS_ID_KEY, selectedWMS.getWmsServerId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wms_details, container, false);

        this.checkWMSFrame = view.findViewById(R.id.checking_wms_frame);
        this.checkWMSProgress = view.findViewById(R.id.checking_wms_progress);
        this.checkWMSMsg = (TextView) view.findViewById(R.id.checking_wms_msg);
        this.checkWMSProgressMsg = (TextView) view.findViewById(R.id.checking_wms_progress_msg);
        this.wmsDetailsFrame = view.findViewById(R.id.wms_ok_frame);
        this.wmsUrlEditText = (EditText) view.findViewById(R.id.wms_url);
        this.wmsTitleText = (EditText) view.findViewById(R.id.wms_title);
        this.wmsLayersList = (ListView) view.findViewById(android.R.id.list);
        this.invalidWmsEpsgFrame = view.findViewById(R.id.invalid_wms_epsg);
        
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // The watcher is attached only in URL-entry mode, so setting the stored server's URL text
        // below does not start a check.
        if (selectedWMS == null) {
            wmsDetailsFrame.setVisibility(View.GONE);
            checkWMSFrame.setVisibility(View.VISIBLE);

            wmsUrlEditText.addTextChangedListener(onUrlInputWatcher);
        } else {
            wmsUrlEditText.setText(selectedWMS.getWmsServer().getUrl());
            // A stored server whose CRS list lacks the selected map CRS shows only the
            // invalid-EPSG frame. No layer adapter is created, so OK then does nothing.
            if(wmsServerSupportsCurrentMapCrs(selectedWMS)){
            	showWMSDetails(selectedWMS);
            } else {
                invalidWmsEpsgFrame.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Returns true on the first CRS equal to the app's selected map CRS, with the int boxed for
     * equals; an empty CRS list gives false.
     */
    private boolean wmsServerSupportsCurrentMapCrs(WmsServerDTO wmsServer) {
        int currentCrs = AppProperties.getInstance().getSelectedMapCrs();
        for (WmsServerCrs crs : wmsServer.getWmsCrses()) {
            if(crs.getCrs().equals(currentCrs)){
                return true;
            }
        }
        return false;
    }

    private void onUrlInvalid() {
        showResponseMessage();
    }


    /**
     * Called from the HTTP callbacks on the UI thread. A null parse result shows the
     * version-not-supported message. Otherwise the server gets the version string and is saved
     * through the activity whether or not its CRS matches, then is either shown or rejected by
     * CRS. The parser's two exceptions turn into the not-reachable and too-many-sublayers
     * messages.
     */
    private void onResponseReceived(byte[] responseBody, final String sourceUrl, String wmsVersion) {
        try {
            WmsServerDTO wmsServer = GetCapabilitiesParser.parseResponse(responseBody, sourceUrl);
            if (wmsServer == null) {
                if (getActivity() != null) {
                    showResponseMessage(getString(R.string.wms_version_not_supported));
                }
            } else {
                boolean wmsServerSupportsCurrentEpsg = wmsServerSupportsCurrentMapCrs(wmsServer);
                wmsServer.getWmsServer().setVersion(wmsVersion);
                if (activity != null) {
                    activity.onSaveWMS(wmsServer);
                }
                if(wmsServerSupportsCurrentEpsg) {
                    showWMSDetails(wmsServer);
                } else {
                    showWMSInvalidEpsgMessage();
                }
            }
        } catch (GetCapabilitiesParser.NotWMSServerException e) {
            showResponseMessage();
        } catch (GetCapabilitiesParser.TooManySubLayersException e) {
            showUnsupportedServerMessage();
        }
    }

    private void showWMSInvalidEpsgMessage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSFrame.setVisibility(View.GONE);
                    invalidWmsEpsgFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * selectedWMS is set at once on the calling thread, while the views change later on the UI
     * thread. Disabling the URL field prevents further edits and so further checks.
     */
    private void showWMSDetails(final WmsServerDTO wmsServer) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSFrame.setVisibility(View.GONE);
                    wmsDetailsFrame.setVisibility(View.VISIBLE);
                    wmsTitleText.setText(wmsServer.getWmsServer().getName());
                    wmsUrlEditText.setEnabled(false);

                    // The adapter also acts as the item click listener and keeps the selected
                    // layers that onClick reads.
                    wmsLayerListAdapter = new WMSLayerListAdapter(getActivity(), wmsServer.getWmsLayers());
                    wmsLayersList.setAdapter(wmsLayerListAdapter);
                    wmsLayersList.setOnItemClickListener(wmsLayerListAdapter);
                }
            });
        }
        selectedWMS = wmsServer;
    }

    /**
     * Replaces the spinner with the message while the check frame stays visible, so the user can
     * edit the URL and try again.
     */
    private void showResponseMessage(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSMsg.setText(message);
                    checkWMSMsg.setVisibility(View.VISIBLE);
                    checkWMSProgress.setVisibility(View.GONE);
                }
            });
        }
    }
    
    private void showResponseMessage() {
        if (getActivity() != null) {
            showResponseMessage(getString(R.string.wms_not_reachable));
        }
    }

    private void showUnsupportedServerMessage() {
        if (getActivity() != null) {
            showResponseMessage(getString(R.string.wms_unsupported_too_many_sublayers));
        }
    }

    /**
     * Shown whenever a request starts; it re-shows the check frame and hides any earlier message
     * and the invalid-EPSG frame.
     */
    private void showProgressSpinner() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSFrame.setVisibility(View.VISIBLE);
                    checkWMSMsg.setVisibility(View.GONE);
                    invalidWmsEpsgFrame.setVisibility(View.GONE);
                    checkWMSProgressMsg.setText(R.string.wms_server_check);
                    checkWMSProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Only swaps the progress text; the frames stay as showProgressSpinner left them.
     */
    private void showParsingCapabilitiesSpinner() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSMsg.setVisibility(View.GONE);
                    checkWMSProgressMsg.setText(R.string.wms_parse_response);
                    checkWMSProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Cancel delegates to the activity. OK with a layer list but no selected layer shows a toast,
     * and with at least one selected layer it starts AddWMSLayerTask. Before any layer list exists
     * the adapter is null, so OK does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            if (activity != null) {
                activity.onCancel();
            }
        } else if (v.getId() == R.id.ok) {
            if (wmsLayerListAdapter != null && wmsLayerListAdapter.getSelectedLayers().isEmpty()) {
                Toast.makeText(getActivity(), R.string.wms_no_layers_selected, Toast.LENGTH_SHORT).show();
            } else if (activity != null && wmsLayerListAdapter != null && !wmsLayerListAdapter.getSelectedLayers().isEmpty() && selectedWMS != null) {
                WMSLayerParams wmsParams = new WMSLayerParams(wmsTitleText.getText().toString(),
                        wmsLayerListAdapter.getSelectedLayers(),
                        selectedWMS.getWmsServer());
                
                AddWMSLayerTask addWMSLayerTask = new AddWMSLayerTask(activity);
                addWMSLayerTask.execute(wmsParams);
            }
        }
    }
}
