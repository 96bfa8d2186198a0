/*
 * Lets the user browse the file system one directory at a time and hands the chosen File to a
 * NewOnFilePickedListener. Browsing starts in the last directory stored in private shared
 * preferences, or in external storage if none is stored or it no longer exists, and every
 * directory shown is stored again. Clicking a directory opens it, clicking a file returns it, and
 * the parent row goes up until the root. In save-to-folder and get-from-folder modes an extra
 * button returns the directory being shown. The listener is resolved in onAttach, so it must be
 * available before any pick.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

public class NewFilePickerDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = NewFilePickerDialog.class.getSimpleName();

    /**
     * Computed once, when the class loads.
     */
    private static final String START_PATH = Environment.getExternalStorageDirectory().getPath();

    private static final String ROOT_DIR = "/";

    /**
     * Name of the shared preferences file that holds the last visited directory.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.libs.commons.filepicker";

    private static final String LAST_DIR_KEY = "lastDirectory";

    public static final String FILTER_EXTENSION = "filterExtensions";

    public static final String FILE_PICKER_DIALOG_FRAGMENT = "filePickerDialogFragment";

    public static final String PICKER_TYPE = "pickerType";

    /**
     * Picker modes are matched by exact value in onCreateView and onClick; PICKER_TYPE_FILE is the
     * default when none is given.
     */
    public static final int PICKER_TYPE_FILE = 1;

    public static final int PICKER_TYPE_PROJECT = 2;

    public static final int PICKER_TYPE_SAVE_TO_FOLDER = 4;

    public static final int PICKER_TYPE_GET_FROM_FOLDER = 8;

    private String[] filterExtensions;

    private File currentDir;

    private NewFilePickerAdapter adapter;

    private NewOnFilePickedListener listener;

    private TextView parentFolder;

    private View parentContainer;

    private int pickerType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A fragment registered under FILE_PICKER_DIALOG_FRAGMENT takes precedence; the activity
        // is the fallback, and if it does not implement the interface, attaching fails with
        // IllegalStateException.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FILE_PICKER_DIALOG_FRAGMENT);

        if (fragment instanceof NewOnFilePickedListener) {
            listener = (NewOnFilePickedListener) fragment;
        } else {
            try {
                listener = (NewOnFilePickedListener) activity;
            } catch (ClassCastException e) {
                throw new IllegalStateException(TAG + " must be attached to " + NewOnFilePickedListener.class.getSimpleName()
                    + " or have another fragment attached implementing this interface");
            }
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Updates the parent row, stores the path, and refills the adapter with the directory's
     * entries.
     */
    private void showDirectory(File dir) {
        // At the root there is no parent, so the row that goes up is hidden.
        if (ROOT_DIR.equals(dir.getAbsolutePath())) {
            parentContainer.setVisibility(View.GONE);
        } else {
            parentContainer.setVisibility(View.VISIBLE);
            parentFolder.setText(dir.getName());

        }
        saveCurrentLocation(dir.getAbsolutePath());
        currentDir = dir;
        adapter.clear();
        // listFiles returns null for a directory that cannot be read. The list then stays empty,
        // except at the root, where browsing jumps to START_PATH instead.
        if ((dir.listFiles() != null)) {
            adapter.addAll(dir.listFiles());
        } else if (ROOT_DIR.equals(dir.getAbsolutePath())) {
            showDirectory(new File(START_PATH));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.choose_file_label);

        View view = inflater.inflate(R.layout.dialog_new_file_picker, container, false);
        ((View) view.findViewById(R.id.close)).setOnClickListener(this);
        parentFolder = (TextView) view.findViewById(R.id.parent_folder);
        parentContainer = (View) view.findViewById(R.id.parent_folder_container);
        parentContainer.setOnClickListener(this);

        // Saved state takes precedence over arguments, so the mode and the filter survive
        // recreation.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            filterExtensions = b.getStringArray(FILTER_EXTENSION);
            pickerType = b.getInt(PICKER_TYPE, PICKER_TYPE_FILE);
        } else {
            pickerType = PICKER_TYPE_FILE;
        }

        // The third argument is false only in save-to-folder mode.
        adapter = new NewFilePickerAdapter(getActivity(), filterExtensions, pickerType != PICKER_TYPE_SAVE_TO_FOLDER);

        ListView filesList = (ListView) view.findViewById(R.id.files);
        filesList.setAdapter(adapter);
        filesList.setOnItemClickListener(this);

        if (pickerType == PICKER_TYPE_PROJECT) {
            getDialog().setTitle(R.string.choose_project_label);
        } else if (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
            getDialog().setTitle(R.string.choose_folder_label);
            Button pickFolderBtn = (Button) view.findViewById(R.id.other);
            pickFolderBtn.setVisibility(View.VISIBLE);
            pickFolderBtn.setText(R.string.pick_this_folder);
            pickFolderBtn.setOnClickListener(this);
        } else if (pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
            getDialog().setTitle(R.string.choose_file_label);
            Button pickFolderBtn = (Button) view.findViewById(R.id.other);
            pickFolderBtn.setVisibility(View.VISIBLE);
            pickFolderBtn.setText(R.string.choose_folder_label);
            pickFolderBtn.setOnClickListener(this);
        }

        // Runs after the adapter exists, since showDirectory fills it.
        prepareInitialView();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (filterExtensions != null) {
            outState.putStringArray(FILTER_EXTENSION, filterExtensions);
        }
        // pickerType is always saved; filterExtensions only when set, so otherwise it restores as
        // null.
        outState.putInt(PICKER_TYPE, pickerType);
        super.onSaveInstanceState(outState);
    }

    private void saveCurrentLocation(String dir) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LAST_DIR_KEY, dir).apply();
    }

    private void prepareInitialView() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // Falls back to START_PATH when no directory is stored or the stored one has been removed.
        String lastDir = sharedPreferences.getString(LAST_DIR_KEY, null);
        File initDir;
        if (lastDir == null) {
            initDir = new File(START_PATH);
        } else {
            File f = new File(lastDir);
            if (!f.exists()) {
                initDir = new File(START_PATH);
            } else {
                initDir = f;
            }
        }
        showDirectory(initDir);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = adapter.getItem(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            // A file ends the pick; directories only navigate.
            listener.onFilePicked(file);
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.parent_folder_container) {
            // At the root the parent row is hidden, and this check also ignores a click there.
            if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
                showDirectory(currentDir.getParentFile());
            }
        } else if (v.getId() == R.id.close) {
            dismiss();
        } else if ((v.getId() == R.id.other) && (pickerType == PICKER_TYPE_SAVE_TO_FOLDER)) {
            listener.onFilePicked(currentDir);
            dismiss();
        } else if ((v.getId() == R.id.other) && (pickerType == PICKER_TYPE_GET_FROM_FOLDER)) {
            listener.onFilePicked(currentDir);
            dismiss();
        }
    }

    public interface NewOnFilePickedListener {
        public void onFilePicked(File file);
    }

}
