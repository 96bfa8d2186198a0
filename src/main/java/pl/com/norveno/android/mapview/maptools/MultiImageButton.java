/*
 * An image button that shows one picked image from a pair of equal-length resource arrays and, on
 * long click (or on plain click when configured), opens a dialog fragment offering the other
 * images. initButton reads both arrays and the display options from XML attributes, then picks
 * index 0. The dialog's buttons carry their index as a tag, and picking one calls setPickedId,
 * which updates the image, the view tag and the registered switch listener. The picked resource
 * and the selected flag can be saved as a Parcelable state and restored through
 * switchPickedButton, which maps the resource back to its index.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;

/**
 * View for buttons supporting multiple images switching. Current button
 * displays one image and allows to switch to another image resource when pressed "long"
 * (or on single click, if configured so).
 */
public class MultiImageButton extends ImageButton implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Snapshot of the button that can be parcelled: the picked resource id from the extended array
     * and the selected flag.
     */
    public static class MultiImageButtonState implements Parcelable {
        public final int pickedButtonRes; // R.drawable.resId
        public final boolean isSelected;

        public MultiImageButtonState(int pickedButtonRes, boolean isSelected) {
            super();
            this.pickedButtonRes = pickedButtonRes;
            this.isSelected = isSelected;
        }

        /**
         * Reads fields in the same order writeToParcel writes them; the boolean travels as an int,
         * 1 for true and anything else for false.
         */
        public MultiImageButtonState(Parcel in) {
            this.pickedButtonRes = in.readInt();
            this.isSelected = (in.readInt() == 1) ? true : false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(pickedButtonRes);
            dest.writeInt(isSelected ? 1 : 0);
        }

        /**
         * Required by Parcelable so the framework can rebuild states and state arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<MultiImageButtonState> CREATOR = new Parcelable.Creator<MultiImageButtonState>() {
            public MultiImageButtonState createFromParcel(Parcel in) {
                return new MultiImageButtonState(in);
            }

            public MultiImageButtonState[] newArray(int size) {
                return new MultiImageButtonState[size];
            }
        };
    }

    /**
     * Called from setPickedId with the extended resource id each time an image is picked,
     * including restores through setButtonState.
     */
    public interface MultiImageButtonSwitchListener {
        void onSwitchMultiImageButton(Integer resId);
    }

    private int backgroundResource;
    /**
     * Index i of this array pairs with index i of extImageButtonResources; these images are the
     * ones shown inside the switch dialog.
     */
    private int[] imageButtonResources; // ordinary buttons
    /**
     * Images shown on this button itself; pickedResId holds one of these values and it is what
     * getButtonState saves.
     */
    private int[] extImageButtonResources; // extended buttons
    /**
     * Holds ids from the ordinary array; showSwitchDialog greys out any dialog button whose image
     * is in this set.
     */
    private Set<Integer> disabledRes; // disabled buttons
    private boolean isSmall; // whether spawned buttons should be small or big
    private boolean horizontal; // whether spawned buttons should be displayed in horizontal row
    private boolean blockIfSelected; // whether switching is blocked while the button is selected
    private boolean singleClickActivatesOption; // whether single click should open up options dialog
    /**
     * Receives clicks forwarded by onClick, which only happens while singleClickActivatesOption is
     * false.
     */
    private OnClickListener onClickListenerListener;

    /**
     * Extended resource id of the current image, also stored as the view tag.
     */
    private int pickedResId;
    private MultiImageButtonSwitchListener listener;

    public void registerMultiImageButtonSwitchListener(MultiImageButtonSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Expects an id from the ordinary array, since that is what showSwitchDialog compares against;
     * takes effect the next time the dialog is built.
     */
    public void enableImageButton(Integer imageButtonRes, boolean enabled) {
        if (enabled) {
            this.disabledRes.remove(imageButtonRes);
        } else {
            this.disabledRes.add(imageButtonRes);
        }
    }
    
    /**
     * In single-click mode a click always opens the dialog, so a registered listener could never
     * be reached and registration fails instead.
     */
    public void registerMultiImageClickListener(OnClickListener l) {
        if (singleClickActivatesOption) {
            throw new IllegalStateException("You can not register onClickListener while button " +
                    "switch is set to single click");
        }
        onClickListenerListener = l;
    }

    public MultiImageButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor; initButton needs the attributes, so the layout must
     * supply image_res and image_res_exp.
     */
    public MultiImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton(context, attrs, 0);
    }

    public MultiImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton(context, attrs, defStyle);
    }

    /**
     * Pairs with setButtonState, for example when the host saves and restores its instance state.
     */
    public MultiImageButtonState getButtonState() {
        return new MultiImageButtonState(pickedResId, this.isSelected());
    }

    /**
     * Throws IllegalArgumentException if the saved resource is not in the current extended array.
     * The switch listener fires before the selected flag is applied.
     */
    public void setButtonState(MultiImageButtonState state) {
        switchPickedButton(state.pickedButtonRes);
        this.setSelected(state.isSelected);
    }

    /**
     * Both array attributes are mandatory and must have equal lengths, otherwise construction
     * throws. Defaults: small buttons, horizontal row, switching blocked while selected, long
     * click opens the dialog.
     */
    private void initButton(Context context, AttributeSet attrs, int defStyle) {
        disabledRes = new HashSet<Integer>();
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MultiImageButton, defStyle, 0);
        try {
            int id = attrsArray.getResourceId(R.styleable.MultiImageButton_image_res, 0);
            if (id == 0) {
                throw new IllegalArgumentException("No image resources provided");
            }
            // The attribute points at an array resource whose items are drawables.
            TypedArray imgs = getResources().obtainTypedArray(id);
            try {
                imageButtonResources = readImageResources(imgs);
            } finally {
                imgs.recycle();
            }

            id = attrsArray.getResourceId(R.styleable.MultiImageButton_image_res_exp, 0);
            if (id == 0) {
                throw new IllegalArgumentException("No extended images resources provided");
            }
            imgs = getResources().obtainTypedArray(id);
            try {
                extImageButtonResources = readImageResources(imgs);
            } finally {
                imgs.recycle();
            }

            // Indexes are shared between the two arrays, so a mismatch would make the dialog show
            // the wrong image or run past an array's end.
            if (imageButtonResources.length != extImageButtonResources.length) {
                throw new IllegalStateException(
                        "Number of buttons resources differs from the number of extended buttons");
            }

            // Read as an int rather than a resource id, with the selector drawable as the default.
            backgroundResource = attrsArray.getInt(R.styleable.MultiImageButton_background_res,
                    R.drawable.tool_button_background_selector);

            isSmall = attrsArray.getBoolean(R.styleable.MultiImageButton_is_small, true);

            horizontal = attrsArray.getBoolean(R.styleable.MultiImageButton_horizontal, true);

            blockIfSelected = attrsArray.getBoolean(R.styleable.MultiImageButton_block_if_selected, true);

            singleClickActivatesOption = attrsArray.getBoolean(R.styleable.MultiImageButton_single_click_activates, false);

        } finally {
            attrsArray.recycle();
        }
        setScaleType(ImageView.ScaleType.FIT_CENTER);// important to present the same images on different devices
        setBackgroundResource(backgroundResource);
        Resources res = getResources();
        // Same size and margin as the dialog buttons built in showSwitchDialog, so both look
        // alike.
        final int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);
        final int marginPix = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
        layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);
        setLayoutParams(layoutParams);
        setOnLongClickListener(this);
        setOnClickListener(this);
        // Starts with the first extended image; a switch listener registered later is not told
        // about this initial pick.
        setPickedId(0);
    }

    /**
     * Entries that are not resource references become -1.
     */
    private int[] readImageResources(TypedArray typedArray) {
        int[] resArray = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            resArray[i] = typedArray.getResourceId(i, -1);
        }
        return resArray;
    }
    
    /**
     * Calling this from outside replaces the button itself as click listener and bypasses onClick;
     * registerMultiImageClickListener is the route for extra click handling.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * Returns true in every branch, so the long press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        // With blocking on, a selected button only shows a short toast instead of the dialog.
        if (blockIfSelected) {
            if (isSelected()) {
                Toast.makeText(getContext(), R.string.layerMeasurementTool_cant_change_mode,
                        Toast.LENGTH_SHORT).show();
            } else {
                showSwitchDialog();
            }
        } else {
            showSwitchDialog();
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (singleClickActivatesOption) {
            showSwitchDialog();
        } else {
            if (onClickListenerListener != null) {
                onClickListenerListener.onClick(v);
            }
        }
    }

    /**
     * Linear search for the extended resource id: for arrays {a, b, c} and extResId b the index is
     * 1. Unknown ids throw IllegalArgumentException.
     */
    public void switchPickedButton(int extResId) {
        boolean found = false;
        int resId = -1;
        for (int i = 0; i < extImageButtonResources.length; i++) {
            if (extResId == extImageButtonResources[i]) {
                found = true;
                resId = i;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Wrong button id");
        }
        setPickedId(resId);
    }

    /**
     * pickedId is an index into both arrays; an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setPickedId(int pickedId) {
        pickedResId = extImageButtonResources[pickedId];
        setImageResource(pickedResId);
        setTag((Integer) pickedResId);
        if (listener != null) {
            listener.onSwitchMultiImageButton(pickedResId);
        }
    }

    /**
     * Builds a row or column of image buttons, one per array index except the current pick, so
     * with three entries the dialog holds two. Each shows the ordinary image for its index;
     * clicking it dismisses the dialog and picks that index. The view's context must be an
     * Activity, since the fragment is added through its FragmentManager.
     */
    private void showSwitchDialog() {

        final LinearLayout layout = new LinearLayout(getContext());
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        
        Resources res = getResources();
        final int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
        
        final MultibuttonDialogFragment dialogFragment = new MultibuttonDialogFragment();
        
        for (int i = 0; i < extImageButtonResources.length; i++) {
            // don't add already activated button
            if (extImageButtonResources[i] == pickedResId) {
                continue;
            }
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageButton.setBackgroundResource(backgroundResource);
            imageButton.setImageResource(imageButtonResources[i]);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);
            final int marginPix = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
            layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);

            imageButton.setLayoutParams(layoutParams);
            // The index, not the resource id, is stored so the click handler can pass it straight
            // to setPickedId.
            imageButton.setTag(Integer.valueOf(i));

            // greyout disabled button
            imageButton.setEnabled(!disabledRes.contains(imageButtonResources[i]));

            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFragment.dismissAllowingStateLoss();
                    layout.removeAllViews();
                    setPickedId((Integer) v.getTag());
                }
            });

            layout.addView(imageButton);
        }
        
        // Passes the full array length, which still counts the picked entry skipped above.
        dialogFragment.setDialogParameters(layout, extImageButtonResources.length, this, horizontal, isSmall );
        
        Activity activity = (Activity) getContext();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialogFragment, MultibuttonDialogFragment.TAG);
        // Committing with state loss allowed avoids the exception a plain commit raises once the
        // activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

}
