package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Which project task finished.
 */
public enum ProjectTaskTag {
	ZIP_TASK, UNZIP_TASK, COPY_TASK, REMOVE_TASK
}
