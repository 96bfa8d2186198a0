/*
 * Toolbar item that starts layer measurement. It gets the StartLayerMeasurementCommand factory
 * from the shared CommandFactoryContainer, creates a command for the map component and executes it
 * immediately. Its icon comes from the mlas library resources and its title from this extension's
 * resources.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProMeasurementToolbarItem extends ToolbarItem
		implements MapToolStarter {

	/**
	 * Protected, so instances can only be created from this package or from subclasses.
	 */
	protected MLasProMeasurementToolbarItem() {
		super(R.drawable.layer_measurement, pl.com.norveno.android.libs.mlasextension.R.string.layerMeasurementTool_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		StartLayerMeasurementCommand command = (StartLayerMeasurementCommand) CommandFactoryContainer
				.getInstance()
				.getFactory(StartLayerMeasurementCommandFacotry.class)
				.createCommand(mapComponent);
		command.executeCommand();
	}

}
