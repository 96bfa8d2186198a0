/*
 * Wires the map's zoom-in and zoom-out buttons to the parent view. A short click zooms one step. A
 * long click calls zoomInToOneKilometer or zoomOutToFullExtent. setZoomButtonsState switches the
 * zoom-out button between a default layout and, in portrait only, a layout raised above its usual
 * spot. The buttons' rectangles are captured in the constructor and can be replaced through
 * setters; this class only stores and returns them.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

public class ZoomButtonGUIManager implements View.OnClickListener, View.OnLongClickListener {
	private final View zoomInButton;
	private final View zoomOutButton;
	private final MapViewBase parent;
	private final int buttonSizeSmall;
	private final int buttonSizeBig;

	private boolean zoomButtonsDefaultState = true;

	private Rect positionOfZoomInButton;
	private Rect positionOfZoomOutButton;

	public ZoomButtonGUIManager(MapViewBase parent) {
		this.parent = parent;
		zoomInButton = parent.findViewById(R.id.map_view_zoomInButton);
		zoomOutButton = parent.findViewById(R.id.map_view_zoomOutButton);

		// Zoom in button
		zoomInButton.setOnClickListener(this);
		zoomInButton.setOnLongClickListener(this);
		// Bounds are read at construction; before the first layout pass getLeft, getTop, getRight
		// and getBottom all return 0.
		setPositionOfZoomInButton(new Rect(zoomInButton.getLeft(), zoomInButton.getTop(), zoomInButton.getRight(),
				zoomInButton.getBottom()));

		// Zoom out button
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setOnLongClickListener(this);
		setPositionOfZoomOutButton(new Rect(zoomOutButton.getLeft(), zoomOutButton.getTop(), zoomOutButton.getRight(),
				zoomOutButton.getBottom()));

		// Pixel sizes from dimension resources: the small size is the default button size, and the
		// big size is the base of the portrait offset.
		buttonSizeSmall = parent.getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
		buttonSizeBig = parent.getResources().getDimensionPixelSize(R.dimen.map_button_size_big);

	}
	
	public void setButtonsEnabled(boolean enabled) {
		zoomInButton.setEnabled(enabled);
		zoomOutButton.setEnabled(enabled);
	}

	public void setPositionOfZoomOutButton(Rect positionOfZoomOutButton) {
		this.positionOfZoomOutButton = positionOfZoomOutButton;
	}

	public void setPositionOfZoomInButton(Rect positionOfZoomInButton) {
		this.positionOfZoomInButton = positionOfZoomInButton;
	}

	public Rect getPositionOfZoomInButton() {
		return positionOfZoomInButton;
	}

	public Rect getPositionOfZoomOutButton() {
		return positionOfZoomOutButton;
	}

	public void setZoomButtonsState(boolean state) {
		zoomButtonsDefaultState = state;
		
		// true restores the default layout; false raises the button in portrait, and in other
		// orientations it also falls back to the default.
		if (zoomButtonsDefaultState) {
			restartZoomButtons();
		} else {
			moveZoomButtons();
		}
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonsDefaultState;
	}

	/**
	 * Same as restartZoomButtons() but for vertical orientation
	 */
	private void moveZoomButtons() {
		//be sure that we have vertical orientation
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//another button height
			int offset = buttonSizeBig;
			//add spaces between buttons - 50%
			offset = (int) Math.ceil(offset * 1.5f);

			// Example: buttonSizeBig of 48 px gives ceil(48 × 1.5) = 72 px of extra bottom margin.
			ViewGroup.LayoutParams params = zoomOutButton.getLayoutParams();
			//check if it's relative layout params
			if (params instanceof RelativeLayout.LayoutParams) {
				// The current params are copied, so the offset is added to whatever bottom margin
				// the button has now. If the params are not RelativeLayout params, nothing
				// changes.
				RelativeLayout.LayoutParams zoomOutParams = new RelativeLayout.LayoutParams(params);
				zoomOutParams.setMargins(zoomOutParams.leftMargin, zoomOutParams.topMargin,
						zoomOutParams.rightMargin, zoomOutParams.bottomMargin + offset);
				zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

				zoomOutButton.setLayoutParams(zoomOutParams);
			}
		} else {
			// in other orientation restart margins
			restartZoomButtons();
		}
	}


	/**
	 * Resets the zoom out button layout to default size and zero margins
	 */
	private void restartZoomButtons() {
		// Fresh params discard any offset from moveZoomButtons: the button is small × small,
		// pinned bottom-right, with zero margins.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSizeSmall, buttonSizeSmall);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, 0, 0);

		zoomOutButton.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id, so this one listener serves both buttons.
		final int viewId = v.getId();
		if (viewId == R.id.map_view_zoomInButton) {
			parent.zoomInOnce();
		} else if (viewId == R.id.map_view_zoomOutButton){
			parent.zoomOutOnce();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		final int viewId = v.getId();
		// Returns true only for the two zoom buttons, which consumes the long press so no click
		// follows; any other view returns false.
		if (viewId == R.id.map_view_zoomInButton) {
			parent.zoomInToOneKilometer();
		} else if (viewId == R.id.map_view_zoomOutButton){
			parent.zoomOutToFullExtent();
		} else {
			return false;
		}
		return true;
	}
}
