/*
 * Checks for an app update in the background: it downloads an XML feed from the URL held in the
 * caller's current ApkVersion, parses it and broadcasts the outcome locally. onHandleIntent calls
 * parse, which calls readData; readData hands each apk element to getApkVersion, which reads
 * fields with readInt, readString and readText and passes over anything unknown with skip.
 * Receivers listen for the BROADCAST_UPDATE_KEY action and read the newer ApkVersion (or null)
 * under ApkVersion.TAG and the AppUpdateResult under RESULT_STATE_KEY.
 */
package pl.com.norveno.android.libs.mlas.updates;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;

public class AppUpdateService extends IntentService {
	private static final String TAG = AppUpdateService.class.getSimpleName();
	private static final boolean DEBUG = false;
		
	public static final String BROADCAST_UPDATE_KEY = "broadcastUpdateKey";
	public static final String RESULT_STATE_KEY = "resultStateKey";
	
	public AppUpdateService() {
		super(TAG);
	}

	/**
	 * Moves the parser to the root start tag and reads from there; the stream is closed here in
	 * every case, even when parsing throws.
	 */
	public ApkVersion parse(ApkVersion currentVersion, InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readData(currentVersion, parser);
		} finally {
			in.close();
		}
	}

	private ApkVersion readData(ApkVersion currentVersion, XmlPullParser parser ) throws XmlPullParserException, IOException {
		// The root element must carry the name from R.string.xml_tag_name, otherwise require
		// throws XmlPullParserException. Each child is consumed up to its own end tag, so the
		// first END_TAG seen in this loop is the root's.
		parser.require(XmlPullParser.START_TAG, null, getString(R.string.xml_tag_name));
		while(true) {
			int what = parser.next();
			if(what == XmlPullParser.END_TAG) {
				break;
			}
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equals("apk")){
				ApkVersion newVersion = getApkVersion(parser);
				
				// The first apk entry with the same appVersion and appCode decides the result: a
				// newer one is returned, and an equal or older one gives null. Entries for other
				// apps are passed over, and if none match the method returns null.
				AppUpdateResult result = currentVersion.compareVersion(newVersion);
				
				if(result.equals(AppUpdateResult.UPDATE_AVAILABLE)){
					return newVersion;
				} else if(result.equals(AppUpdateResult.UPDATE_NOT_AVAILABLE)){
					return null;
				} else if(result.equals(AppUpdateResult.VERSION_NOT_MATCH)){
					//nothing to do at the moment
				}
			}else{
				skip(parser);
			}
		}
		return null;
	}

	private ApkVersion getApkVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Fields missing from the apk element stay null, and versionCode stays 0.
		String appVersion = null, appCode = null, address = null;
		int versionCode = 0;
		while(true) {
			int what = parser.next();
			if(what == XmlPullParser.END_TAG) {
				break;
			}
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equals("version_code")){
				versionCode = readInt(parser, "version_code");
			}else if(name.equals("app_version")){
				appVersion = readString(parser, "app_version");
			}else if(name.equals("app_code")){
				appCode = readString(parser, "app_code");
			}else if(name.equals("address")){
				address = readString(parser, "address");
			}else{
				skip(parser);
			}
		}
		
		return new ApkVersion(versionCode, appVersion, appCode, address);
	}
	
	private int readInt(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		// An empty element yields an empty string, which Integer.valueOf rejects with
		// NumberFormatException; onHandleIntent reports that as CONNECTION_ERROR.
		int value = Integer.valueOf(readText(parser));
		parser.require(XmlPullParser.END_TAG, null, tagName);
		
		return value;
	}
	
	private String readString(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tagName);
		
		return value;
	}
	
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";
	    // For an empty element, next() already lands on the END_TAG, so the caller's require on
	    // the end tag still passes; when there is text, nextTag moves the parser there.
	    if (parser.next() == XmlPullParser.TEXT) {
	        text = parser.getText();
	        parser.nextTag();
	    }
	    
	    return text;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG){
			throw new IllegalStateException();
		}
		
		// Counts nesting from the current start tag. For <a><b/></a> depth goes 1, 2, 1, 0, which
		// leaves the parser on the end tag of a.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
					
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		// With updates disabled there is no network access, and receivers still get a broadcast
		// with a null version and UPDATE_NOT_AVAILABLE.
		if(AppFeatures.getInstance().stateOfAppUpdates().equals(AppFeatureState.ENABLED)){
			ApkVersion currentVersion = i.getParcelableExtra(ApkVersion.TAG);
			
			InputStream stream = null;
			ApkVersion version = null;
			AppUpdateResult updateResult = AppUpdateResult.UPDATE_NOT_AVAILABLE;
			// Any XML, I/O or number-format failure while fetching or parsing is reported as
			// CONNECTION_ERROR with version left null.
			try {
				stream = new URL(currentVersion.apkUrl).openStream();
				
				version = parse(currentVersion, stream);
				
				updateResult = (version == null) ? AppUpdateResult.UPDATE_NOT_AVAILABLE : AppUpdateResult.UPDATE_AVAILABLE;
				
			} catch (XmlPullParserException e) {
				updateResult = AppUpdateResult.CONNECTION_ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				updateResult = AppUpdateResult.CONNECTION_ERROR;
				e.printStackTrace();
			} catch (NumberFormatException e) {
				updateResult = AppUpdateResult.CONNECTION_ERROR;
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						updateResult = AppUpdateResult.CONNECTION_ERROR;
						e.printStackTrace();
					} 
				}
			}
			
			Intent broadcastIntent = new Intent(BROADCAST_UPDATE_KEY);
			broadcastIntent.putExtra(ApkVersion.TAG, version);
			broadcastIntent.putExtra(RESULT_STATE_KEY, updateResult);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		} else {
			ApkVersion version = null;
			Intent broadcastIntent = new Intent(BROADCAST_UPDATE_KEY);
			broadcastIntent.putExtra(ApkVersion.TAG, version);
			broadcastIntent.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_NOT_AVAILABLE);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
	}
}
