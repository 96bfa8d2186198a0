/*
 * Starts layer measurement by broadcasting the start-measurement action on the map component's
 * local broadcast manager, after ensuring a multimedia storage instance is registered. Its factory
 * expects a MapComponent as the first argument.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;

public class StartExtLayerMeasurementCommand extends
		StartLayerMeasurementCommand {

	public final static StartLayerMeasurementCommandFacotry FACTORY = new StartExtLayerMeasurementCommand.Factory();

	public StartExtLayerMeasurementCommand(MapComponent mc) {
		super(mc);
	}

	@Override
	public void executeCommand() {
		// Registration happens only when no instance exists, so repeated starts keep the same
		// storage. It uses the application context of the map component passed to the constructor.
		if (MultimediaStorage.getInstance() == null) {
			MultimediaStorage.registerInstance(mapComponent.getAppContext());
		}
		// No backupFilePath extra is added, unlike the restore path in the unfinished measurement
		// dialog.
		Intent startMeasureIntent = new Intent(
				"mapView:startLayerMeasurement");
		MapComponent.getInstance().getLocalBroadcastManager()
				.sendBroadcast(startMeasureIntent);
	}

	private static class Factory implements
			StartLayerMeasurementCommandFacotry {
		@Override
		public StartExtLayerMeasurementCommand createCommand(Object... args) {
			return new StartExtLayerMeasurementCommand((MapComponent) args[0]);
		}

	}
}
