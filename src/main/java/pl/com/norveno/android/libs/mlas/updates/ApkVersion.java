/*
 * Holds one app version record (a numeric version code, version and code strings, and a URL) that
 * can be passed in Intents as a Parcelable. compareVersion tells whether another record is a newer
 * build of the same app. The parcel constructor reads the int and then a three-string array, in
 * the same order and length that writeToParcel writes them.
 */
package pl.com.norveno.android.libs.mlas.updates;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkVersion implements Parcelable {
	public static final String TAG = ApkVersion.class.getSimpleName();
	
	public final int versionCode;
	public final String appVersion, appCode, apkUrl;

	public ApkVersion(int versionCode, String appVersion, String appCode, String apkUrl){
		this.versionCode = versionCode;
		this.appVersion = appVersion;
		this.appCode = appCode;
		this.apkUrl = apkUrl;
	}
	
	public ApkVersion(Parcel in) {
		this.versionCode = in.readInt();
		// Length 3 must match the array that writeToParcel wrote.
		String[] tab = new String[3];
		in.readStringArray(tab);
		this.appVersion = tab[0];
		this.appCode = tab[1];
		this.apkUrl = tab[2];
	}

	/**
	 * versionCode is compared only when both appVersion and appCode match. Current code 5 against
	 * compare code 7 gives UPDATE_AVAILABLE, and 5 against 5 or 3 gives UPDATE_NOT_AVAILABLE.
	 */
	public AppUpdateResult compareVersion(ApkVersion compare){
		if(appVersion.equals(compare.appVersion) && appCode.equals(compare.appCode)){
			if(compare.versionCode > versionCode){
				return AppUpdateResult.UPDATE_AVAILABLE;
			}
			
			return AppUpdateResult.UPDATE_NOT_AVAILABLE;
		}
		
		return AppUpdateResult.VERSION_NOT_MATCH;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(versionCode);
		String[] tab = new String[3];
		tab[0] = appVersion;
		tab[1] = appCode;
		tab[2] = apkUrl;
		dest.writeStringArray(tab);
	}

	public static final Parcelable.Creator<ApkVersion> CREATOR = new Parcelable.Creator<ApkVersion>(){
		@Override
		public ApkVersion createFromParcel(Parcel in) {
			return new ApkVersion(in);
		}

		@Override
		public ApkVersion[] newArray(int size) {
			return new ApkVersion[size];
		}
	};
	
	@Override
	public String toString(){
		String str = "";
		str += "versionCode: " + versionCode + "\n";
		str += "appVersion: " + appVersion + "\n";
		str += "appCode: " + appCode + "\n";
		str += "apkUrl: " + apkUrl + "\n";
		
		return str;
	}
}
