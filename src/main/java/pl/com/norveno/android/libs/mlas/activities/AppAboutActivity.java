/*
 * Shows the about screen: the app's version name and, under a header, the map licence texts read
 * from the metadata database through QueryHelper, rendered from HTML with tappable links. On first
 * creation both texts are built from the package manager and the database. After a recreation they
 * come from the saved state instead, so the database is not queried again.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

public class AppAboutActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {
	private static final boolean DEBUG = false;
	private static final String TAG = AppAboutActivity.class.getSimpleName();
	
	private static final String VERSION_VIEW_TEXT_KEY = "versionView.Text";
	private static final String EXTERNALSOURCES_VIEW_TEXT_KEY = "externalSourcesView.Text";
	
	private TextView versionView;
	private TextView externalSourcesView;
	private TextView externalSourcesHeaderView;
	/**
	 * Raw HTML of the licence list, kept because the view holds only rendered spans; stays null
	 * until built or restored, and a null value is not saved.
	 */
	private String externalSourcesViewText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_about);
		
		versionView = (TextView) findViewById(R.id.app_about_app_version);
		TextView developedByView = (TextView) findViewById(R.id.app_about_app_developed_by);
		externalSourcesView = (TextView) findViewById(R.id.app_about_external_sources);
		externalSourcesHeaderView = (TextView) findViewById(R.id.app_about_external_sources_header);
		
		// LinkMovementMethod makes links in these texts tappable rather than just styled.
		developedByView.setMovementMethod(LinkMovementMethod.getInstance());
		externalSourcesView.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (savedInstanceState != null) {
			versionView.setText(savedInstanceState.getString(VERSION_VIEW_TEXT_KEY));
			
			externalSourcesViewText = savedInstanceState.getString(EXTERNALSOURCES_VIEW_TEXT_KEY);
			Spanned formatedLicence = Html.fromHtml(externalSourcesViewText);
			externalSourcesView.setText(formatedLicence);
			// The header is hidden when the restored licence text is null or empty.
			externalSourcesHeaderView.setVisibility(StringUtils.isNullOrEmpty(externalSourcesViewText)?View.GONE:View.VISIBLE);
		} else {
			setVersionText();
			setExternalDataSources();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (versionView != null) {
			// Saved as the displayed string, prefix included, and put back verbatim by onCreate.
			outState.putString(VERSION_VIEW_TEXT_KEY, versionView.getText().toString());
		}
		if (externalSourcesViewText!= null) {
			outState.putString(EXTERNALSOURCES_VIEW_TEXT_KEY, externalSourcesViewText);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void setExternalDataSources() {
		// Joins the non-null licences with <br/>: [A, null, B] gives A<br/>B. A database error is
		// logged and keeps whatever was appended before it. The header is only ever made visible
		// here, never hidden, and an empty string is still stored and rendered.
		StringBuilder text = new StringBuilder();
		try {
			List<String> licences = QueryHelper.getMapsLicenceInfo(getHelper());
			for (int i=0;i<licences.size();i++) {
				String licence = licences.get(i);
				if(licence != null) {
					if(text.length() > 0) {
						text.append("<br/>");
					}
					text.append(licence);
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read map licences: " + e.getMessage());
		}
		
		if(text.length()>0){
			externalSourcesHeaderView.setVisibility(View.VISIBLE);
		}
		externalSourcesViewText = text.toString();
		Spanned formatedLicence = Html.fromHtml(externalSourcesViewText);
		externalSourcesView.setText(formatedLicence);
	}

	private void setVersionText() {
		String version="";
		try {
			// If the lookup fails, version stays empty and the view shows only the prefix and a
			// space.
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "setVersionText(): " + e.getMessage());
			e.printStackTrace();
		}
		versionView.setText(getString(R.string.about_version_prefix) + " " + version);
	}
	
}
