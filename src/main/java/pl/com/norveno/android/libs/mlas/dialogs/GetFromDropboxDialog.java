/*
 * Lets the user browse a Dropbox account and pick a file, then downloads it to the public
 * Downloads directory and hands the local path to the host activity. onCreateView builds a session
 * from stored tokens and either starts OAuth 2 sign-in or lists the current folder; onResume
 * completes a sign-in that has just succeeded, stores the token and lists the folder. Folder
 * listings run in GetDropboxDir and fill the adapter; tapping a folder or the parent row goes
 * through showDirectory. Tapping a supported file looks up its metadata (four sibling entries for
 * a shapefile) and starts GetFromDropboxDownloadFile, which shows GetFromDropboxDownloadingDialog.
 * The current folder and the running download task are static, so they outlive a single dialog
 * instance.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.FileType;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Picker dialog; the host activity must implement AsyncDropboxDownloadFileResult, or the download
 * task's constructor throws when a file is picked.
 */
public class GetFromDropboxDialog extends DialogFragment implements View.OnClickListener,
        OnItemClickListener {

    // argument key for the file extensions supported to pick
    public static final String FILE_EXTENSION = "fileExtensions";

    /**
     * SharedPreferences file shared by storeAuth and loadAuth; under ACCESS_KEY_NAME it holds
     * either an OAuth 1 key or the marker "oauth2:", and under ACCESS_SECRET_NAME the matching
     * secret or OAuth 2 token.
     */
    private static final String ACCOUNT_PREFS_NAME = "tMap";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Together with APP_SECRET this forms the AppKeyPair of every session, and checkAppKeySetup
     * also builds the "db-" URL scheme from it.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /** The root directory to show when the dialog is first displayed. */
    private static final String ROOT_DIR = "/";

    // files and directories
    private TextView parentFolder;
    private View parentContainer;
    ProgressBar progressBarX;

    // all files and directories at current directory
    private GetFromDropboxPickerAdapter adapter;

    // file extensions supported to pick
    private String[] fileExtensions;

    // current directory to show in dialog
    private static File currentDir;

    /**
     * Static, so GetFromDropboxDownloadingDialog's close button can reach the running download
     * after this picker has been dismissed; it is cleared only when a download ends with a false
     * result.
     */
    private static GetFromDropboxDownloadFile asyncTask = null;
    /**
     * Returned as Object, so callers cast it back to GetFromDropboxDownloadFile.
     */
    public static Object getAsyncTask(){
        return asyncTask;
    }
    public static void setAsyncTaskNull(){
        asyncTask = null;
    }

    /**
     * Percent suffix read from resources in onCreateView and appended by the downloading dialog's
     * setPrecent; it stays null until a picker has been created.
     */
    public static String precentSign;

    private static final String TAG = GetFromDropboxDialog.class.getSimpleName();
    private DropboxAPI<AndroidAuthSession> mDBApi;

    /**
     * Order matters: arguments are read before the view is built, the session is built before the
     * adapter exists, and the listing task's onPreExecute skips the null adapter on the very first
     * request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails hard rather than showing an empty picker when the app's feature flag for Dropbox
        // is not ENABLED.
        if (!AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)) {
            throw new IllegalStateException("Dropbox support is disabled in this app");
        }
        getDialog().setTitle(R.string.choose_file_label);
        precentSign = getString(R.string.getFromDropboxDownloadFilePrecent);

        Bundle args;
        // After a rotation the saved state, not the original arguments, carries the extension list
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }
        if (args != null) {
            fileExtensions = args.getStringArray(FILE_EXTENSION);
        }
        View view = inflater.inflate(R.layout.dialog_dropbox_file_picker, container, false);
        progressBarX = (ProgressBar) view.findViewById(R.id.progressBar);
        parentContainer = view.findViewById(R.id.parent_folder_container);
        parentContainer.setOnClickListener(this);
        parentFolder = (TextView) view.findViewById(R.id.parent_folder);

        // if was the parent view previously selected display its name
        if (currentDir != null && !currentDir.getPath().equals(ROOT_DIR)) {
            // currentDir is static, so a reopened or recreated picker returns to the folder last
            // shown, e.g. "/maps", and shows it in the parent row.
            parentFolder.setText(currentDir.getPath());
        } else {
            // if not then display root
            currentDir = new File(ROOT_DIR);
            // At the root there is no parent to jump to, so the parent row is hidden; a null
            // currentDir is reset to "/" here.
            parentContainer.setVisibility(View.GONE);
        }

        AndroidAuthSession session = buildSession();
        // mDBApi is an instance field, so a fresh fragment builds a new API object; the session
        // already carries any token that loadAuth found.
        if (mDBApi == null) {
            mDBApi = new DropboxAPI<AndroidAuthSession>(session);

            // Sign-in is started only when there is neither an OAuth 2 token nor an OAuth 1 pair;
            // otherwise the current folder is listed at once.
            if ((mDBApi.getSession().getOAuth2AccessToken() == null ||
                 mDBApi.getSession().getOAuth2AccessToken().isEmpty()) &&
                 mDBApi.getSession().getAccessTokenPair() == null) {
                // Hands control to the Dropbox auth screen; when the user comes back, onResume
                // sees authenticationSuccessful and finishes the flow.
                mDBApi.getSession().startOAuth2Authentication(getActivity());
            } else {
                requestDropboxDir();
            }
        }

        // initialize dialog content
        adapter = new GetFromDropboxPickerAdapter(getActivity(), fileExtensions, true);
        // May finish the host activity when the app key or the manifest's URL scheme is not
        // usable.
        checkAppKeySetup();

        // attach listener to "close" button
        view.findViewById(R.id.close).setOnClickListener(this);
        // attach listeners to container with files and directories
        ListView list = (ListView) view.findViewById(R.id.files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return view;
    }

    /**
     * Only the extension list is saved here; the folder survives through the static currentDir.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save fileExtensions on turn screen.
        outState.putStringArray(FILE_EXTENSION, fileExtensions);
        super.onSaveInstanceState(outState);
    }

    GetDropboxDir dirAsyncTask;
    /**
     * Loads one folder listing off the main thread and replaces the adapter's contents with it.
     */
    private class GetDropboxDir extends AsyncTask<Void, Void, List<DropboxAPI.Entry>> {
        private String path;

        GetDropboxDir(String path){
            this.path = path;
        }

        /**
         * Clears the list and shows the spinner before the request so stale entries are not tapped
         * while loading.
         */
        @Override
        protected void onPreExecute() {
            if(progressBarX != null) {
                progressBarX.setVisibility(View.VISIBLE);
            }
            if(adapter != null) {
                adapter.clear();
            }
            super.onPreExecute();
        }

        @Override
        protected List<DropboxAPI.Entry> doInBackground(Void... voids) {
            // Relaxes StrictMode for the pool thread this task runs on, on API 11 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            DropboxAPI.Entry dirent = null;
            try {
                // The fourth argument asks for the folder's children, which come back in the
                // entry's contents.
                dirent = mDBApi.metadata(path, -1, null, true, null);
            } catch (DropboxException e) {
                e.printStackTrace();
            }
            // A failed request yields an empty list instead of null, so onPostExecute can always
            // call addAll and the user sees an empty folder.
            return dirent != null ? dirent.contents : new ArrayList<Entry>();
        }

        @Override
        protected void onPostExecute(List<DropboxAPI.Entry> items) {
            if(progressBarX != null) {
                progressBarX.setVisibility(View.GONE);
            }
            // The adapter was cleared in onPreExecute, so this replaces the listing rather than
            // appending to it.
            adapter.addAll(items);
        }
    }

    /**
     * Lists whatever currentDir holds, so callers set currentDir first, as showDirectory does.
     */
    private void requestDropboxDir(){
        Log.d(TAG, "Dropbox loading file and directory list");
        // File.toString gives the plain path, e.g. "/maps/roads", which is the form the Dropbox
        // API expects.
        String path = currentDir.toString();
        dirAsyncTask = new GetDropboxDir(path);
        // From API 11 on, execute runs tasks one after another, so the thread pool is used to keep
        // listings from waiting behind other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            dirAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dirAsyncTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        if (dirAsyncTask != null
                && dirAsyncTask.getStatus() == GetDropboxDir.Status.FINISHED) {
            dirAsyncTask.cancel(true);
        }
        super.onDestroyView();

    }

    /**
     * Counts any active network as connected; it does not check that the network actually reaches
     * the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    /**
     * Runs on every resume, including the return from the Dropbox auth screen started in
     * onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        AndroidAuthSession session = mDBApi.getSession();

        // Without a network the picker closes itself after showing the toast.
        if(!isNetworkConnected()) {
            Toast.makeText(getActivity(), getString(R.string.no_connection_internet),
                    Toast.LENGTH_LONG).show();
            dialogDissmiss();
        } else {
            // Complete the Dropbox authentication if it has just succeeded.
            if (mDBApi != null && session.authenticationSuccessful()) {
                // finishAuthentication must run before the token is read, because storeAuth stores
                // whatever token the session holds afterwards.
                try {
                    // Mandatory call to complete the auth
                    session.finishAuthentication();

                    // Store it locally in our app for later use
                    storeAuth(session);
                    // The first listing after a fresh sign-in comes from here, since onCreateView
                    // skipped it while no token existed.
                    requestDropboxDir();
                } catch (IllegalStateException e) {
                    Log.i("DbAuthLog", "Error authenticating", e);
                }
            }
        }
    }

    /**
     * Writes the marker "oauth2:" as the key so that loadAuth can tell an OAuth 2 token from an
     * OAuth 1 pair; the OAuth 2 token wins when both are present.
     */
    private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, "oauth2:");
            edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
            edit.commit();
            return;
        }
        // Store the OAuth 1 access token, if there is one.
        AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
        // Nothing is written when the session has neither kind of token.
        if (oauth1AccessToken != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, oauth1AccessToken.key);
            edit.putString(ACCESS_SECRET_NAME, oauth1AccessToken.secret);
            edit.commit();
            return;
        }
    }
    /**
     * Each call creates a new session from the fixed app key pair and any token loadAuth finds.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    /**
     * Reverses storeAuth: key "oauth2:" with a token restores OAuth 2, any other non-empty key
     * restores an OAuth 1 pair.
     */
    private void loadAuth(AndroidAuthSession session) {
        SharedPreferences prefs = getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        // A missing or empty key or secret leaves the session unauthenticated, which makes
        // onCreateView start sign-in.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0) return;
        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {
            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }

    /**
     * Both failures finish the host activity, not just this dialog, after showing a toast.
     */
    private void checkAppKeySetup() {
        // Check to make sure that we have a valid app key
        if (APP_KEY.startsWith("CHANGE") ||
                APP_SECRET.startsWith("CHANGE")) {
            showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.");
            getActivity().finish();
            return;
        }

        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        // Builds a URI such as "db-<key>://1/tMap"; if no activity on the device resolves it, the
        // auth activity is not declared with that scheme.
        String scheme = "db-" + APP_KEY;
        String uri = scheme + "://1/tMap";
        testIntent.setData(Uri.parse(uri));
        PackageManager pm = getActivity().getPackageManager();
        if (pm.queryIntentActivities(testIntent, 0).size() == 0) {
            showToast("URL scheme in your app's " +
                    "manifest is not set up correctly. You should have a " +
                    "com.dropbox.client2.android.AuthActivity with the " +
                    "scheme: " + scheme);
            getActivity().finish();
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Used by the download path and by onResume to close the picker.
     */
    public void dialogDissmiss(){
        dismiss();
    }


    /**
     * Handles both the close button and the parent-folder row.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            dismiss();
        } else if (view.getId() == R.id.parent_folder_container) {
            // parent view is listed, jump onto it
            if(isNetworkConnected() == true){
                // At "/" there is no parent, so the tap does nothing.
                if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
                    try {
                        // For "/maps/roads" the parent is "/maps"; from "/maps" it is "/", which
                        // hides the parent row again.
                        showDirectory(currentDir.getParentFile());
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                Toast.makeText(getActivity(), getString(R.string.no_connection_internet),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Folders open in the picker; files with a known extension are resolved to Dropbox entries and
     * handed to the download task.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Entry selectedItem = adapter.getItem(position);

        if (isNetworkConnected()){

            // Folders are opened whether or not their names match the extension filter.
            if (selectedItem.isDir) {
                try {
                    // Joins the name onto the current path, e.g. "/" and "maps" give "/maps".
                    showDirectory(new File(currentDir, selectedItem.fileName()));
                } catch (DropboxException e) {
                    e.printStackTrace();
                }
            } else {
                ArrayList<Entry> filesToDownload = new ArrayList<Entry>();
                File file = new File(currentDir, selectedItem.fileName());

                String extension = null;
                // lastIndexOf takes only the last suffix, so "data.tar.zip" yields "zip"; a name
                // with no dot leaves extension null, no type matches and the tap does nothing.
                int extensionPos = file.getName().lastIndexOf(".");
                // if file has extension set it
                if (extensionPos > -1) {
                    extension = file.getName().substring(extensionPos+1);
                }
                FileType fileType = null;
                // The metadata calls below are synchronous and run on the main thread, so the
                // policy is relaxed to keep StrictMode from rejecting the network access.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // Extensions match case-insensitively, so "ROADS.SHP" counts as a shapefile.
                if (extension != null && extension.equalsIgnoreCase("shp")) {
                    fileType = FileType.SHP;
                    // The base name is used to look up all the shapefile's siblings in the same
                    // folder, e.g. "roads" gives roads.dbf, roads.shp, roads.shx and roads.prj.
                    String fileName = FilenameUtils.removeExtension(
                        new File(currentDir, selectedItem.fileName()).getName());
                    try {
                        // The order .dbf, .shp, .shx, .prj matters twice: the first exception
                        // skips all later lookups, and getFilePath derives the result path from
                        // the first entry.
                        filesToDownload.add(mDBApi.metadata(
                            currentDir + "/" + fileName + ".dbf", 1, null, false, null));
                        filesToDownload.add(mDBApi.metadata(
                            currentDir + "/" + fileName + ".shp", 1, null, false, null));
                        filesToDownload.add(mDBApi.metadata(
                            currentDir + "/" + fileName + ".shx", 1, null, false, null));
                        filesToDownload.add(mDBApi.metadata(
                            currentDir + "/" + fileName + ".prj", 1, null, false, null));
                    } catch (DropboxServerException e) {
                        e.printStackTrace();
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                } else if (extension != null && extension.equalsIgnoreCase("zip")) {
                    fileType = FileType.ZIP;
                    try {
                        filesToDownload.add(mDBApi.metadata(
                            new File(currentDir, selectedItem.fileName()).getAbsolutePath(), 1, null, false, null));
                    } catch (DropboxServerException e) {
                        e.printStackTrace();
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                } else if (extension != null && extension.equalsIgnoreCase("tmap")) {
                    fileType = FileType.TMAP;
                    try {
                        filesToDownload.add(mDBApi.metadata(
                            currentDir + "/" + selectedItem.fileName(), 1, null, false, null));
                    } catch (DropboxServerException e) {
                        e.printStackTrace();
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                } else if (extension != null && extension.equalsIgnoreCase("dxf")) {
                    fileType = FileType.DXF;
                    try {
                        filesToDownload.add(mDBApi.metadata(
                                new File(currentDir, selectedItem.fileName()).getAbsolutePath(), 1, null, false, null));
                    } catch (DropboxServerException e) {
                        e.printStackTrace();
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                } else if (extension != null && (extension.equalsIgnoreCase("tif")
                                              || extension.equalsIgnoreCase("tiff"))) {
                    fileType = FileType.TIF;
                    try {
                        filesToDownload.add(mDBApi.metadata(
                                new File(currentDir, selectedItem.fileName()).getAbsolutePath(), 1, null, false, null));
                    } catch (DropboxServerException e) {
                        e.printStackTrace();
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                }

                // Because a failed lookup stops the sequence, a list shorter than three means
                // .dbf, .shp or .shx was not found, e.g. a missing .shx leaves two entries; a
                // missing .prj alone leaves three and the download still goes ahead.
                if (fileType == FileType.SHP && filesToDownload.size() < 3) {
                    // not exists dbf, shp, shx files
                    Toast.makeText(getActivity(),
                        getString(R.string.dropbox_file_missing), Toast.LENGTH_LONG).show();
                } else if (filesToDownload.size() > 0) {
                    // The constructor shows the downloading dialog, so the task is built before
                    // this picker is dismissed and run afterwards; for other file types an empty
                    // list, from a failed lookup, starts nothing.
                    asyncTask = new GetFromDropboxDownloadFile(getActivity(), mDBApi, filesToDownload, fileType);
                    dialogDissmiss();
                    asyncTask.execute();
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_connection_internet),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The DropboxException in the signature is never thrown here, because the listing request runs
     * in GetDropboxDir.
     */
    private void showDirectory(File directory) throws DropboxException {
        // setting up current directory variable
        if(ROOT_DIR.equals(directory.getPath())){
            parentContainer.setVisibility(View.GONE);
        } else {
            parentContainer.setVisibility(View.VISIBLE);
            parentFolder.setText(directory.toString());
        }
        // currentDir must be set before requestDropboxDir, which reads it.
        currentDir = directory;

        // populates list with file names with listener fired in case of directory
        adapter.clear();
        requestDropboxDir();
    }

    /**
     * Delegates to the app-wide AppProperties singleton.
     */
    public String getProjectsPath() {
        return AppProperties.getInstance().getProjectsPath();
    }

    /**
     * Shows download progress in kB and a percentage; its view fields are static so the static
     * setProgress can reach the instance on screen.
     */
    public static class GetFromDropboxDownloadingDialog extends DialogFragment{
        View view;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each creation overwrites the static views, so the static setters act on the most
            // recently created dialog.
            view = inflater.inflate(R.layout.dialog_dropbox_download, container, false);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
            precent = (TextView) view.findViewById(R.id.precent);
            value = (TextView) view.findViewById(R.id.value);
            // This default close handler goes through the static task reference;
            // GetFromDropboxDownloadFile replaces it with its own handler through
            // setButtonOnClickListener.
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GetFromDropboxDownloadFile task = ( GetFromDropboxDownloadFile ) GetFromDropboxDialog.getAsyncTask();
                    task.downloadCancel();
                }
            });

            // After recreation the saved format must be restored before setProgress, which formats
            // text with it.
            if (savedInstanceState != null) {
                // dialog is re-created, restore settings
                setMessage(savedInstanceState.getString(DIALOG_TITLE));
                setProgressNumberFormat(savedInstanceState.getString(DIALOG_PROGRESS_FORMAT));
                setMax(savedInstanceState.getInt(DIALOG_PROGRESS_MAX));
                setProgress(savedInstanceState.getInt(DIALOG_PROGRESS));
            }
            return view;
        }

        private static final String DIALOG_TITLE          = "get_from_dropbox_dialog_title";
        private static final String DIALOG_PROGRESS       = "get_from_dropbox_progress";
        private static final String DIALOG_PROGRESS_FORMAT= "get_from_dropbox_progressNumberFormat";
        private static final String DIALOG_PROGRESS_MAX   = "get_from_dropbox_max";

        /**
         * Title, format and max are static, so they are shared by all instances and hold the last
         * values set.
         */
        static String title = null;
        private static String progressNumberFormat;
        private static int max;
        private static ProgressBar progress;
        private static TextView precent;
        private static TextView value;

        /**
         * The current bar value is read from the view, so the saved progress is what is on screen.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString(DIALOG_TITLE, title);
            outState.putInt(DIALOG_PROGRESS, getProgress().getProgress());
            outState.putString(DIALOG_PROGRESS_FORMAT, progressNumberFormat);
            outState.putInt(DIALOG_PROGRESS_MAX, max);
            super.onSaveInstanceState(outState);
        }

        private static ProgressBar getProgress(){
            return progress;
        }

        /**
         * Updates the bar, the percentage and the "done/total kB" text together from one value in
         * kB.
         */
        public static void setProgress(int progress){
            getProgress().setProgress(progress);
            setPrecent(progress);
            // With the format "%1d/%2d kB", a progress of 300 and a max of 2441 give "300/2441
            // kB".
            setValue(String.format(progressNumberFormat, progress, max));
        }
        private static void setValue(String val){
            value.setText(String.valueOf(val));
        }

        private static void setPrecent(int progress){
            // Progress 512 of max 2048 gives 25 plus the percent sign; the fraction is truncated,
            // not rounded. With max 0 the double division yields infinity or NaN, which the int
            // cast turns into Integer.MAX_VALUE or 0.
            precent.setText(String.valueOf((int)(( (double) progress / (double) max * 100.0)))+precentSign);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Stores the title statically so onSaveInstanceState can save it, then shows it on the
         * dialog.
         */
        public void setMessage(String title) {
            this.title = title;
            this.getDialog().setTitle(title);
        }

        /**
         * max is in kB, matching the values setProgress receives.
         */
        public void setMax(int max) {
            this.max = max;
            getProgress().setMax(max);
        }

        public void setProgressNumberFormat(String progressNumberFormat) {
            this.progressNumberFormat = progressNumberFormat;
        }

        /**
         * Replaces the close handler set in onCreateView, so the view must already exist.
         */
        public void setButtonOnClickListener(View.OnClickListener onClickListener) {
            view.findViewById(R.id.close).setOnClickListener(onClickListener);
        }

    }
    /**
     * Downloads the chosen entries one after another into the public Downloads directory,
     * reporting combined progress, then hands the local path to the activity.
     */
    public class GetFromDropboxDownloadFile extends AsyncTask<Void, Long, Boolean> {
        public GetFromDropboxDownloadingDialog downloadingDialog;
        private DropboxAPI<?> mApi;
        /**
         * Holds metadata entries whose bytes and path drive the size, the progress total and the
         * result path.
         */
        private final ArrayList<Entry> mfilesToDownload;
        private FileType mFileType;
        private FileOutputStream outputStream;
        private AsyncDropboxDownloadFileResult resultListener;
        private String mErrorMsg = "";
        private Activity mActivity;
        /**
         * Set from the UI thread by either close handler and read by the worker before and after
         * the downloads.
         */
        private boolean mCanceled;

        /**
         * Shows the downloading dialog and sets it up before the task runs, so the picker can
         * dismiss itself right after construction.
         */
        public GetFromDropboxDownloadFile(Activity activity, DropboxAPI<?> api, ArrayList<Entry> filesToDownload, FileType fileType) {
            mActivity = activity;
            mApi = api;
            mfilesToDownload = filesToDownload;
            mFileType = fileType;

            // Results can only be returned to an activity that implements
            // AsyncDropboxDownloadFileResult.
            if (activity instanceof AsyncDropboxDownloadFileResult) {
                resultListener = (AsyncDropboxDownloadFileResult)activity;
            } else {
                throw new IllegalArgumentException();
            }

            Bundle args = new Bundle(1);
            downloadingDialog = new GetFromDropboxDownloadingDialog();
            downloadingDialog.setArguments(args);
            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Adds the dialog under its class-name tag, the tag onPostExecute later uses to find
            // and remove it.
            if (fm.getFragment(args, GetFromDropboxDownloadingDialog.class.getSimpleName()) == null) {
                ft.add(downloadingDialog, GetFromDropboxDownloadingDialog.class.getSimpleName());
                ft.commitAllowingStateLoss();
            }
            // Runs the add now so the dialog's views exist before setMessage, setMax and
            // setProgress below touch them.
            mActivity.getFragmentManager().executePendingTransactions();
            downloadingDialog.setMessage(mActivity.getString(R.string.dropbox_download_dialog_title));
            long fileSize = 0;
            for (Entry e : mfilesToDownload) {
                fileSize += e.bytes;
            }
            // The total size is shown in kB; e.g. 2,500,000 bytes across all entries gives a max
            // of 2441.
            downloadingDialog.setMax((int)fileSize / 1024);
            // Placeholders are the kB done so far and the total kB, filled in by setProgress.
            downloadingDialog.setProgressNumberFormat("%1d/%2d kB");
            // Shows "0/<total> kB" and "0" plus the percent sign before any data arrives.
            GetFromDropboxDownloadingDialog.setProgress(0);
            downloadingDialog.setCancelable(false);
            // With setCancelable(false) the dialog cannot be dismissed by back or outside taps, so
            // this button is the only way to stop a download.
            downloadingDialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCanceled = true;
                    mErrorMsg = "Canceled";

                    // closing the stream interrupts the running download
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {}
                    }
                }
            });
        }

        public FileType getFileType() {
            return mFileType;
        }

        /**
         * Rebinds the task to a new activity; it must also implement
         * AsyncDropboxDownloadFileResult or this throws.
         */
        public void setActivity(Activity activity) {
            mActivity = activity;
            if (activity instanceof AsyncDropboxDownloadFileResult) {
                resultListener = (AsyncDropboxDownloadFileResult)activity;
            } else {
                throw new IllegalArgumentException();
            }

        }


        /**
         * Same steps as the close handler set in the constructor, for callers that hold the task
         * through getAsyncTask.
         */
        public void downloadCancel(){
            mCanceled = true;
            mErrorMsg = "Canceled";
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {}
            }
        }

        /**
         * Returns false on cancel or on any error, leaving a message in mErrorMsg; each file is
         * written under its own name, so files with the same name already in Downloads are
         * overwritten.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A cancel that arrives before the worker starts skips every download.
                if (mCanceled) {
                    return false;
                }

                int total = 0;
                for (Entry e : mfilesToDownload) {
                    // Only the entry's file name is kept, so the Dropbox folder structure is not
                    // recreated locally.
                    File downloadPath = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), e.fileName());

                    // progress is reported as the bytes of all files downloaded so far
                    final int tmpTotal = total;


                    // bytes counts only the current file, so the bytes of earlier files are added;
                    // e.g. after a 300,000-byte file, 100,000 bytes of the next file report
                    // 400,000.
                    ProgressListener listener = new ProgressListener() {
                        @Override
                        public void onProgress(long bytes, long totalBytes) {
                                    publishProgress(tmpTotal + bytes);
                        }
                    };

                    try {
                        // The stream is kept in a field so a close handler on the UI thread can
                        // close it mid-transfer.
                        outputStream = new FileOutputStream(downloadPath);
                        // Blocks until the file is fully written or the transfer fails.
                        mApi.getFile(e.path, null, outputStream, listener);
                    } catch (FileNotFoundException ex) {
                        mErrorMsg = "Couldn't create a local file";
                        return false;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Advances the running offset only after a file completes, so the next file's
                    // progress starts from it.
                    total += e.bytes;
                }
            } catch (DropboxUnlinkedException e) {
                return false;
            } catch (DropboxPartialFileException e) {
                // Closing the output stream from a cancel handler surfaces as a partial-file
                // error, so it is reported as a cancel.
                mErrorMsg = "Download canceled";
                return false;
            } catch (DropboxServerException e) {
                // None of these branches does anything; every server error ends with the message
                // chosen below.
                if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                }
                // Prefers the server's user-facing message and falls back to its technical error
                // text.
                mErrorMsg = e.body.userError;
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
                return false;
            } catch (DropboxIOException e) {
                mErrorMsg = "Network error.  Try again.";
                return false;
            } catch (DropboxParseException e) {
                mErrorMsg = "Dropbox error.  Try again.";
                return false;
            } catch (DropboxException e) {
                mErrorMsg = "Unknown error.  Try again.";
                return false;
            }

            // A cancel that landed just as the last file finished still counts as failure.
            if (mCanceled) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // Converts bytes to kB to match the max set in the constructor, e.g. 400,000 bytes
            // show as 390.
            downloadingDialog.setProgress((int) (progress[0] / 1024));
        }

        /**
         * Runs on the main thread and removes the downloading dialog by its tag in every case.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The lookup tolerates the dialog being gone already, for example after the activity
            // was recreated.
            Fragment x = fm.findFragmentByTag(GetFromDropboxDownloadingDialog.class.getSimpleName());
            if (x != null) {
                ft.remove(x);
                ft.commitAllowingStateLoss();
            }

            // On success the result path goes to the activity's processFinish; a non-empty message
            // is still shown first.
            if (result) {
                if (!mErrorMsg.isEmpty()) {
                    Toast.makeText(mActivity, mErrorMsg, Toast.LENGTH_LONG).show();
                }
                resultListener.processFinish(getFilePath());
            } else {
                if (!mErrorMsg.isEmpty()) {
                    Toast.makeText(mActivity, mErrorMsg, Toast.LENGTH_LONG).show();
                }
                // On failure the static reference is cleared so getAsyncTask no longer returns
                // this task.
                setAsyncTaskNull();
            }
        }

        /**
         * Same lookup as the dialog's getProjectsPath; the download itself writes to Downloads,
         * not here.
         */
        public String getProjectsPath() {
            return AppProperties.getInstance().getProjectsPath();
        }

        /**
         * The first entry sets the name of the returned path: for a shapefile that entry is the
         * .dbf, so "/maps/roads.dbf" gives "<Downloads>/roads.shp".
         */
        public String getFilePath() {
            String res;
            if (getFileType() == FileType.SHP) {
                res = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), FilenameUtils.removeExtension(
                       new File(mfilesToDownload.get(0).path).getName()) + ".shp").toString();
            } else {
                // For a single-file type the first and only entry's name is used, e.g.
                // "/maps/city.tif" gives "<Downloads>/city.tif".
                res = new File(Environment.getExternalStoragePublicDirectory(
                 Environment.DIRECTORY_DOWNLOADS), new File(mfilesToDownload.get(0).path).getName()).toString();
            }
            return res;

        }
    }

}
