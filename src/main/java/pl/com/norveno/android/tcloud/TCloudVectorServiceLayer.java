/*
 * Extends the plain service layer with the vector geometry type and feature count read for vector
 * entries; both fields are fixed at construction.
 */
package pl.com.norveno.android.tcloud;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class TCloudVectorServiceLayer extends TCloudServiceLayer {

    /**
     * Set from LayerVectorType.fromGeneralLayerType applied to the entry's type string.
     */
    private final LayerVector.LayerVectorType vectorType;
    private final int featuresCount;

    public TCloudVectorServiceLayer(String tCloudName, String name, String description, Long size, LayerVector.LayerVectorType vectorType, int featuresCount) {
        super(tCloudName, name, description, size);
        this.vectorType = vectorType;
        this.featuresCount = featuresCount;
    }

    public LayerVector.LayerVectorType getVectorType() {
        return vectorType;
    }
}
