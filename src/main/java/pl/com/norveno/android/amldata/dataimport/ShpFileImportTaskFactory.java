package pl.com.norveno.android.amldata.dataimport;

/**
 * Makes the task that imports the shapefiles of a forest data package. An extension registers its own factory,
 * which then serves every import.
 */
public abstract class ShpFileImportTaskFactory {

	private static ShpFileImportTaskFactory instance;

	public static synchronized ShpFileImportTaskFactory getInstance() {
		return instance;
	}

	public static synchronized void registerInstance(ShpFileImportTaskFactory factory) {
		instance = factory;
	}

	public abstract ShpFileImportTask createTask();
}
