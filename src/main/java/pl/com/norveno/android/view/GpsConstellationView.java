/*
 * Draws a polar sky plot of satellites, with north at the top and the horizon on the outer ring.
 * setSattelites stores a list and asks for a redraw. draw then paints the range rings and axes,
 * maps each satellite's azimuth and elevation to a canvas point through PositionToCanvas, and
 * draws a constellation flag and the satellite number there. prepare builds the paints, the flag
 * bitmaps and an empty list once per construction, so draw never sees a null list.
 */
package pl.com.norveno.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsConstellationView extends View {

	private static final String NORTH_SYMBOL = "N"; //$NON-NLS-1$
	/**
	 * Fraction of the canvas width kept free on each side; drawBackground and PositionToCanvas
	 * must use the same value, or the satellites and the rings will not line up.
	 */
	private static final float PADDING = 0.05f;
	private static final float SATELLITE_TEXT_PADDING = 6;

	private Paint backgroundPaint;
	private Paint textPaint;
	private Paint bigTextPaint;
	private Paint defaultPaint;
	
	private List<Satellite> satellites;
	private Bitmap usFlag;
	private Bitmap ruFlag;
	private Bitmap cnFlag;
	private Bitmap euFlag;
	private int satelliteCircleSize;
	private int fixedSatelliteTextColor;

	public GpsConstellationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	public GpsConstellationView(Context context) {
		super(context);
		prepare();
	}

	/**
	 * A null list is ignored and the previous satellites stay on screen. postInvalidate lets this
	 * be called off the UI thread.
	 */
	public void setSattelites(List<Satellite> sats) {
		if (sats != null) {
			satellites = sats;
			this.postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, so the view is measured as a square, which
		// the circular plot relies on.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn before layout has given the view a size.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		drawBackground(canvas);
		Rect bounds = new Rect();
		for (Satellite satellite : satellites) {
			if(satellite.prn != null){
				// Satellites without a PRN are skipped above; for the rest, azimuth and elevation
				// become pixel coordinates.
				Coordinate satellitePos = PositionToCanvas(satellite.azimuth.floatValue(),
						satellite.elevation.floatValue(), canvas.getWidth(), canvas.getHeight());
				final String satValue = String.valueOf(satellite.prn);
				textPaint.getTextBounds(satValue, 0, satValue.length(), bounds);
				if (satellite.inFix) {
					textPaint.setColor(fixedSatelliteTextColor);
				} else {
					textPaint.setColor(Color.RED);
				}
				
				Bitmap sateliteFlag; 
				// The constant is the receiver of equals, so a null constellation falls through to
				// the US flag, like any other unmatched value.
				if(Satellite.Constellation.GLONASS.equals(satellite.constellation)){
					sateliteFlag = ruFlag;
				}else if(Satellite.Constellation.BEIDOU.equals(satellite.constellation)){
					sateliteFlag =cnFlag;
				}else if(Satellite.Constellation.GALILEO.equals(satellite.constellation)){
					sateliteFlag =euFlag;
				}else{
					sateliteFlag = usFlag;
				}
				// The flag bitmap is satelliteCircleSize square, so subtracting half the size
				// centres it on the computed position.
				canvas.drawBitmap(sateliteFlag, (float)(satellitePos.x - (satelliteCircleSize/2)), (float)(satellitePos.y - (satelliteCircleSize/2)), defaultPaint);
				if(satellitePos.x + satelliteCircleSize + bounds.width() > canvas.getWidth()){
					// if satellite text is partially or fully out of canvas (on the edge) draw it left side
					canvas.drawText(satValue, (float)satellitePos.x -(satelliteCircleSize/2) -bounds.width() - SATELLITE_TEXT_PADDING, (float)satellitePos.y + bounds.height() / 2, textPaint);
				}else{
					// The label normally sits to the right of the flag, and adding half the text
					// height puts its baseline near the flag's vertical centre.
					canvas.drawText(satValue, (float)satellitePos.x +(satelliteCircleSize/2) +SATELLITE_TEXT_PADDING, (float)satellitePos.y + bounds.height() / 2, textPaint);
				}
			}
		}
	}

	private void prepare() {
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(Color.DKGRAY);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(getResources().getDimension(R.dimen.satellite_text_size));

		bigTextPaint = new Paint();
		bigTextPaint.setAntiAlias(true);
		bigTextPaint.setStyle(Paint.Style.FILL);
		bigTextPaint.setColor(Color.GRAY);
		bigTextPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.big_text_size));
		
		defaultPaint = new Paint();
		
		fixedSatelliteTextColor = getResources().getColor(R.color.fix_satellite_color); 
		satelliteCircleSize = getResources().getDimensionPixelOffset(R.dimen.satellite_circle_size);
		satellites = new ArrayList<Satellite>();
		
		usFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_us);
		// Each flag is scaled to a satelliteCircleSize square once here, so draw can blit it
		// without rescaling.
		usFlag = Bitmap.createScaledBitmap(usFlag, satelliteCircleSize, satelliteCircleSize, true);
		ruFlag  = BitmapFactory.decodeResource(getResources(), R.drawable.flag_ru);
		ruFlag = Bitmap.createScaledBitmap(ruFlag, satelliteCircleSize, satelliteCircleSize, true);
		cnFlag  = BitmapFactory.decodeResource(getResources(), R.drawable.flag_cn);
		cnFlag = Bitmap.createScaledBitmap(cnFlag, satelliteCircleSize, satelliteCircleSize, true);
		euFlag  = BitmapFactory.decodeResource(getResources(), R.drawable.flag_eu);
		euFlag = Bitmap.createScaledBitmap(euFlag, satelliteCircleSize, satelliteCircleSize, true);
	}

	private void drawBackground(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		int padding = (int) (canvas.getWidth() * PADDING);

		int baseSize = (canvas.getWidth() / 2) - padding;

		// The four rings sit at the full radius and at 3/4, 1/2 and 1/4 of it, which under
		// PositionToCanvas match elevations 0, 22.5, 45 and 67.5 degrees.
		canvas.drawCircle(w / 2, h / 2, baseSize, backgroundPaint);
		canvas.drawCircle(w / 2, h / 2, (baseSize * 3) / 4, backgroundPaint);
		canvas.drawCircle(w / 2, h / 2, baseSize / 2, backgroundPaint);
		canvas.drawCircle(w / 2, h / 2, baseSize / 4, backgroundPaint);

		canvas.drawLine(padding, h / 2, w - padding, h / 2, backgroundPaint);
		canvas.drawLine(w / 2, padding, w / 2, h - padding, backgroundPaint);

		Rect bounds = new Rect();
		bigTextPaint.getTextBounds(NORTH_SYMBOL, 0, NORTH_SYMBOL.length(), bounds);

		// The baseline is at least one text height down, so the N is not clipped at the top edge,
		// and otherwise sits about half a glyph below the padding.
		final int startHeight = Math.max(bounds.height(), (bounds.height() / 2) + padding);
		canvas.drawText(NORTH_SYMBOL, w / 2 - bounds.width() / 2, startHeight, bigTextPaint);
	}

	/**
	 * The point is placed straight above the centre at a distance that shrinks as elevation grows,
	 * then rotated about the centre by the azimuth. For a width of 200, the padding is 10 and the
	 * radius is 90; elevation 45 gives h = 0.5*90+10 = 55, so the point is (100,55). With azimuth
	 * 90, the rotation on a y-down canvas moves it to (145,100), on the right. Elevation 0 lands
	 * on the outer ring, and elevation 90 lands on the centre.
	 */
	private Coordinate PositionToCanvas(double Azimuth, double Elevation, int bmpW, int bmpH) {
		Coordinate temp = new Coordinate();

		double EL_proc = Elevation / 90f;

		double realPadding = bmpW * PADDING;

		double h = (EL_proc * ((bmpW / 2) - realPadding)) + realPadding;
		Coordinate s = new Coordinate(bmpW / 2, h);

		AffineTransformation at2 = AffineTransformation.rotationInstance(Math.toRadians(Azimuth), bmpW / 2, bmpH / 2);
		at2.transform(s, temp);
		return temp;
	}
}
