/*
 * Builds the extended goto-object component, so components created through this factory get the
 * 100000 limit instead of the base one.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;

public class GotoObjectExtendedMapComponentFactory extends GotoObjectMapComponentFactory {

    @Override
    public GotoObjectMapComponent create(MapComponent parent) {
        return new GotoObjectExtendedMapComponent(parent);
    }

}
