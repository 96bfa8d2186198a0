/*
 * Holds one globally registered factory for GotoObjectMapComponent, so that a registered subclass
 * can supply its own component. DEFAULT_INSTANCE provides the plain factory.
 */
package pl.com.norveno.android.mapview.components;

import pl.com.norveno.android.mapview.MapComponent;

public class GotoObjectMapComponentFactory {
	
	private static GotoObjectMapComponentFactory instance = null;
	/**
	 * Returns null until registerInstance has run.
	 */
	public static GotoObjectMapComponentFactory getInstancel() {
		return instance;
	}
	
	/**
	 * Accepts one non-null factory and throws on any second call, so registration has to come
	 * before anything reads the instance.
	 */
	public synchronized static void registerInstance(GotoObjectMapComponentFactory instance) {
		if(instance == null) {
			throw new IllegalArgumentException("Factory cannot be a null reference.");
		}
		
		if(GotoObjectMapComponentFactory.instance != null) {
			throw new IllegalStateException("Instance cannot be initialized twice.");
		}
		
		GotoObjectMapComponentFactory.instance = instance;
	}
	
	public static final GotoObjectMapComponentFactory DEFAULT_INSTANCE = new GotoObjectMapComponentFactory();
	
	protected GotoObjectMapComponentFactory() {}
	
	public GotoObjectMapComponent create(MapComponent mapComponent) {
		return new GotoObjectMapComponent(mapComponent);
	}
}
