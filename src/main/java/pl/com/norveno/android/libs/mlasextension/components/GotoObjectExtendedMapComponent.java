/*
 * Raises the goto-object limit of the base map component to 100000 by overriding its limit getter,
 * and leaves all other behaviour to the base class.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectExtendedMapComponent extends GotoObjectMapComponent {

    private static final int MAX_GOTO_POINTS_LIMIT = 100000;

    public GotoObjectExtendedMapComponent(MapComponent parent) {
        super(parent);
    }

    @Override
    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_POINTS_LIMIT;
    }
}
