/*
 * Holds a MapComponent in a Command. Instances are created with the constructor or through
 * FACTORY, which casts its first vararg to MapComponent.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.mapview.MapComponent;

public class StartLayerMeasurementCommand implements Command {

    public static final StartLayerMeasurementCommandFacotry FACTORY = new Factory();

    protected final MapComponent mapComponent;

    public StartLayerMeasurementCommand(MapComponent mc) {
        mapComponent = mc;
    }

    @Override
    public void executeCommand() {
    }

    private static class Factory implements StartLayerMeasurementCommandFacotry {

        @Override
        public StartLayerMeasurementCommand createCommand(Object... args) {
            // args[0] must be a MapComponent; an empty array throws ArrayIndexOutOfBoundsException
            // and a wrong type throws ClassCastException.
            return new StartLayerMeasurementCommand((MapComponent) args[0]);
        }
    }
}
