/*
 * Process-wide registry of GpsReader components. initInstance must run first: it stores the app
 * context, creates the singleton and initialises GpsProperties; until then getInstance returns
 * null. Readers receive that context when they are registered and keep their order of
 * registration.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentFactory {

	static final boolean DEBUG = false;

	private static Context context;
	private static GpsComponentFactory instance = null;

	private ArrayList<GpsReader> components;
	
	private boolean availabilityOfGpsInfoPanel = false;
	
	public synchronized static GpsComponentFactory getInstance() {
		return instance;
	}

	public ArrayList<GpsReader> getRegisteredGpsComponents() {
		return components;
	}
	
	public GpsReader getDefaultGpsComponent() {
		// The first registered reader is the default. This fails if nothing was registered yet,
		// because the list is null until the first registration.
		return components.get(0);
	}
	
	/**
	 * Returns the first reader whose name resource matches, and throws IllegalArgumentException
	 * when none does.
	 */
	public GpsReader getGpsComponentByResId(int resId) {
		for (GpsReader gpsCpm : components) {
			if (gpsCpm.getNameResId() == resId) {
				return gpsCpm;
			}
		}
		throw new IllegalArgumentException("GpsComponentFactory - no such resId");
	}

	public synchronized static void initInstance(Context appContext) {
		context = appContext;
		// Calling this again replaces the singleton, which drops every earlier registration and
		// the panel flag.
		instance = new GpsComponentFactory();
		initPreferences(appContext);
	}

	public synchronized void registerGpsComponent(GpsReader gpsComponent) {
		if (components == null)
			components = new ArrayList<GpsReader>();
		gpsComponent.setAppContext(context);
		components.add(gpsComponent);
	}
	
	public synchronized void setAvailabilityOfGpsInfoPanel(boolean value) {
		this.availabilityOfGpsInfoPanel = value;
	}

	public boolean isGpsInfoPanelAvailable() {
		return availabilityOfGpsInfoPanel;
	}

	private static void initPreferences(Context appContext) {
		GpsProperties.initInstance(appContext);
	}
}
