/*
 * Shows a loading screen inflated from a layout, with a progress bar, a message and an optional
 * cancel button. The showCancelButton XML attribute, which defaults to true, hides the button and
 * its separator when false. Click listeners attach to the cancel button rather than the whole
 * view.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public class LoadingScreenView extends RelativeLayout {

	private View progressBar;
	private TextView messageView;
	private View cancelButton;
	private boolean showCancelButton=true;
	
	public LoadingScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_loading_screen, this);
		progressBar = findViewById(R.id.loading_bar);
		cancelButton = findViewById(R.id.cancel);
		messageView = (TextView)findViewById(R.id.message);
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingScreenView, 0, 0);
		
		try{
			// The TypedArray is recycled in finally, so it is released even if reading the
			// attribute throws.
			showCancelButton = a.getBoolean(R.styleable.LoadingScreenView_showCancelButton, true);
		}finally{
			a.recycle();
		}
		if(!showCancelButton){
			cancelButton.setVisibility(View.GONE);
			final View separator = findViewById(R.id.cancel_button_separator);
			separator.setVisibility(View.GONE);
		}
	}
	
	public void setMessage(String message){
		progressBar.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}
	
	public void setMessageNoProgress(String message){
		// INVISIBLE rather than GONE keeps the bar's space, so the message does not shift
		// position.
		progressBar.setVisibility(View.INVISIBLE);
		messageView.setText(message);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		cancelButton.setOnClickListener(l);
	}
}
