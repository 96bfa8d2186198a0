/*
 * Base class for square image previews used as chooser options. It applies equal padding on all
 * sides from a dimension resource. It gives the option size from a second dimension, both per
 * instance and statically; the scroller uses the static form for its widths.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.com.norveno.android.libs.mlas.R;

public abstract class OptionPreviewView extends ImageView {

	public OptionPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
	}
	
	public OptionPreviewView(Context context) {
		super(context);
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
	}
	
	protected int getPadding()
	{
		return getResources().getDimensionPixelSize(R.dimen.option_preview_padding);
	}
	
	/**
	 * Side length left for drawing after padding on both sides; for example, size 60 and padding 6
	 * leave 48.
	 */
	protected int getCanvasSize()
	{
		return getSize() - 2*getPadding();
	}
	
	/**
	 * New black anti-aliased Paint for subclasses to draw with.
	 */
	protected Paint prepareDefaultPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		return paint;
	}

	public int getSize()
	{
		return getResources().getDimensionPixelSize(R.dimen.option_preview_size);
	}

	static public int getViewSize(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.option_preview_size);
	}
}
