/*
 * Starts the export, import, remove and copy operations as background tasks bound to one activity,
 * and remembers the last one started so it can be reattached. Project names are resolved as
 * directories under the projects path from AppProperties.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectManagementTasks {

	private ProjectCommonTask projectCommonTask;
	private Activity activity;

	public ProjectManagementTasks(Activity activity) {
		// Every task casts the activity to ProjectTaskFeedback, so this check fails early instead
		// of inside a task.
		if (!(activity instanceof ProjectTaskFeedback)) {
			throw new IllegalArgumentException(
					"Activity has to implement ProjectTaskFeedback");
		}
		this.activity = activity;
	}

	/**
	 * Passing null only clears the remembered task. Otherwise the task's callbacks are redirected
	 * to this manager's activity.
	 */
	public void updateTask(ProjectCommonTask projectCommonTask) {
		this.projectCommonTask = projectCommonTask;
		if (projectCommonTask != null) {
			this.projectCommonTask.updateContext(activity);
		}
	}

	public ProjectCommonTask getCurrentTask() {
		return this.projectCommonTask;
	}

	public void exportProject(String projectName) {
		ProjectZipTask task = new ProjectZipTask(activity);
		task.execute(new File(AppProperties.getInstance().getProjectsPath(),
				projectName));
		projectCommonTask = task;
	}

	public void importProject(File projectFile, String newProjectName) {
		ProjectUnzipTask task = new ProjectUnzipTask(activity, newProjectName);
		task.execute(projectFile);
		projectCommonTask = task;
	}

	public void removeProject(String projectName, boolean silent) {
		ProjectRemoverTask task = new ProjectRemoverTask(activity, silent);
		task.execute(new File(AppProperties.getInstance().getProjectsPath(),
				projectName));
		projectCommonTask = task;
	}

	public void copyProject(String projectName, String newProjectName) {
		ProjectCopyTask task = new ProjectCopyTask(activity, newProjectName);
		task.execute(new File(AppProperties.getInstance().getProjectsPath(),
				projectName));
		projectCommonTask = task;
	}
}
