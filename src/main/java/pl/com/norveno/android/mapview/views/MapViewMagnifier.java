/*
 * Overlays a MapView with a square magnifier panel. It keeps a preview point in screen coordinates
 * and derives two rectangles from it: a small source rectangle of the map, and a larger panel
 * rectangle scaled by the magnification factor. Over that panel it draws a crosshair and a
 * bevelled frame. The preview point follows either the map canvas centre or, while the panel is
 * VISIBLE, the user's touches on the map. Until setMapView supplies a map, getDrawingData returns
 * null and the button does nothing. Dragging inside the panel starts a PanScreenTool on the map,
 * and changes to magnification, preview source and visibility mode are announced through
 * PropertyChangeSupport.
 */
package pl.com.norveno.android.mapview.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewMagnifier extends FrameLayout implements Recyclable {

	/**
	 * Half-length in pixels of each crosshair arm, so each line is 20 px long.
	 */
	private static final float CROSSHAIR_RADIUS = 10;

	/**
	 * Milliseconds each on/off phase of the flash lasts; three sleeps give about 600 ms in total.
	 */
	private static final int FLASH_SLEEP_TIME = 200;

	static final String TAG = MapViewMagnifier.class.getSimpleName();

	static final boolean DEBUG = false;

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	public static final String PREVIEW_POINT_PARAM = "maginifierPreviewPoint";

	public static final String PREVIEW_SOURCE_PARAM = "magnifierPreviewSource";

	private static final String STORED_VISIBILITY_MODE_PARAM = "magnifierStoredVisibilityMode";

	public static final String VISIBILITY_MODE_PARAM = "magnifierVisibilityMode";

	/**
	 * Side of the magnifier panel as a fraction of the shorter canvas side, before rounding to a
	 * multiple of the zoom factor.
	 */
	private static final double VIEW_SIZE_FACTOR = 0.38;

	/**
	 * Map coordinates of the preview point, kept so a touched point survives a state restore;
	 * reset to null whenever the source is MAP_CENTER.
	 */
	private MapPoint realPreviewPoint;

	/**
	 * Toggled on and off by the flash task; exposed through getDrawFlashRect, and each change
	 * invalidates the map.
	 */
	private boolean drawFlashRect = false;

	private final Paint crosshairPaint;

	/**
	 * Reused for every computation; getDrawingData rebuilds it lazily when drawingDataNeedsRefresh
	 * is set or the canvas size changes.
	 */
	private final MagnifierDrawingData drawingData = new MagnifierDrawingData();

	private boolean drawingDataNeedsRefresh = true;

	private boolean drawMagnificationArea = true;

	/**
	 * Non-null only while a flash is running, which stops a second flash from starting on top of
	 * it.
	 */
	private AsyncTask<Void, Boolean, Void> flashRectTask = null;

	private final Paint frameDarkPaint;

	/**
	 * Scratch rectangle reused by drawMagnifierFrame so onDraw allocates nothing.
	 */
	private final Rect frameRect = new Rect();

	private final Paint frameLightPaint;

	/**
	 * Screen coordinates of the magnified spot. It is final and mutated in place, so
	 * getPreviewPoint hands out the live object.
	 */
	private final Point previewPoint = new Point();

	private Magnification magnification = Magnification.TWO_TIMES;

	private MapView mapView = null;

	/**
	 * Active pan started by a drag in the panel; every later event is forwarded to it until the
	 * pointer lifts or is cancelled.
	 */
	private PanScreenTool panTool = null;

	private final ImageButton magnifierButton;

	private final RelativeLayout magnifierZone;

	private boolean recycled = false;

	private PropertyChangeSupport propertyChangeSupport;

	/**
	 * Set on ACTION_DOWN in the panel and cleared once a pan starts or the gesture ends.
	 */
	private Point touchDownPoint = null;

	private PreviewSource previewSource = PreviewSource.MAP_CENTER;

	private VisibilityMode visibilityMode = VisibilityMode.MINIMIZED;

	/**
	 * Mode in force before the last setVisibilityMode change; restore() switches back to it.
	 */
	private VisibilityMode storedVisibilityMode = null;


	/**
	 * Defines the different ways to magnify the view
	 */
	public enum Magnification {
		ONE_TIME(1),
		TWO_TIMES(2),
		THREE_TIMES(3),
		FOUR_TIME(4),
		FIVE_TIME(5);

		public final int factor;

		Magnification(int factor) {
			this.factor = factor;
		}

		/**
		 * Linear search by numeric factor; an unknown factor throws IllegalArgumentException
		 * instead of returning null.
		 */
		public static Magnification valueOf(int factor) {
			for (Magnification m : Magnification.values()) {
				if (m.factor == factor) {
					return m;
				}
			}
			throw new IllegalArgumentException(
					String.format("Unsupported factor (%d) in Magnification.",
							factor));
		}

	}

	/**
	 * Defines possible preview point sources
	 */
	public enum PreviewSource {
		MAP_CENTER(1),
		TOUCH_POINT(2);

		public final int sourceId;

		PreviewSource(int sourceId) {
			this.sourceId = sourceId;
		}

		/**
		 * Maps a numeric id back to its constant and throws IllegalArgumentException for an
		 * unknown id.
		 */
		public static PreviewSource valueOf(int sourceId) {
			for (PreviewSource ps : PreviewSource.values()) {
				if (ps.sourceId == sourceId) {
					return ps;
				}
			}
			throw new IllegalArgumentException(
					String.format("Unsupported source id (%d) in PreviewSource.",
							sourceId));
		}

	}

	/**
	 * Defines visibility modes of magnifier panel
	 * HIDDEN mode is deprecated by now !
	 */
	public enum VisibilityMode {
		/** @deprecated Use MINIMIZED instead */
		@Deprecated
		HIDDEN(0),
		MINIMIZED(1),
		VISIBLE(2);

		public final int mode;

		VisibilityMode(int mode) {
			this.mode = mode;
		}

		/**
		 * Takes the int code. onRestoreInstanceState uses the enum's implicit valueOf(String) on
		 * the saved name instead.
		 */
		public static VisibilityMode valueOf(int mode) {
			for (VisibilityMode vm : VisibilityMode.values()) {
				if (vm.mode == mode) {
					return vm;
				}
			}
			throw new IllegalArgumentException(
					String.format("Unsupported mode (%d) in VisibilityMode.",
							mode));
		}

		/**
		 * Returns VisibilityMode enum elements that are not deprecated
		 *
		 * @return elements
		 */
		public static VisibilityMode[] valuesNotDeprecated() {

			// Reflection lets the @Deprecated annotation on a constant's field decide membership,
			// so this returns MINIMIZED and VISIBLE but not HIDDEN.
			ArrayList<VisibilityMode> results = new ArrayList<VisibilityMode>();

			for (Field field : VisibilityMode.class.getDeclaredFields()) {

				if (field.isEnumConstant() && ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) &&
						field.getAnnotation(Deprecated.class) == null) {

					try {
						// Enum constants are static, so get(null) reads them without an instance;
						// on an access failure the constant is logged and left out.
						results.add((MapViewMagnifier.VisibilityMode) field.get(null));
					}
					catch (IllegalAccessException ex) {
						Log.e(TAG, "IllegalAccessException: " + ex.toString());
					}
				}

			}
			return results.toArray(new VisibilityMode[results.size()]);

		}
	}

	/**
	 * Property names passed to firePropertyChange, for listeners to tell the events apart.
	 */
	public static class PropertyName {
		public final static String Magnification = "Magnification";

		public final static String PreviewSource = "PreviewSource";

		public final static String VisibilityMode = "VisibilityMode";
	}


	private View.OnTouchListener magnifierZoneTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Once a pan has started, every event, including multi-pointer ones, goes to it first.
			if (panTool != null) {
				panTool.onTouch(v, event);
			}

			if (event.getPointerCount() == 1) {
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						// A second DOWN while a press is already tracked is refused, keeping the
						// first start point.
						if (touchDownPoint != null) {
							return false;
						}
						touchDownPoint = new Point((int) event.getX(), (int) event.getY());
						// Consuming DOWN is what makes Android deliver the rest of the gesture to
						// this view.
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_CANCEL:
						// The gesture is over, so the pan tool is dropped and the next drag
						// creates a new one.
						panTool = null;
						if (touchDownPoint == null) {
							return false;
						}
						touchDownPoint = null;
						return true;

					case MotionEvent.ACTION_MOVE:
						if (touchDownPoint != null) {
							double dist = GeometryUtility.distance(event.getX(), event.getY(), touchDownPoint.x, touchDownPoint.y);
							// A 6 px threshold separates a tap from a drag. At 4 px nothing
							// happens and false is returned; at 6 px a pan begins from the
							// original down point.
							if (dist >= 6.0) {

								panTool = new PanScreenTool(touchDownPoint,
										new Point((int) event.getX(), (int) event.getY()),
										magnification.factor);

								// Clearing the down point keeps later MOVE events from creating
								// further pan tools; they reach the existing tool through the
								// forwarding above.
								touchDownPoint = null;
								mapView.executeNavigationTool(panTool);
								return true;
							} else {
								return false;
							}
						}

						break;
				}
			}
			return false;
		}

	};

	private final android.view.View.OnClickListener magnifierButtonOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mapView == null)
				return;

			// Only VISIBLE and MINIMIZED toggle; in the deprecated HIDDEN mode the button has no
			// effect.
			if (visibilityMode != VisibilityMode.HIDDEN) {
				toggleVisibilityMinimized();
			}

		}
	};

	private final OnTouchListener mapViewOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touches on the map only move the preview point while the panel is shown and tracks
			// touches. In that state every event is reported as handled, even UP, and any other
			// state leaves it to the map.
			if (visibilityMode == VisibilityMode.VISIBLE &&
					previewSource == PreviewSource.TOUCH_POINT) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						setPreviewPoint((int) event.getX(), (int) event.getY());
						break;
				}
				return true;
			}
			return false;
		}

	};

	public MapViewMagnifier(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflation must come first, because the findViewById calls below look up the inflated
		// children.
		inflate(context, R.layout.map_view_magnifier, this);

		crosshairPaint = new Paint();
		crosshairPaint.setColor(Color.BLACK);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(3);
		crosshairPaint.setAlpha(160);

		frameLightPaint = new Paint();
		frameLightPaint.setColor(Color.LTGRAY);
		frameLightPaint.setStyle(Paint.Style.STROKE);
		frameLightPaint.setStrokeWidth(3);
		// Copies the light paint's style and width, then changes colour and adds a drop shadow for
		// the lower edge of the bevel.
		frameDarkPaint = new Paint(frameLightPaint);
		frameDarkPaint.setColor(Color.GRAY);
		frameDarkPaint.setShadowLayer(3.0f, 2.0f, 2.0f, Color.DKGRAY);

		magnifierZone = (RelativeLayout) findViewById(R.id.map_view_magnifier_magnifier_zone);
		magnifierZone.setOnTouchListener(magnifierZoneTouchListener);

		magnifierButton = (ImageButton) findViewById(R.id.map_view_magnifier_magnifier_button);
		magnifierButton.setOnClickListener(magnifierButtonOnClickListener);

		propertyChangeSupport = new PropertyChangeSupport(this);

		// No map is attached yet, so getDrawingData returns null here and the panel starts at
		// WRAP_CONTENT in the minimized arrangement.
		updateMagnifierLayoutParams();

		// A ViewGroup skips onDraw by default; without this line the crosshair and frame would
		// never be drawn.
		setWillNotDraw(false);
	}

	public void onSaveInstanceState(Bundle outState) {
		// Enum names are saved through toString() so they can be read back with the String
		// valueOf.
		outState.putString(PREVIEW_SOURCE_PARAM, previewSource.toString());
		outState.putString(VISIBILITY_MODE_PARAM, visibilityMode.toString());

		if (storedVisibilityMode != null) {
			outState.putString(STORED_VISIBILITY_MODE_PARAM, storedVisibilityMode.toString());
		}

		if (realPreviewPoint != null) {
			outState.putParcelable(PREVIEW_POINT_PARAM, realPreviewPoint);
		}
	}


	/**
	 * Expects a bundle written by onSaveInstanceState, because the source and mode keys are read
	 * unconditionally.
	 */
	public void onRestoreInstanceState(Bundle inState) {
		previewSource = PreviewSource.valueOf(inState.getString(PREVIEW_SOURCE_PARAM));
		visibilityMode = VisibilityMode.valueOf(inState.getString(VISIBILITY_MODE_PARAM));

		if (inState.containsKey(STORED_VISIBILITY_MODE_PARAM)) {
			storedVisibilityMode = VisibilityMode.valueOf(inState.getString(STORED_VISIBILITY_MODE_PARAM));
		}

		if (inState.containsKey(PREVIEW_POINT_PARAM)) {
			MapPoint storedRealPoint = inState.getParcelable(PREVIEW_POINT_PARAM);
			realPreviewPoint = storedRealPoint;
			// The saved map point is converted back to screen coordinates through the global map
			// settings, so it lands on the same map spot even if the view moved.
			PointF screenPoint = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(storedRealPoint.x, storedRealPoint.y);
			previewPoint.set((int) screenPoint.x, (int) screenPoint.y);
		}
	}

	/**
	 * Returns to the visibility mode held before the last change and resets the source to
	 * MAP_CENTER. Clearing storedVisibilityMode must come last, because setVisibilityMode
	 * overwrites it with the mode being left.
	 */
	public void restore() {
		if (storedVisibilityMode != null) {
			setVisibilityMode(storedVisibilityMode);
			setPreviewSource(PreviewSource.MAP_CENTER);
			storedVisibilityMode = null;
		}
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		magnifierButton.setEnabled(enabled);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}


	/**
	 * Returns null until a map is attached and laid out with a non-zero size. Otherwise it
	 * recomputes only when marked stale or when the map's size differs from the cached canvas
	 * size.
	 */
	public MagnifierDrawingData getDrawingData() {
		if (mapView == null) {
			return null;
		}

		int canvasWidth = mapView.getWidth();
		int canvasHeight = mapView.getHeight();

		if (canvasWidth == 0 || canvasHeight == 0) {
			return null;
		}

		if (drawingDataNeedsRefresh || !drawingData.canvasSize.equals(canvasWidth, canvasHeight)) {
			prepareDrawingData(canvasWidth, canvasHeight);
		}

		return drawingData;
	}

	public boolean getDrawFlashRect() {
		return drawFlashRect;
	}

	public boolean getDrawMagnificationArea() {
		return drawMagnificationArea;
	}

	public PreviewSource getPreviewSource() {
		return previewSource;
	}

	public Magnification getMagnification() {
		return magnification;
	}


	public Point getPreviewPoint() {
		return previewPoint;
	}

	public MapView getMapView() {
		return mapView;
	}

	public VisibilityMode getVisibilityMode() {
		return visibilityMode;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Private because only the flash task drives it; repeats of the same value skip the redraw.
	 */
	private void setDrawFlashRect(boolean value) {
		if (drawFlashRect == value) {
			return;
		}

		drawFlashRect = value;

		if (mapView != null) {
			mapView.invalidateView();
		}

	}

	public void setDrawMagnificationArea(boolean value) {
		if (drawMagnificationArea == value) {
			return;
		}

		drawMagnificationArea = value;
		updateAfterDrawMagnificationAreaChange();
	}

	/**
	 * Sets display magnification factor
	 *
	 * @return whether value was changed
	 */
	public boolean setMagnification(Magnification value) {

		if (magnification != value) {
			Magnification oldValue = magnification;
			magnification = value;
			updateAfterMagnificationChange();
			propertyChangeSupport.firePropertyChange(PropertyName.Magnification, oldValue, magnification);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Defines the MapView instance that the viewer operates on
	 * @param mapView MapView instance
	 */
	public void setMapView(MapView mapView) {

		// Reassigning the same map is a no-op, so the touch listener is never registered twice.
		if (this.mapView == mapView) {
			return;
		}

		unregisterMapViewComponents();
		this.mapView = mapView;

		// The new map may have a different size, so cached rectangles must be rebuilt.
		resetDrawingData();

		registerMapViewComponents();


	}

	private void setPreviewPoint(int x, int y) {
		// An unchanged point skips recomputation and the coordinate conversion.
		if (previewPoint.equals(x, y)) {
			return;
		} else {
			previewPoint.set(x, y);
			resetDrawingData();

			if (visibilityMode == VisibilityMode.VISIBLE) {
				mapView.invalidateView();
			}
			// The map coordinates are kept so onRestoreInstanceState can re-project the point
			// later.
			realPreviewPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		}
	}


	/**
	 * Defines PreviewPoint source mode (map centre or last touched point)
	 *
	 * @param value
	 */
	public void setPreviewSource(PreviewSource value) {
		if (previewSource == value) {
			return;
		}

		PreviewSource oldValue = previewSource;
		previewSource = value;

		// Switching to MAP_CENTER snaps the preview point back to the canvas centre; TOUCH_POINT
		// keeps the current point until the next touch.
		updateAfterLocationModeChange();

		propertyChangeSupport.firePropertyChange(PropertyName.PreviewSource, oldValue, previewSource);
	}

	public void setPreviewPoint(PointF point) {
		setPreviewPoint((int) point.x, (int) point.y);
	}

	public boolean setVisibilityMode(VisibilityMode value) {
		if (visibilityMode == value) {
			return false;
		}

		VisibilityMode oldValue = visibilityMode;
		visibilityMode = value;
		updateAfterVisibilityModeChange();
		// Remembers the mode just left, so restore() can return to it.
		storedVisibilityMode = oldValue;
		propertyChangeSupport.firePropertyChange(PropertyName.VisibilityMode, oldValue, visibilityMode);

		// Becoming VISIBLE flashes the magnified area; the flash only starts after listeners have
		// been notified.
		if (value == VisibilityMode.VISIBLE) {
			flashMagnificationRect();
		}

		return true;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		recycled = true;
		if (magnifierButton != null) {
			magnifierButton.setOnLongClickListener(null);
		}

		// Detaching the map removes this view's touch listener from it.
		setMapView(null);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (visibilityMode == VisibilityMode.VISIBLE) {
			MagnifierDrawingData drawingData = getDrawingData();
			if (drawingData == null) {
				return;
			}
			// The crosshair is drawn first, so the frame is painted over it.
			drawMagnifierCrosshair(canvas, drawingData.magnifierRect);
			drawMagnifierFrame(canvas, drawingData.magnifierRect);

		}
	}

	private void drawMagnifierFrame(Canvas canvas, Rect magnifierRect) {
		// The frame is inset by 1 px and drawn twice. For a 0..412 panel the dark copy lands at
		// (2,2)-(412,412) and the light copy at (0,0)-(410,410), which gives a bevelled edge.
		frameRect.set(magnifierRect.left + 1, magnifierRect.top + 1, magnifierRect.right - 1, magnifierRect.bottom - 1);
		frameRect.offset(1, 1);
		canvas.drawRect(frameRect, frameDarkPaint);

		frameRect.offset(-2, -2);
		canvas.drawRect(frameRect, frameLightPaint);
	}

	private void drawMagnifierCrosshair(Canvas canvas, Rect magnifierRect) {

		float xCenter = magnifierRect.centerX();
		float yCenter = magnifierRect.centerY();

		canvas.drawLine(xCenter, yCenter - CROSSHAIR_RADIUS, xCenter, yCenter + CROSSHAIR_RADIUS, crosshairPaint);
		canvas.drawLine(xCenter - CROSSHAIR_RADIUS, yCenter, xCenter + CROSSHAIR_RADIUS, yCenter, crosshairPaint);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void flashMagnificationRect() {
		// Flashing only makes sense while the panel is shown, and a flash already in progress is
		// not restarted.
		if (visibilityMode != VisibilityMode.VISIBLE) {
			return;
		}

		if (flashRectTask != null) {
			return;
		}

		flashRectTask = new AsyncTask<Void, Boolean, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Publishes true, false, true, false; onProgressUpdate runs on the UI thread, so
				// setDrawFlashRect can invalidate the map safely.
				publishProgress(true);
				try {
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(false);
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(true);
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(false);
				}
				catch (InterruptedException ex) {
					Log.d(TAG, "InterruptedException: " + ex.toString());
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				setDrawFlashRect(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Clearing the task here, on the UI thread, lets a later
				// setVisibilityMode(VISIBLE) flash again.
				flashRectTask = null;
			}

		};

		// From Honeycomb on, plain execute() runs tasks one at a time; the thread pool keeps the
		// flash from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			flashRectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			flashRectTask.execute();
		}

	}

	/**
	 * Example for a 1080x1920 canvas at factor 2 with the preview point at (540,960): the nominal
	 * side is 410.4, so the map rect is ceil(205.2)=206 and the panel side is 412. With half=103,
	 * mapViewRect is (437,857)-(643,1063).
	 */
	private void prepareDrawingData(int canvasWidth, int canvasHeight) {
		final int canvasMinSize = Math.min(canvasWidth, canvasHeight);

		drawingData.setCanvasSize(canvasWidth, canvasHeight);

		final double nominalMagnifierSize = canvasMinSize * VIEW_SIZE_FACTOR;
		int zoomFactor = getMagnification().factor;

		// Rounding the source side up and multiplying back makes the panel side an exact multiple
		// of the factor, so each source pixel scales evenly.
		int mapRectSize = (int) Math.ceil(nominalMagnifierSize / zoomFactor);
		int magnifierSize = zoomFactor * mapRectSize;

		// For odd sizes the half is rounded up; at factor 3 the side is 137 and the half is 69, so
		// the square sits one pixel left of and above centre.
		int halfRectSize = (int) Math.ceil(mapRectSize / 2.);

		int xStart = previewPoint.x - halfRectSize;
		int yStart = previewPoint.y - halfRectSize;

		drawingData.setMapViewRect(xStart, yStart, xStart + mapRectSize, yStart + mapRectSize);
		drawingData.setMagnifierRect(0, 0, magnifierSize, magnifierSize);

		// The map-space copy of the panel rectangle is pushed down by the action bar height;
		// magnifierRect itself stays at the view's origin.
		int top = ActionBarHelper.getActionBarHeight(getContext());
		drawingData.setMagnifierMapRect(0, top,
				magnifierSize, top + magnifierSize);
		drawingDataNeedsRefresh = false;
	}

	private void resetDrawingData() {
		drawingDataNeedsRefresh = true;
	}

	private void registerMapViewComponents() {
		if (mapView != null) {
			mapView.addOnTouchListener(mapViewOnTouchListener);

			// A newly attached map recentres the point in MAP_CENTER mode and reapplies visibility
			// and layout.
			updateAfterLocationModeChange();
			updateAfterVisibilityModeChange();

			resetDrawingData();

		}
	}

	/**
	 * Alternates between VISIBLE and MINIMIZED; any other mode becomes VISIBLE.
	 */
	private void toggleVisibilityMinimized() {
		setVisibilityMode(visibilityMode == VisibilityMode.VISIBLE
				? VisibilityMode.MINIMIZED : VisibilityMode.VISIBLE);

	}

	private void unregisterMapViewComponents() {
		if (mapView != null) {
			mapView.removeOnTouchListener(mapViewOnTouchListener);

		}
	}

	private void updateAfterDrawMagnificationAreaChange() {
		resetDrawingData();

		if (visibilityMode == VisibilityMode.VISIBLE) {
			// Redrawing is needed only when the panel is on screen; otherwise the stale flag is
			// picked up by the next getDrawingData.
			mapView.invalidateView();
		}
	}

	private void updateAfterLocationModeChange() {
		if (mapView == null) {
			return;
		}

		if ((previewPoint == null) || previewSource == PreviewSource.MAP_CENTER) {
			MapViewSettings mvSettings = mapView.getMapComponent().getMapViewSettings();
			// The centre comes from the map settings' canvas size, and realPreviewPoint is dropped
			// because the centre is not tied to a map spot.
			previewPoint.set(mvSettings.canvasWidth / 2, mvSettings.canvasHeight / 2);
			realPreviewPoint = null;

		}

		resetDrawingData();
		mapView.invalidateView();
	}

	/**
	 * Magnification changes the rectangle sizes; while the panel is hidden, resetting is skipped
	 * and the cache is recomputed on the next refresh.
	 */
	private void updateAfterMagnificationChange() {
		if (visibilityMode == VisibilityMode.VISIBLE) {
			resetDrawingData();
			mapView.invalidateView();
		}
	}

	private void updateAfterVisibilityModeChange() {
		// Only the deprecated HIDDEN mode hides the whole view; a MINIMIZED panel still shows its
		// button.
		setVisibility(visibilityMode != VisibilityMode.HIDDEN ? View.VISIBLE : View.INVISIBLE);
		updateMagnifierLayoutParams();
		if (mapView != null) {
			mapView.invalidateView();
		}
	}

	private void updateMagnifierLayoutParams() {
		boolean isVisible = visibilityMode == VisibilityMode.VISIBLE;

		MagnifierDrawingData drawingData = getDrawingData();

		// The existing params are copied, so sizes and margins from the layout survive; only the
		// alignment rules set below change.
		RelativeLayout.LayoutParams magnifierButtonLayoutParams = new RelativeLayout.LayoutParams(magnifierButton.getLayoutParams());
		RelativeLayout.LayoutParams magnifierZoneLayoutParams = new RelativeLayout.LayoutParams(magnifierZone.getLayoutParams());

		// An addRule value of 0 clears the rule, so rules from the previous mode cannot clash with
		// the new ones.
		magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

		magnifierZoneLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		magnifierZoneLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

		magnifierZoneLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		magnifierZoneLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

		// VISIBLE puts the button at the bottom right of the panel, which is sized to the
		// magnifier square once drawing data exists. MINIMIZED moves the button to the top left
		// and lets the panel wrap its content.
		if (isVisible) {
			magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			if (drawingData != null) {
				magnifierZoneLayoutParams.height = drawingData.magnifierRect.height();
				magnifierZoneLayoutParams.width = drawingData.magnifierRect.width();
			}
		}
		else {
			magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}

		// The panel is anchored to the top in every mode, matching magnifierRect's origin at
		// (0,0).
		magnifierZoneLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		if (isVisible) {
			magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		else {
			magnifierButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}


		magnifierButton.setLayoutParams(magnifierButtonLayoutParams);
		magnifierZone.setLayoutParams(magnifierZoneLayoutParams);

	}


}
