/*
 * Toolbar item that starts layer measurement. When started, it gets the
 * StartLayerMeasurementCommand factory from the shared CommandFactoryContainer, creates a command
 * for the given map component and runs it at once.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class LayerMeasurementToolbarItem extends ToolbarItem implements MapToolStarter{

	public LayerMeasurementToolbarItem() {
		super(R.drawable.layer_measurement, R.string.gps_measurment_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// The cast throws ClassCastException if the factory returns a command of another type.
		StartLayerMeasurementCommand command = (StartLayerMeasurementCommand) CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class).createCommand(mapComponent);
		command.executeCommand();
	}
}
