/*
 * LinearLayout that inflates view_option_chooser into itself and passes options and the listener
 * through to the OptionChooserScroll with id symbol_scroll. Both constructors inflate it in the
 * same way.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

public class OptionChooserView extends LinearLayout {
	
	private OptionChooserScroll pointSymbolsScroll;
	
	public OptionChooserView(Context context) {
		super(context);
		
		View view = inflate(context, R.layout.view_option_chooser, this);
		pointSymbolsScroll = (OptionChooserScroll)view.findViewById(R.id.symbol_scroll);
	}
	
	public OptionChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = inflate(context, R.layout.view_option_chooser, this);
		pointSymbolsScroll = (OptionChooserScroll)view.findViewById(R.id.symbol_scroll);
	}
	
	/**
	 * A null list makes the scroller throw IllegalStateException.
	 */
	public void setSymbolOptions(List<? extends OptionPreviewView> options)
	{
		pointSymbolsScroll.setOptions(options);
	}
	
	public void setOnSymbolChangedListener(OptionChooserScroll.OnOptionChangedListener listener)
	{
		pointSymbolsScroll.setOnSymbolChangesListener(listener);
	}

}
