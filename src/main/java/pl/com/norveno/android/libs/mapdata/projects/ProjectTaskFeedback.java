package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Implemented by the activity that runs project tasks: progress text and the final result.
 */
public interface ProjectTaskFeedback {

	void updateProgress(String message);

	void taskFinished(ProjectTaskTag tag, ProjectTaskResult result);
}
