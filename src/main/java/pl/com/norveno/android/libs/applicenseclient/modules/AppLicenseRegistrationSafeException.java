package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * The registration state cannot be worked out on this device; the message is meant for the user.
 */
public class AppLicenseRegistrationSafeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int messageResId;

	public AppLicenseRegistrationSafeException(String message, int messageResId) {
		super(message);
		this.messageResId = messageResId;
	}

	public int getMessageResId() {
		return messageResId;
	}
}
