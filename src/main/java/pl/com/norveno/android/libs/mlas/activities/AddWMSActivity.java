/*
 * Manages WMS servers by swapping a list fragment and a details fragment in the activity content
 * area, driven by callbacks from those fragments. onSaveWMS stores a server together with its
 * layers and CRS entries, unless a server with the same URL already exists, and writes the
 * database id back into the DTO. The progress dialog is shown and hidden on the UI thread. Adding
 * a layer ends the activity with RESULT_OK.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.WMSDetailsFragment;
import pl.com.norveno.android.libs.mlas.fragments.WMSListFragment;
import pl.com.norveno.android.wms.WmsServerDTO;

public class AddWMSActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements WMSListFragment.OnWMSActionListener {
	private static final String TAG = AddWMSActivity.class.getSimpleName();

	private static final String FRAGMENT_TAG = "currentFragment";
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.wms_management);

		// Only on a fresh start; after recreation the fragment manager restores the fragment saved
		// under FRAGMENT_TAG.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(android.R.id.content, getWMSListFragment(), FRAGMENT_TAG).commit();
		}
	}
	
	@Override
	public void onAddWMS() {
		getFragmentManager().beginTransaction().replace(android.R.id.content, getWMSDetailsFragment(), FRAGMENT_TAG).commit();
	}

	@Override
	public void onWMSSelected(WmsServer wmsServer) {
		WMSDetailsFragment wmsDetailsFragment = getWMSDetailsFragment();
		// touches the layer collection so it is loaded before it is handed over
		wmsServer.getWmsLayers().toArray();
		wmsDetailsFragment.setSelectedWMS(wmsServer);
		getFragmentManager().beginTransaction().replace(android.R.id.content, wmsDetailsFragment, FRAGMENT_TAG).commit();
	}

	public void onCancel() {
		getFragmentManager().beginTransaction().replace(android.R.id.content, getWMSListFragment(), FRAGMENT_TAG).commit();
	}
	
	private WMSListFragment getWMSListFragment() {
		return new WMSListFragment();
	}

	private WMSDetailsFragment getWMSDetailsFragment() {
		return new WMSDetailsFragment();
	}

	/**
	 * Servers are matched by URL. For an existing entry, the id of the first match is reused and
	 * none of the DTO's layers or CRS entries are written. The server row is created first so that
	 * child rows can reference its id. A SQLException is only logged, leaving the DTO id unset.
	 */
	public void onSaveWMS(WmsServerDTO wmsServer) {
		try {
			List<WmsServer> existingEntres = getHelper().getDaoFor(WmsServer.class).queryForEq("url", wmsServer.getWmsServer().getUrl());
			if (existingEntres.isEmpty()) {
				WmsServer wms = wmsServer.getWmsServer();
				getHelper().getDaoFor(WmsServer.class).create(wms);

				// The parent is set on each child before it is created, so every stored layer and
				// CRS row points at the new server.
				for (WmsServerLayer layer : wmsServer.getWmsLayers()) {
					layer.setWmsServer(wms);
					getHelper().getDaoFor(WmsServerLayer.class).create(layer);
				}

				for (WmsServerCrs crs : wmsServer.getWmsCrses()) {
					crs.setWmsServer(wms);
					getHelper().getDaoFor(WmsServerCrs.class).create(crs);
				}
				wmsServer.setWmsServerId(wms.getId());
			} else {
				wmsServer.setWmsServerId(existingEntres.get(0).getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Cannot save WMS server: " + e.getMessage());
		}
	}

	public void onLayerAdded() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Each call creates a new dialog in the field; hideProgress dismisses only the most recent
	 * one.
	 */
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = new ProgressDialog(AddWMSActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				progressDialog.show();
			}
		});
	}

	/**
	 * The null check reads the field on the calling thread; the dismiss itself runs on the UI
	 * thread.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}
}
