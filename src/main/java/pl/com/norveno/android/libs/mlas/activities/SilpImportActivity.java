/*
 * Presents a two-page screen, an area tab and a data tab held in a ViewPager and mirrored by
 * action-bar tabs, for preparing a download task for SilpDownloadService. Each onResume starts and
 * binds the service, and on connection the activity does one of three things: it offers to cancel
 * an import already running, reports a missing configuration, or builds the tabs from the
 * configuration passed in the launching intent. The options-menu generate item is enabled only
 * while the area tab has selected forestries and is not connecting. Choosing it gathers the data
 * range, forestries and vector layer names on a background task and hands the result to the
 * service.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.amldata.silp.SilpAreaTab;
import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;

public class SilpImportActivity extends
		TaxusOrmLiteActivity<MetaDatabaseHelper> {

	/**
	 * Kept as a field so onStop can dismiss it if it is still showing when the screen stops.
	 */
	private AlertDialog importStartedDialog;
	/**
	 * Non-null only between bindToService and onPause, so onPause unbinds at most once per bind.
	 */
	private ServiceConnection mConnection = null;
	private ViewPager pager;
	/**
	 * Stays null until the first connection that has a configuration; once set, later connections
	 * skip rebuilding the tabs.
	 */
	private PgAdapter mPagerAdapter;
	private SilpDataTab dataTab;
	private SilpAreaTab areaTab;
	/**
	 * Set when the service connects and cleared on disconnect; cancelImport and onPostExecute
	 * check it for null before use.
	 */
	private SilpDownloadService sDownloadService;
	private SilpConfiguration silpConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.silp_import_dialog);
		pager = (ViewPager) findViewById(R.id.viewpager);
		// May be null when the intent lacks the extra, which leads to showNoConfigDialog once the
		// service connects.
		silpConfig = getIntent().getParcelableExtra("silpConfig");

		// Together with the tab listener below, this keeps swiping and tab taps in step in both
		// directions.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// A tab position equals a page index because tabs are added in the same order as
				// the fragments in initTabs.
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}
		};
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The area tab is added first, so it is position 0, as initTabs and getPageTitle expect.
		getActionBar().addTab(
				getActionBar().newTab()
						.setText(R.string.silp_area_tab_title)
						.setTabListener(tabListener));

		getActionBar().addTab(
				getActionBar().newTab()
						.setText(R.string.silp_data_tab_title)
						.setTabListener(tabListener));
		
		ScreenOrientationHelper.lockScreenOrientation(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding is redone on every resume because onPause drops the connection.
		bindToService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}
	}

	@Override
	protected void onStop() {
		// Stopping ends the screen: a running connection is cancelled and the activity finishes,
		// so returning later starts from a fresh onCreate.
		if(areaTab != null && areaTab.isConnecting()){
			areaTab.cancelConnecting();
			Toast.makeText(this, R.string.silp_import_connection_cancel, Toast.LENGTH_LONG).show();
		}
		if (importStartedDialog != null && importStartedDialog.isShowing()) {
			importStartedDialog.dismiss();
		}
		finish();
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		if(areaTab != null && areaTab.isConnecting())
			areaTab.cancelConnecting();
		finish();
		super.onBackPressed();
	}
	
	private void cancelImport() {
		if (sDownloadService != null)
			sDownloadService.cancelImport(false);
	}
	
	/**
	 * Clicking either button also dismisses the dialog, and the dismiss listener finishes the
	 * activity, so Yes cancels the import and then closes the screen as well.
	 */
	private void showImportInProgressDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.silp_config_dialog_silp_title)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.silp_config_dialog_import_in_progress)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelImport();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		dialog.show();
	}

	private void bindToService() {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// The binder is the service's local binder, so the service object is reached
				// directly in this process.
				sDownloadService = ((SilpDownloadService.LocalBinder) service)
						.getService();
				// A running import takes priority over the configuration check, so a missing
				// config is only reported when nothing is importing.
				if (sDownloadService.isImportInProgress()) {
					showImportInProgressDialog();
				} else {
					if (silpConfig == null) {
						showNoConfigDialog();
					} else {
						// On a later connection the tabs already built stay in the pager, so a
						// rebind keeps what the user entered. A new adapter would remove and add
						// the fragments again, and their views would start blank.
						if(mPagerAdapter == null){
							if(dataTab == null)
								dataTab = (SilpDataTab) SilpDataTab.instantiate(SilpImportActivity.this, SilpDataTab.class.getName());
							if(areaTab == null)
								areaTab = (SilpAreaTab) SilpAreaTab.instantiate(SilpImportActivity.this, SilpAreaTab.class.getName());
							areaTab.setConfiguration(silpConfig);
							initTabs();
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				sDownloadService = null;
			}
		};
		// Starting the service before binding keeps it running after onPause unbinds, so a queued
		// download is not tied to this screen.
		startService(new Intent(SilpImportActivity.this, SilpDownloadService.class));
		Intent in = new Intent(SilpImportActivity.this, SilpDownloadService.class);
		bindService(in, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The list order must match the action-bar tabs and getPageTitle.
	 */
	private void initTabs() {
		List<Fragment> fragments = new Vector<Fragment>();

		fragments.add(areaTab);
		fragments.add(dataTab);
		
		mPagerAdapter = new PgAdapter(getFragmentManager(), fragments);

		pager.setAdapter(mPagerAdapter);
	}

	private void showNoConfigDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_error);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(R.string.silp_config_dialog_no_conf);

		// A null listener just dismisses the dialog, and the dismiss listener then finishes the
		// activity.
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}

		});
		dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.silp_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result;
		if (item.getItemId() == R.id.silp_menu_silp_generate) {
			// The item is disabled at once so a second tap cannot start another preparation before
			// the menu is prepared again.
			item.setEnabled(false);
			generatePack();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		// The generate item is expected at index 0 of the inflated menu.
		if (menu != null && menu.size() != 0) {
			MenuItem item = menu.getItem(0);
			if (item != null) {
				 // Enabled only when the area tab exists, is not connecting, and has at least one
				 // selected forestry; with zero selected the item stays disabled.
				 if(areaTab != null && areaTab.isConnecting()!=true && areaTab.getSelectedForestries() != null && areaTab.getSelectedForestries().size() > 0){
					 item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT| MenuItem.SHOW_AS_ACTION_ALWAYS);
					 item.setEnabled(true);
				 } else{
					 item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT| MenuItem.SHOW_AS_ACTION_ALWAYS);				 
					 item.setEnabled(false);
				 }
				
				result = true;
			}

		}

		return result;
	}
	
	private void generatePack() {
		AsyncTask<Void, Void, SilpImportConfig> prepareTask = new AsyncTask<Void, Void, SilpImportConfig>(){

			@Override
			protected void onPreExecute() {
				ProgressInfoDialogFragment progressDialog = new ProgressInfoDialogFragment();
				progressDialog.setProgressInfo(getString(R.string.preparing_data));
				getFragmentManager()
						.beginTransaction()
						.add(progressDialog, ProgressInfoDialogFragment.TAG)
						.commit();
				super.onPreExecute();
			}
			
			@Override
			protected SilpImportConfig doInBackground(Void... params) {
				// Runs off the main thread, reading state the user entered in both tabs; the data
				// tab supplies the config object the other values are added to.
				SilpImportConfig packageConfig = dataTab.getDataRange();
				packageConfig.setSilpConfig(silpConfig);
				packageConfig.setForestries(areaTab.getSelectedForestries().toArray(new String[areaTab.getSelectedForestries().size()]));
				try {
					// A failed layer query becomes an unchecked exception thrown from the
					// background thread.
					packageConfig.setSelectedLayers(QueryHelper.getMLasVectorLayerNames(getHelper()));
				} catch (SQLException e) {
					throw new IllegalStateException("Can not retrieve mLas layers");
				}
				return packageConfig;
			}

			@Override
			protected void onPostExecute(SilpImportConfig result) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				// Removes the progress dialog added under the same tag in onPreExecute.
				Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
				if (fragment != null)
					ft.remove(fragment);
				// State loss is allowed because this may run after the activity has saved its
				// state.
				ft.commitAllowingStateLoss();
				// If the service disconnected while the task ran, the prepared config is not
				// queued and no dialog is shown.
				if(sDownloadService != null && result != null){
					sDownloadService.addTask(result);
					// Skips the dialog when the activity is already finishing, such as after
					// onStop.
					if (!isFinishing())
						showCreatingProjectDialog();
				}
				super.onPostExecute(result);
			}

		};
		prepareTask.execute();
	}

	/**
	 * Dismissing this dialog finishes the activity, so the user leaves the screen once the task is
	 * queued.
	 */
	private void showCreatingProjectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.silp_config_dialog_silp_title)
				.setMessage(
						R.string.silp_config_dialog_import_initialized)
				.setPositiveButton(R.string.ok, null);

		importStartedDialog = builder.create();
		importStartedDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		importStartedDialog.show();
	}
	
	public class PgAdapter extends FragmentStatePagerAdapter{
		private List<Fragment> fragments;

		public PgAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		
		/**
		 * Returns the tag the fragment manager gave the fragment at that position.
		 */
		public String getTag(int pos){
			return fragments != null && fragments.get(pos) != null ? fragments.get(pos).getTag(): "";
		}

		@Override
		public Fragment getItem(int pos) {
			return fragments.get(pos);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle (int position){
			// Position 0 gets the area title and every other position the data title.
			return position == 0 ? getString(R.string.silp_area_tab_title): getString(R.string.silp_data_tab_title);
		}
	}
}
