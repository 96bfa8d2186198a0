package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Whether a project task succeeded, with the message (or project name) it ends with.
 */
public class ProjectTaskResult {

	private final boolean success;
	private final String message;

	public ProjectTaskResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
