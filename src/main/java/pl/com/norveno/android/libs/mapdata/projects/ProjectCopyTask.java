/*
 * Copies a project directory to a sibling directory under a new name on a background thread. It
 * reports percentage progress and the final ProjectTaskResult to the hosting Activity through
 * ProjectTaskFeedback. The Activity must implement ProjectTaskFeedback, since updateContext casts
 * it, and calling updateContext again lets a replacement Activity receive later updates.
 * ProjectHelper fills matching source and destination lists, which are copied pair by pair with
 * FileHelper.copy.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ProjectCopyTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {
    /**
     * Passed to taskFinished so the activity can tell which project task completed.
     */
    private static final ProjectTaskTag TAG = ProjectTaskTag.COPY_TASK;
    private Activity activity;
    private ProjectTaskFeedback feedback;
    private final String newProjectName;
    
    public ProjectCopyTask(Activity activity, String newProjectName) {
        this.newProjectName = newProjectName;
        updateContext(activity);
    }
    
    /**
     * The cast throws ClassCastException when the activity does not implement ProjectTaskFeedback.
     */
    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        this.feedback = (ProjectTaskFeedback) activity;
    }
    
    @Override
    protected void onPreExecute() {
        // Shows 0 percent through the same format string used by onProgressUpdate.
        if (feedback != null) {
            feedback.updateProgress(String.format(
                    Locale.ENGLISH,
                    activity.getString(R.string.project_copy_in_progress),
                    0));
        }
        super.onPreExecute();
    }
    
    @Override
    protected ProjectTaskResult doInBackground(File... params) {
        final File srcFile = params[0];
        // The copy sits next to the source: "/projects/a" with name "b" becomes "/projects/b".
        final File dstFile = new File(srcFile.getParentFile(), newProjectName);
        if (dstFile.exists()) {
            // Reported as a failed result before anything is copied, so an existing project is
            // never overwritten.
            return new ProjectTaskResult(false, "Project " + newProjectName + " already exists");
        }
        
        ArrayList<File> srcList = new ArrayList<File>();
        ArrayList<File> dstList = new ArrayList<File>();
        // Fills both lists in matching order, so srcList.get(i) is copied to dstList.get(i).
        ProjectHelper.prepareListOfProjectFilesToCopy(activity.getResources(), srcFile, dstFile, srcList, dstList);
        int filesToCopy = srcList.size();
        int filesCounter = 0;
        
        try {
            for (int i = 0; i < srcList.size(); i++) {
                FileHelper.copy(srcList.get(i), dstList.get(i));
                ++filesCounter;
                // Integer percentage: with 3 files this publishes 33, 66 and 100. With no files
                // the loop never runs, so there is no division by zero.
                publishProgress(filesCounter * 100 / filesToCopy);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_copy_write_error));
        }
        
        return new ProjectTaskResult(true, activity.getString(R.string.project_copy_success));
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage published from doInBackground.
        if (feedback != null) {
            feedback.updateProgress(String.format(
                    Locale.ENGLISH,
                    activity.getString(R.string.project_copy_in_progress),
                    values[0]));
        }
    }
    
    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if (feedback != null) {
            feedback.taskFinished(TAG, result);
        }
    }
}
