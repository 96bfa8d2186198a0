package pl.com.norveno.android.libs.mlas.commons;

/**
 * Identifies one build of the application: a release code and the name shown to the user.
 */
public class AppReleaseVersion {

	public final String code;
	public final String name;

	public AppReleaseVersion(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
