/*
 * Horizontal scroller that shows a row of equal-width option views and snaps its scroll so that
 * exactly one option is selected. setOptions builds a horizontal LinearLayout holding a left
 * Space, the options and a right Space, and installs a touch listener; onMeasure then sizes both
 * spacers from the option width. A tap, a fling or the finger lifting each picks an index,
 * smooth-scrolls to firstElementLeft + index * option width, and calls the listener when the index
 * changed. A one-shot global layout listener applies the stored index as a scroll offset after
 * layout, and it is registered again each time the view becomes visible.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.List;

public class OptionChooserScroll extends HorizontalScrollView {

	/**
	 * Smallest horizontal finger travel, in pixels, for a fling to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Smallest horizontal fling speed, in pixels per second as reported by GestureDetector, for a
     * swipe to count.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private static final String CURRENT_INDEX_PARAM = "currentIndex";

    private static final String TAG = OptionChooserScroll.class.getSimpleName();
	
	private View leftPadding;
	private View rightPadding;
	private int paddingWidth;
	/**
	 * Scroll offset at which option 0 is selected; afterLastElementLeft marks the right end of the
	 * last option at the same scale.
	 */
	private int firstElementLeft;
	private int afterLastElementLeft;
	/**
	 * Cached option width in pixels; 0 means the dimension has not been read yet.
	 */
	private int singleOptionSize;
	
	private int currentOptionIndex = 0;
	/**
	 * Set to options.size() - 1, so an empty list gives -1.
	 */
	private int maxOptionIndex;
	
	private GestureDetector mGestureDetector;
	
	private OnOptionChangedListener listener;

	/**
	 * Removes itself first, so it runs once per registration, using the pre-Jelly Bean method name
	 * where needed; post defers the scroll until the current layout pass has finished.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			post(new Runnable() {
				public void run() {
					Log.d(TAG, "Chooser visibility: " + getVisibility());
					if(getVisibility()==View.VISIBLE)
					{
						setCurrentScroll();
					}
				}
			});
		}
	};
	
	/**
	 * Only stores the index, with no scroll and no listener call; the global layout listener turns
	 * it into a scroll offset.
	 */
	public void setCurrentOptionIndex(int newOptionIndex)
	{
		currentOptionIndex = newOptionIndex;
	}
	
	public int getCurrentOptionIndex()
	{
		return currentOptionIndex;
	}

	/**
	 * Example: option width 100 gives firstElementLeft 100, so index 2 scrolls to 100 + 2 * 100 =
	 * 300.
	 */
	private void setCurrentScroll() {
		Log.d(TAG, "Scrolling to: " + firstElementLeft);
		setScrollX( firstElementLeft + currentOptionIndex*getSingleOptionSize());
		
	}

	/**
	 * Registers the layout listener so the initial index is scrolled into place after the first
	 * layout.
	 */
	public OptionChooserScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(View.OVER_SCROLL_NEVER);

		ViewTreeObserver vto = getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
	}
	
	public void setOnSymbolChangesListener(OnOptionChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureOptions(getMeasuredWidth());
	}
	
	/**
	 * Replaces every child with a fresh wrapper. A null list throws after the wrapper has been
	 * added. An empty list leaves the wrapper empty and installs no touch listener.
	 */
	public void setOptions(List<? extends OptionPreviewView> options)
	{
		
		if(getChildCount()>0)
			removeAllViews();
		
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		addView(internalWrapper);
		
		if(options==null)
		{
			throw new IllegalStateException("Options not set in "+ TAG +", cannot instantiate");
		}
		maxOptionIndex = options.size()-1;
		if(!options.isEmpty())
		{
			currentOptionIndex = 0;
			leftPadding = new Space(getContext());
			rightPadding = new Space(getContext());
			
			internalWrapper.removeAllViews();
			internalWrapper.addView(leftPadding);
			
			// Clears the whole previous parent of the first option so its options can be re-added
			// here; an option still held by another parent is skipped below.
			if(options.get(0).getParent()!=null)
			{
				ViewGroup parent = ((ViewGroup)options.get(0).getParent());
				parent.removeAllViews();
			}

			for(View view : options)
			{
				if(view.getParent() == null)
					internalWrapper.addView(view);
			}
			
			internalWrapper.addView(rightPadding);

			// Gestures are tried first. If none is consumed, lifting or cancelling the touch snaps
			// to the nearest option.
			setOnTouchListener(new OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	if (mGestureDetector.onTouchEvent(event))
		        	{
		            return true;
		        	}
		        	else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		        	{
		        		// snap to the option nearest to the current scroll position
		        		int scrollX = getScrollX();
		        		int oldSymbolIndex = currentOptionIndex;
		        		if(scrollX>=firstElementLeft && scrollX < afterLastElementLeft) {
		        			// Adding half a width rounds to the nearest option: with width 100 and
		        			// firstElementLeft 100, scrollX 260 gives (160 + 50) / 100 = 2.
		        			currentOptionIndex = (scrollX-firstElementLeft + getSingleOptionSize()/2)/ getSingleOptionSize();
		        			if(currentOptionIndex>maxOptionIndex)
		        				currentOptionIndex = maxOptionIndex;
		        		}
		        		else if (scrollX<firstElementLeft)
		        			currentOptionIndex = 0;
		        		else
		        			currentOptionIndex = maxOptionIndex;
		        		int scrollTo = firstElementLeft+ currentOptionIndex* getSingleOptionSize();
		        		smoothScrollTo(scrollTo, 0);
		        		if(listener!=null && currentOptionIndex!=oldSymbolIndex) {
		        			Log.d(TAG,"New selected index: " + currentOptionIndex);
		        			listener.onOptionChanged( currentOptionIndex);
		        		}
		        		return true;
		        	}
					return false;
		        }
		        });

			mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		}
	}
	
	/**
	 * Runs only after setOptions has built a non-empty list. Example: width 100 gives padding 200,
	 * firstElementLeft 100 and, for 5 options, afterLastElementLeft 600.
	 */
	private void measureOptions(int width) {
		if(getChildCount()>0 && leftPadding != null)
		{
			Log.d(TAG, "Setting proper sizes, width is " + width);
			paddingWidth = getSingleOptionSize()*2;
			// With a left spacer two widths wide, scrolling to firstElementLeft shows option 0 one
			// option width in from the left edge.
			firstElementLeft = paddingWidth - getSingleOptionSize();
			afterLastElementLeft = firstElementLeft + (maxOptionIndex+1)* getSingleOptionSize();
			leftPadding.setLayoutParams(new LinearLayout.LayoutParams(paddingWidth, LayoutParams.WRAP_CONTENT));
			// The right spacer is the view width minus one option, so the last option can still be
			// scrolled to its selected position.
			rightPadding.setLayoutParams(new LinearLayout.LayoutParams(width- getSingleOptionSize(), LayoutParams.WRAP_CONTENT));
		}
	}
	
	private int getSingleOptionSize()
	{
		if(singleOptionSize==0)
			singleOptionSize = OptionPreviewView.getViewSize(getContext());
		return singleOptionSize;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	        boolean result = false;
	        Log.d(TAG, "Scroll X: " + getScrollX());
	        Log.d(TAG, "Event X: " + e.getX());
	        // Converts the tap into a content x measured from the first option: with width 100,
	        // scrollX 100 and a tap at x 250, xOffset is 250 and the index is (250 - 100) / 100 =
	        // 1.
	        int xOffset = (int) (e.getX() + getScrollX() - getSingleOptionSize());
	        if(xOffset>=firstElementLeft && xOffset<afterLastElementLeft) {

        		int oldSymbolIndex = currentOptionIndex;
        		currentOptionIndex = (xOffset-firstElementLeft)/ getSingleOptionSize();
	        	if(currentOptionIndex>maxOptionIndex)
	        		currentOptionIndex = maxOptionIndex;

	        	int scrollTo = firstElementLeft + currentOptionIndex* getSingleOptionSize();
	        	smoothScrollTo(scrollTo, 0);
	        	if(listener!=null && currentOptionIndex!=oldSymbolIndex) {
	        		Log.d(TAG,"New selected index: " + currentOptionIndex);
	        		listener.onOptionChanged( currentOptionIndex);
	        	}
	        	
	        	result = true;
	        }
	        
	        return result;
	    }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	try {
        		// Finger moving left advances one option and moving right goes back one, both
        		// clamped to the list range. An exception is logged and the fling is reported as
        		// unhandled.
        		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    
        			int oldSymbolIndex = currentOptionIndex;
        			currentOptionIndex = currentOptionIndex<maxOptionIndex?currentOptionIndex+1:maxOptionIndex;
        			smoothScrollTo(firstElementLeft + currentOptionIndex* getSingleOptionSize(), 0);
        			if(listener!=null && currentOptionIndex!=oldSymbolIndex) {
        				Log.d(TAG,"New selected index: " + currentOptionIndex);
        				listener.onOptionChanged( currentOptionIndex);
        			}
                    
                    return true;
        		}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        			
        			int oldSymbolIndex = currentOptionIndex;
        			currentOptionIndex = currentOptionIndex>0?currentOptionIndex-1:0;
        			smoothScrollTo(firstElementLeft + currentOptionIndex* getSingleOptionSize(), 0);
        			if(listener!=null && currentOptionIndex!=oldSymbolIndex) {
        				Log.d(TAG,"New selected index: " + currentOptionIndex);
        				listener.onOptionChanged( currentOptionIndex);
        			}
        			
        			return true;
        		}
        	} catch (Exception e) {
        		Log.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
        	}
        	return false;
        }
	}

	/**
	 * Registers the one-shot layout listener again so that the stored index is re-applied after
	 * the next layout.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(visibility==View.VISIBLE)
		{
			ViewTreeObserver vto = getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		
	}
	
	/**
	 * Called only when a tap, a fling or a release changes the index, not by setCurrentOptionIndex
	 * or setOptions.
	 */
	public interface OnOptionChangedListener {
		public void onOptionChanged(int optionIndex);
	}

	
}
