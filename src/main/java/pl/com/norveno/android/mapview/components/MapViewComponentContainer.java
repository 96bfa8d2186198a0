package pl.com.norveno.android.mapview.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view components by class, in the order they were added.
 */
public class MapViewComponentContainer {

	private final List<MapViewComponent> components = new ArrayList<MapViewComponent>();

	public synchronized void addComponent(MapViewComponent component) {
		if (!components.contains(component)) {
			components.add(component);
		}
	}

	public synchronized boolean removeComponent(MapViewComponent component) {
		return components.remove(component);
	}

	/**
	 * @return the first component that is an instance of the class, or null
	 */
	public synchronized <T extends MapViewComponent> T getComponent(Class<T> componentClass) {
		for (MapViewComponent component : components) {
			if (componentClass.isInstance(component)) {
				return componentClass.cast(component);
			}
		}
		return null;
	}

	/**
	 * Hands the touch to the active components that listen for touches, in order, until one
	 * consumes it.
	 */
	public boolean touchHandle(View v, MotionEvent event) {
		List<MapViewComponent> copy;
		synchronized (this) {
			copy = new ArrayList<MapViewComponent>(components);
		}
		for (MapViewComponent component : copy) {
			if (component.isComponentActive() && component instanceof View.OnTouchListener
					&& ((View.OnTouchListener) component).onTouch(v, event)) {
				return true;
			}
		}
		return false;
	}
}
