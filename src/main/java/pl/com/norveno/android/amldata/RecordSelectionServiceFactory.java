/*
 * Holds one application-wide factory that must be registered once through registerInstance;
 * getInstance returns null until then. Each factory lazily builds a single
 * JSqliteRecordSelectionService and returns it on every later call.
 */
package pl.com.norveno.android.amldata;

public class RecordSelectionServiceFactory {
	/**
	 * Independent of the registered instance; it is not returned by getInstance unless passed to
	 * registerInstance.
	 */
	public static final RecordSelectionServiceFactory DEFAULT_INSTANCE = new RecordSelectionServiceFactory();
	private static RecordSelectionServiceFactory instance = null;
	private RecordSelectionService service = null;
	
	protected RecordSelectionServiceFactory() {
	}
	
	public static RecordSelectionServiceFactory getInstance() {
		return instance;
	}
	
	/**
	 * Rejects null and any second registration, so the first factory registered stays for the life
	 * of the process.
	 */
	public synchronized static void registerInstance(RecordSelectionServiceFactory factory) {
		if (factory == null) {
			throw new IllegalArgumentException("Service cannot be a null value.");
		}
		if (instance != null) {
			throw new IllegalStateException("Service instance cannot be registered twice.");
		}
		instance = factory;
	}
	
	public RecordSelectionService getService() {
		// Locking on the factory ensures concurrent first calls create only one service.
		synchronized (this) {
			if (service == null) {
				service = new JSqliteRecordSelectionService();
			}
		}
		return service;
	}
}
