/*
 * Abstract dialog base for choosing an EPSG code from a list that subclasses fill. The host
 * activity must implement OnEPSGPickedHandler: onAttach casts it into mOnEpgsPickedListener and
 * onDetach clears it. onCreateView inflates the layout, keeps the filter input, list and loading
 * view, routes list clicks to this fragment and styles the title. Because onItemClick is not
 * implemented here, each concrete subclass must supply it. When results are ready, a subclass
 * calls onFoundEPSGs to swap the loading view for the list.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.R;

public abstract class BaseEPSGPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    protected EditText epsgFilterInput;
    
    /**
     * Row layout resource id made available to subclasses; this class does not inflate it itself.
     */
    protected static final int LIST_VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;
    
    protected ListView listView;

    /**
     * Immutable pair of a definition and a flag marking it as the most recently picked entry.
     */
    public static class EPSGWithLastPicked {
        private EPSGDefinition epsg;
        private boolean isLastPicked;
        
        public EPSGWithLastPicked(EPSGDefinition epsg, boolean isLastPicked) {
            this.epsg = epsg;
            this.isLastPicked = isLastPicked;
        }
        
        public EPSGDefinition getEpsg() {
            return epsg;
        }
        
        public boolean isLastPicked() {
            return isLastPicked;
        }
    }
    
    protected OnEPSGPickedHandler mOnEpgsPickedListener;
    
    private View loadingView;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnEpgsPickedListener = (OnEPSGPickedHandler) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() 
                    + " must implement" + OnEPSGPickedHandler.class.getSimpleName());
        }
    }
    
    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the activity once detached; code using the
        // listener must expect null after this.
        mOnEpgsPickedListener = null;
        super.onDetach();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_epsg_picker, container, false);
        listView = (ListView) view.findViewById(R.id.epsg_list);
        epsgFilterInput = (EditText) view.findViewById(R.id.epsg_input);
        loadingView = view.findViewById(R.id.epsg_loading_progress);
        
        listView.setOnItemClickListener(this);
        
        getDialog().setTitle(R.string.dialog_pick_epsg);
        
        // The stock title view may be absent or of another type depending on the dialog's look, so
        // it is styled only when it is a TextView.
        View titleView = getDialog().findViewById(android.R.id.title);
        if (titleView != null && titleView instanceof TextView) {
            TextView title = (TextView) titleView;
            title.setSingleLine(true);
            title.setFocusable(true);
            title.setFocusableInTouchMode(true);
            title.setMarqueeRepeatLimit(-1); // marquee_forever
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Selecting the view starts the marquee, which scrolls only because the single-line
            // setting above is applied.
            title.setSelected(true);
        }
        
        // Resizes the dialog when the soft keyboard opens so the filter input and list stay
        // visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        return view;
    }
    
    /**
     * Relies on views set in onCreateView, so it must run after that; the checks skip calls that
     * would not change visibility.
     */
    protected void onFoundEPSGs() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        if (listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    public interface OnEPSGPickedHandler {
        public void onEPSGPicked(int epsgCode);
    }
}
