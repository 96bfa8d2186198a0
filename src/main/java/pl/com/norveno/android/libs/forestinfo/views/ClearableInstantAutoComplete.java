/*
 * Adds a clear icon at the right edge of the autocomplete field, shown while the field holds text
 * and is enabled. onTextChanged shows or hides the icon and records this in mClearVisible.
 * onTouchEvent treats a press on the icon as a clear, then uses mStateClear to consume the
 * matching release.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.com.norveno.android.libs.forestinfo.R;

public class ClearableInstantAutoComplete extends InstantAutoComplete{
    /**
     * Set by a press that cleared the field, so the following ACTION_UP is swallowed instead of
     * reaching the base class.
     */
    private boolean mStateClear = false;
    protected Drawable mX;
    /**
     * Gates the touch hit test, so the right-edge strip clears the field only while the icon is
     * shown.
     */
    private boolean mClearVisible = true;

    public ClearableInstantAutoComplete(Context context) {
        super(context);
        createClearDrawable();
    }

    public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        createClearDrawable();
    }

    public ClearableInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createClearDrawable();
    }

    /**
     * Bounds must be set here because setCompoundDrawables draws with the drawable's own bounds.
     * Each constructor calls this before any touch can read mX.
     */
    private void createClearDrawable(){
        mX = getResources().getDrawable(R.drawable.ic_clear);
        mX.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
        mX.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean touchResult;

        // A press on the clear icon at the right edge empties the text
        if(event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible && event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth()){
            setText("");
            setCompoundDrawables(null, null, null, null);
            mClearVisible = false;
            clearFocus();
            mStateClear = true;
            touchResult = true;
        }else if(event.getAction() == MotionEvent.ACTION_UP && mStateClear){
            clearFocus();
            mStateClear = false;
            touchResult = true;
        } else {
            touchResult = super.onTouchEvent(event);
        }

        return touchResult;
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){
        if(!getText().toString().equals("") && isEnabled()) {
            setCompoundDrawables(null, null, mX, null);
            mClearVisible = true;
        }else{
            setCompoundDrawables(null, null, null, null);
            mClearVisible = false;
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
