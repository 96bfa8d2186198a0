/*
 * Draws a horizontal bar whose length is the signal-to-noise value as a fraction of 60, coloured
 * by strength band. setSnr caps the value and invalidates the view; onDraw turns it into a width
 * and picks a paint.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRBar extends View {
	
	private static final float MAX_SNR = 60;
	private int snr;
	private Paint goodSignalPaint;
	private Paint lowSignalPaint;
	private Paint mediumGoodSignalPaint;
	private Paint mediumLowSignalPaint;

	public GpsSNRBar(Context context) {
		super(context);
		prepare();
	}

	public GpsSNRBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	private void prepare() {

		goodSignalPaint = new Paint();
		goodSignalPaint.setAntiAlias(true);
		goodSignalPaint.setColor(getResources().getColor(R.color.good_signal_color));
		goodSignalPaint.setStyle(Paint.Style.FILL);
		
		mediumGoodSignalPaint = new Paint();
		mediumGoodSignalPaint.setAntiAlias(true);
		mediumGoodSignalPaint.setColor(getResources().getColor(R.color.medium_good_singal_color));
		mediumGoodSignalPaint.setStyle(Paint.Style.FILL);
		
		mediumLowSignalPaint = new Paint();
		mediumLowSignalPaint.setAntiAlias(true);
		mediumLowSignalPaint.setColor(getResources().getColor(R.color.medium_low_signal_color));
		mediumLowSignalPaint.setStyle(Paint.Style.FILL);
	
		lowSignalPaint = new Paint();
		lowSignalPaint.setAntiAlias(true);
		lowSignalPaint.setColor(getResources().getColor(R.color.low_signal_color));
		lowSignalPaint.setStyle(Paint.Style.FILL);
	}
	
	private Paint getPaintForSnr(float snr){
		
		// The bands are below 8 low, 8 to 15 medium-low, 16 to 24 medium-good, and 25 or more
		// good.
		if(snr < 8){
			return lowSignalPaint;
		}else if(snr < 16){
			return mediumLowSignalPaint;
		}else if (snr < 25){
			return mediumGoodSignalPaint;
		}else{
			return goodSignalPaint;
		}
		
	}

	public void setSnr(int snr) {
		// Values above MAX_SNR are capped, so the bar never grows past the view width.
		if(snr > MAX_SNR){
			snr = (int) MAX_SNR;
		}
		this.snr = snr;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final float snrRatio = snr/MAX_SNR; 
		// For example, an snr of 30 gives a ratio of 0.5, so on a 200 px wide canvas the bar is
		// 100 px and uses the good-signal paint.
		final float barWidth = canvas.getWidth() * snrRatio;
		
		Paint paint = getPaintForSnr(snr);
		canvas.drawRect(0, 0, barWidth, canvas.getHeight(), paint);
	}
}
