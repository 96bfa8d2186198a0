package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Result of one registration attempt, with the exception that ended it, if any.
 */
public class AppRegisterLicenseOutput {

	private final AppRegisterLicenseResult result;
	private final Exception exception;

	public AppRegisterLicenseOutput(AppRegisterLicenseResult result) {
		this(result, null);
	}

	public AppRegisterLicenseOutput(AppRegisterLicenseResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public AppRegisterLicenseResult getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}
}
