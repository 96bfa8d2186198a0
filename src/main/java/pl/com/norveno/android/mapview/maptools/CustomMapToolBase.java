/*
 * Gives map tools a way to place their own buttons on a map view's toolbar and take them off again
 * when the tool ends. Each button created through the add methods is recorded in mapToolbarViews
 * at once, while its insertion into the toolbar layout is posted to the UI thread. executeTool
 * calls addMapToolbarItems, whose base version adds a stop button that ends the tool through
 * finish(). finishTool then restores the magnifier, posts removal of the recorded buttons and
 * shows the scale bar again. Magnifier changes are requested through local broadcasts, and while
 * the tool runs the scale bar is shown only in landscape.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public abstract class CustomMapToolBase extends MapToolBase implements CustomMapTool {

    private static final String TAG = CustomMapToolBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Every view this tool has put on the toolbar, kept so that clearToolbar or
     * removeMapToolbarItems take out exactly those views; entries are added on the calling thread
     * as each button is created.
     */
    private final ArrayList<View> mapToolbarViews = new ArrayList<>();
    
    protected CustomMapToolBase() { }

    /**
     * Restores saved state through the parent class.
     */
    protected CustomMapToolBase(Bundle inState) {
        super(inState);
    }

    /**
     * Ignores activity results by default.
     */
    @Override
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Another instance of the same concrete class can't replace this tool, while a tool of any
     * other class can; for example, a second ExtentPickerTool offered to a running
     * ExtentPickerTool gets false. A null tool is rejected with an exception.
     */
    @Override
    public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
        if (tool == null) throw new IllegalArgumentException("Tool cannot be a null value.");
        return !this.getClass().equals(tool.getClass());
    }

    /**
     * Builds the button, records it, then posts the actual insertion into the toolbar layout to
     * the UI thread, so the returned button may not be attached yet when this returns.
     */
    public ImageButton addImageButtonToMapToolbar(
            MapViewBaseWithToolbar mapView,
            final Integer backgroundRes,
            final int iconResId,
            boolean isSmall,
            View.OnClickListener onClick,
            View.OnLongClickListener onLongClickListener) {

        final ImageButton imageButton = createImageButtonForMapToolbar(mapView, backgroundRes, iconResId, isSmall, onClick, onLongClickListener);
        mapToolbarViews.add(imageButton);

        // The button travels as the runnable's param and is read back there as the item to add.
        mapView.runOnUiThread(new RunnableWithParam<ImageView>(imageButton) {
            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);
            }
        });
        return imageButton;
    }

    /**
     * Creates a square button whose side is the small or big map button dimension, with the same
     * margin on all four sides; a null backgroundRes falls back to the shared tool button
     * selector. The icon resource id is also stored as the view tag.
     */
    protected ImageButton createImageButtonForMapToolbar(MapViewBase mapView, Integer backgroundRes, int iconResId, boolean isSmall, View.OnClickListener onClick, View.OnLongClickListener onLongClickListener) {
        ImageButton imageButton = new ImageButton(mapView.getContext());
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setBackgroundResource(backgroundRes == null ? R.drawable.tool_button_background_selector : backgroundRes);
        imageButton.setImageResource(iconResId);
        imageButton.setTag(iconResId);

        Resources res = mapView.getResources();
        int mapButtonSizePix = res.getDimensionPixelSize(isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mapButtonSizePix, mapButtonSizePix);

        int marginPix = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
        layoutParams.setMargins(marginPix, marginPix, marginPix, marginPix);
        imageButton.setLayoutParams(layoutParams);

        imageButton.setOnClickListener(onClick);
        // A null long-click listener is skipped, leaving the button's default long-click
        // behaviour.
        if (onLongClickListener != null) imageButton.setOnLongClickListener(onLongClickListener);
        return imageButton;
    }

    /**
     * Inflates the button from the given layout with the current map view's context and registers
     * only the listeners that are non-null. It then records the button and posts its insertion
     * into the passed map view's toolbar to the UI thread.
     */
    public MultiImageButton addMultiImageButtonToMapToolbar(
            MapViewBaseWithToolbar mapView,
            int layoutRes,
            View.OnClickListener onClick,
            MultiImageButton.MultiImageButtonSwitchListener switchListener ) {

        LayoutInflater inflater = (LayoutInflater) getMapView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final MultiImageButton imageButton = (MultiImageButton)inflater.inflate(layoutRes, null);
        if(onClick != null)
            imageButton.registerMultiImageClickListener(onClick);
        if(switchListener != null)
            imageButton.registerMultiImageButtonSwitchListener(switchListener);

        mapToolbarViews.add(imageButton);

        getMapView().runOnUiThread(new RunnableWithParam<ImageView>(imageButton) {
            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);
            }
        });
        return imageButton;
    }

    /**
     * Removes the recorded views straight away on the calling thread instead of posting to the UI
     * thread, then forgets them; with no map view the list is still cleared. A map view without a
     * toolbar raises an exception before the list is cleared.
     */
    protected void clearToolbar() {
        MapViewBase mapView = getMapView();
        if (mapView != null) {
            if (mapView instanceof MapViewBaseWithToolbar) {
                for (View toolbarView : mapToolbarViews) {
                    ((MapViewBaseWithToolbar) mapView).getMapToolbarLayout().removeItem(toolbarView);
                }
            } else {
                throw new IllegalStateException("Cannot clear toolbars on non MapViewToolbar instances");
            }
        }
        mapToolbarViews.clear();
    }

    /**
     * Implement this method in subclasses to add your own buttons to the map toolbar.
     * Remember to call super() implementation.
     *
     * @param mapView map view whose toolbar receives the buttons
     * @return true if methods was successfull
     */
    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // adjust visibility of scale to current orientation
        if( mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            setVisibilityOfScaleBar(true);
        else
            setVisibilityOfScaleBar(false);

        // The scale bar is set before this type check, so a map view without a toolbar still has
        // its scale bar changed before the exception.
        if (!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add toolbar items to non MapView instances");
        }
        // The stop button follows any buttons a subclass added before calling super, and a click
        // ends the tool through stopCustomTool.
        addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null, R.drawable.stop, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View image) {
                        stopCustomTool();
                    }
                }, null
        );
        return true;
    }

    /**
     * Acts only when a map view is attached; the toolbar buttons are added first, and the scale
     * bar setting is applied again once they are in place.
     */
    @Override
    protected void executeTool() {
        MapViewBase mapView = getMapView();
        if (mapView != null) {
            addMapToolbarItems(mapView);

            // adjust visibility of scale to current orientation
            if( mapView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                setVisibilityOfScaleBar(true);
            else
                setVisibilityOfScaleBar(false);
        }
    }

    /**
     * The parent's finish steps run before the magnifier is restored and this tool's buttons are
     * taken down. The removal itself is posted to the UI thread, and the scale bar is then made
     * visible whatever the orientation.
     */
    @Override
    protected void finishTool() {
        super.finishTool();
        restoreMapMagnifier();
        
        MapViewBase mapView = getMapView();
        if (mapView != null) {
            if (mapView instanceof MapViewBaseWithToolbar) {
                removeMapToolbarItems((MapViewBaseWithToolbar) mapView);
            } else {
                throw new IllegalStateException("Cannot execute tool on non MapView toolbar instances");
            }
        }
        setVisibilityOfScaleBar(true);
    }

    private void setVisibilityOfScaleBar(boolean visible){
        if( !isRecycled() ) // a recycled tool no longer touches the map view
            getMapView().setVisibilityOfScaleBar(visible);
    }
    
    /**
     * Removing the views and clearing the list both happen inside the posted runnable, so the list
     * still holds the views until the UI thread runs it.
     */
    protected void removeMapToolbarItems(final MapViewBaseWithToolbar mapView) {

        mapView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View toolbarView : mapToolbarViews) {
                    mapView.getMapToolbarLayout().removeItem(toolbarView);
                }
                mapToolbarViews.clear();
            }
        });
    }

    /**
     * Asks the map view, by local broadcast, to restore its magnifier; finishTool calls this each
     * time the tool ends.
     */
    protected void restoreMapMagnifier() {
        getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:restoreMagnifier"));
    }
    
    /**
     * Sends the enum names as strings, asking for a visible magnifier that previews the touch
     * point.
     */
    protected final void showMapMagnifier() {
        Intent showMagnifierIntent = new Intent("mapView:updateMagnifier");
        showMagnifierIntent.putExtra("magnifierPreviewSource", MapViewMagnifier.PreviewSource.TOUCH_POINT.toString());
        showMagnifierIntent.putExtra("magnifierVisibilityMode", MapViewMagnifier.VisibilityMode.VISIBLE.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(showMagnifierIntent);
    }
    
    /**
     * Changes only the preview source; unlike showMapMagnifier, no visibility mode extra is sent.
     */
    protected final void setMagnifierPreviewSource(MapViewMagnifier.PreviewSource previewSource) {
        Intent showMagnifierIntent = new Intent("mapView:updateMagnifier");
        showMagnifierIntent.putExtra("magnifierPreviewSource", previewSource.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(showMagnifierIntent);
    }

    /**
     * Called by the stop button; the base version just finishes the tool.
     */
    protected void stopCustomTool() {
        finish();
    }
    
}
