package pl.com.norveno.android.mapview.components;

/**
 * A component kept in the map component's {@link MapViewComponentContainer}. A component that also
 * implements View.OnTouchListener gets the map view's touches while it is active.
 */
public interface MapViewComponent {

	boolean isComponentActive();
}
