/*
 * Shows a ring of tool buttons around the point where the user long-presses a map view, and starts
 * the chosen tool for that point. setMapView registers a long-press listener on the map, and a
 * press inside longPressAreaRect calls showToolbar. showToolbar rebuilds the buttons from
 * ToolbarItemListFactory, picks their angles from how close the point is to each edge of the press
 * area, and scrolls the button layout by the map's offset from the screen centre. onDraw then
 * paints a small circle at the touch point and the ring behind the buttons. A touch on the view, a
 * button click or recycle hides it again.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.view.ActionBarHelper;

public class ContextToolbarView extends FrameLayout implements Recyclable {

	private static final boolean DEBUG = false;
	private static final String TAG = ContextToolbarView.class.getSimpleName();
		
	/**
	 * Stroke width of the touch-point circle in dip; initializeView converts it to pixels.
	 */
	private static final float TOUCH_CIRCLE_WIDTH_DIP = 3;
	
	private MapViewBaseWithToolbar mapView = null;
	private boolean recycled = false;

	private FrameLayout mainLayout;

	/**
	 * Radius in pixels of the drawn ring and of the circle the buttons sit on; it is also the
	 * distance from an edge that counts as touching that edge in evaluateStartAngleAndStepAngle.
	 */
	private float toolbarRingRadiusMin;
	private float touchCircleRadius;

	private final Paint toolbarBackgroundPaint = new Paint();
	/**
	 * Screen point of the last long press. The angle choice, onDraw and the started context tool
	 * all read it, so it must be set before the buttons are built.
	 */
	private PointF touchPoint = new PointF();
	private final Paint touchCirclePaint = new Paint();

	private DisplayMetrics displayMetrics;
	
	private OnAnyClickListener toolbarButtonAnyClickListener = new OnAnyClickListener();
	
	/**
	 * Area where a long press opens the toolbar: from below the action bar down to the map's width
	 * and height at the moment setMapView attached it. It is empty while no map is attached, so
	 * isInsideToolbarLongPressArea is false.
	 */
	private RectF longPressAreaRect = new RectF();

	private MapViewBase.OnLongPressPointListener mapViewLongPressPointListener = new MapViewBase.OnLongPressPointListener() {

		public void onLongPress(MotionEvent event) {
		
			// Ignores presses made before the map is initialized and presses outside the area,
			// such as in the strip under the action bar.
			if(mapView.isInitialized() && isInsideToolbarLongPressArea(event.getX(), event.getY())) {
				showToolbar(event.getX(), event.getY());
			}
			
		}
	};
	
	public ContextToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}

	public void hideToolbar() {
		
		// Only INVISIBLE is used, so the view keeps its place in the layout while hidden.
		if(isVisible()) {
			setVisibility(INVISIBLE);
		}
	}
	
	public boolean isRecycled() {
		return recycled;
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(isVisible()) {

			// Both circles are centred on the touch point; the ring uses toolbarRingRadiusMin, the
			// same radius the buttons are placed on.
			canvas.drawCircle(touchPoint.x, touchPoint.y, touchCircleRadius, touchCirclePaint);
			canvas.drawCircle(touchPoint.x, touchPoint.y, toolbarRingRadiusMin, toolbarBackgroundPaint);
			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(isVisible()) {
			
			hideToolbar();
			
		}
		
		// Returning false leaves the event unconsumed, so this view does not take the gesture; any
		// touch that reaches it while it shows just closes the toolbar.
		return false;
	}
	
	public void recycle() {
		recycled = true;
		hideToolbar();
		// Detaching the map through setMapView also clears the map's long-press listener and
		// empties the press area.
		setMapView(null);
	}

	public void setMapView(MapViewBaseWithToolbar mapView) {
		// Passing the map that is already attached does nothing, so the listener and area are not
		// reset; the old map's listener is cleared before the new one is set.
		if(this.mapView != mapView) {
			if(this.mapView != null) {
				longPressAreaRect.set(0, 0, 0, 0);
				this.mapView.setOnLongPressPointListener(null);
			}
			this.mapView = mapView;
			if(this.mapView != null) {
				int actionBarHeight = ActionBarHelper.getActionBarHeight(getContext());
				longPressAreaRect.set(0, actionBarHeight, mapView.getWidth() , mapView.getHeight());
				this.mapView.setOnLongPressPointListener(mapViewLongPressPointListener );
			}
		}
	}

	/**
	 * Needs a map view to be attached, because the item list and the scroll offset both come from
	 * it.
	 */
	public void showToolbar(float xTouch, float yTouch) {

		if(isVisible()) // hide ring toolbar
			hideToolbar();

		// touchPoint is set before prepareToolbarItems because the edge check there reads it.
		touchPoint.set(xTouch, yTouch);
		prepareToolbarItems();
		
		PointF offset = mapView.getMapComponent().getMapViewSettings().getOffsetFromScreenCenter(touchPoint.x, touchPoint.y);
		// The buttons are centred in mainLayout, so scrolling it by the offset the map settings
		// return for the touch point moves them all as a group.
		mainLayout.scrollTo((int) offset.x, (int) offset.y);
		
		setVisibility(VISIBLE);
		
	}

	private void initializeView(Context context) {

		View toolbarView = inflate(context, R.layout.context_toolbar_layout, this);

		displayMetrics = getContext().getResources().getDisplayMetrics();

		mainLayout = (FrameLayout) toolbarView.findViewById(R.id.context_toolbar_main_layout);
		
		int toolbarBgColor = context.getResources().getColor(R.color.toolbar_background_color);

		toolbarBackgroundPaint.setColor(toolbarBgColor);
		toolbarBackgroundPaint.setStyle(Paint.Style.STROKE);

		TypedValue widthValue = new TypedValue();
		// Dimensions are read as raw float dip values and converted with the display metrics, not
		// as pixel dimensions.
		getResources().getValue(R.dimen.toolbar_ring_circle_width_dip, widthValue, true);
		float toolbarRingWidth = getPixelSizeFromDip(widthValue.getFloat());
		toolbarBackgroundPaint.setStrokeWidth(toolbarRingWidth);
		toolbarBackgroundPaint.setAntiAlias(true);

		int touchPointColor = context.getResources().getColor(R.color.pressed_background_color);

		touchCirclePaint.setColor(touchPointColor);
		touchCirclePaint.setStyle(Paint.Style.STROKE);
		touchCirclePaint.setStrokeWidth(getPixelSizeFromDip(TOUCH_CIRCLE_WIDTH_DIP));
		touchCirclePaint.setAntiAlias(true);
		
		TypedValue circleRadiusValue = new TypedValue();
		getResources().getValue(R.dimen.toolbar_ring_circle_radius_dip, circleRadiusValue, true);
		touchCircleRadius = getPixelSizeFromDip(circleRadiusValue.getFloat());

		TypedValue radiusMinValue = new TypedValue();
		getResources().getValue(R.dimen.toolbar_ring_radius_min_dip, radiusMinValue, true);
		toolbarRingRadiusMin = getPixelSizeFromDip(radiusMinValue.getFloat());

		setVisibility(INVISIBLE);
		// A FrameLayout skips onDraw by default, so this is needed for the circles to be painted.
		setWillNotDraw(false);
	}

	private float getPixelSizeFromDip(float sizeInDip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, displayMetrics);
	}

	/**
	 * Builds one square button placed at ringAngleInDeg on the ring. The item is stored as the tag
	 * so the shared listener can find it.
	 */
	private View createViewFromToolbarItem(ToolbarItem toolbarItem, float ringAngleInDeg) {
		
		ImageButton button = new ImageButton(getContext());
		
		button.setImageResource(toolbarItem.imageResId);
		button.setBackgroundResource(R.drawable.tool_button_background_selector);
	    
	    int mapButtonSizePix = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
	    
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);
		layoutParams.gravity = Gravity.CENTER;
		
		// Degrees to radians, for example 90 becomes PI/2.
		setLayoutMarginForAngle(layoutParams, Math.PI * ringAngleInDeg / 180, toolbarRingRadiusMin);
		
		button.setLayoutParams(layoutParams);
	    
	    button.setTag(toolbarItem);
	    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    button.setAdjustViewBounds(true);
	    
	    button.setOnClickListener(toolbarButtonAnyClickListener);
	    button.setOnLongClickListener (toolbarButtonAnyClickListener);

		return button;
	}

	/**
	 * Returns {start angle, step} in degrees, counted anticlockwise with 0 to the right and 90 up.
	 * Near an edge the items fan over the half circle facing away from it. At the left edge with 4
	 * items the start is 270 and the step 60, giving 270, 330, 390 and 450: from below the point,
	 * round the right side, to above it. Edges are checked left, top, right, bottom, so a point
	 * near a corner follows the first match.
	 */
	private float[] evaluateStartAngleAndStepAngle(int toolbarItemsCount) {
		
		float[] angles;
		
		if(Math.abs(touchPoint.x - longPressAreaRect.left) < toolbarRingRadiusMin) { // attach to left
			
			angles = new float[]{270 , 180f / (toolbarItemsCount - 1)};
			
		} else if(Math.abs(touchPoint.y - longPressAreaRect.top) < toolbarRingRadiusMin) { // attach to top
			
			angles = new float[]{180 , 180f / (toolbarItemsCount - 1)};
			
		} else if(Math.abs(touchPoint.x - longPressAreaRect.right) < toolbarRingRadiusMin) { // attach to right
			
			angles = new float[]{90 , 180f / (toolbarItemsCount - 1)};
			
		} else if(Math.abs(touchPoint.y - longPressAreaRect.bottom) < toolbarRingRadiusMin) { // attach to bottom
			
			angles = new float[]{0 , 180f / (toolbarItemsCount - 1)};

		} else {
			
			// Away from the edges the items go round the full circle. 360 / n is integer division,
			// so 4 items give 90 (angles 360, 450, 540, 630: right, up, left, down) and 7 items
			// give 51.
			float stepAngle = 360 / (toolbarItemsCount);
			angles = new float[]{270 + stepAngle , stepAngle};
		}
		
		return angles;
	}

	private boolean isInsideToolbarLongPressArea(float x, float y) {
		
		return longPressAreaRect.contains(x, y);
	}

	/**
	 * Turns an angle into margins for a centred child: with Gravity.CENTER a left margin moves it
	 * right and a top margin moves it down, so each offset goes into one side by its sign. y is
	 * negated because screen y grows downward; at 270 degrees sin is -1, so topMargin equals the
	 * radius and the button sits below the centre. The int casts truncate toward zero.
	 */
	private void setLayoutMarginForAngle(FrameLayout.LayoutParams layoutParams, double ringAngleInRad, float ringRadius) {
		
		double yOffset = (-Math.sin(ringAngleInRad) * ringRadius);
		double xOffset = (Math.cos(ringAngleInRad) * ringRadius);
		
		if(xOffset >= 0) {
			layoutParams.leftMargin = (int) xOffset;
		} else {
			layoutParams.rightMargin = (int) -xOffset;
		}
		if(yOffset >= 0) {
			layoutParams.topMargin = (int) yOffset;
		} else {
			layoutParams.bottomMargin = (int) -yOffset;
		}
		
	}

	private void prepareToolbarItems() {

		// Old buttons are removed and a fresh item list is fetched on each show, so the set can
		// change between presses.
		mainLayout.removeAllViews();

		// Relies on ToolbarItemListFactory.registerInstance having been called, since getInstance
		// returns null before that.
		List<ToolbarItem> toolbarItems = ToolbarItemListFactory.getInstance().getContextToolbarItems(mapView.getToolbarSet());
		float[] angleArray = evaluateStartAngleAndStepAngle(toolbarItems.size());

		float itemAngle = angleArray[0];
		for(ToolbarItem item: toolbarItems) {
			mainLayout.addView(createViewFromToolbarItem(item, itemAngle));
			itemAngle = itemAngle + angleArray[1];
		}

	}
	
    private class OnAnyClickListener implements View.OnClickListener, View.OnLongClickListener {

        public void onClick(View v) {
        	// The tag holds the ToolbarItem set in createViewFromToolbarItem.
        	ToolbarItem toolbarItem = (ToolbarItem) v.getTag();
        	if(toolbarItem instanceof ContextToolStarter) {
        		((ContextToolStarter)toolbarItem).startContextTool(mapView.getMapComponent(), touchPoint);
        	} else {
        		// An item that cannot start from a point throws here, and the toolbar stays shown.
        		throw new IllegalStateException(String.format("Toobar item (%s) hasn't implemented MapToolbarItemStarter", toolbarItem.getToolName()));
        	}
        	hideToolbar();
        }

		public boolean onLongClick(View v) {
			boolean result = false;
			ToolbarItem toolbarItem = (ToolbarItem)v.getTag();
			
			if(toolbarItem!=null){
				// Shows the item's title; returning true consumes the long press, so onClick does
				// not fire as well.
				Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
				result = true;
			}
			
			return result;
		}
    }
}
