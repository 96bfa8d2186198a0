package pl.com.norveno.android.tcloud;

import java.util.List;

/**
 * A service's layers and the size in bytes of the base package downloaded with any of them.
 */
public class TCloudServiceLayersResponse {

    private final List<TCloudServiceLayer> layerList;
    private final long basePackageSize;

    public TCloudServiceLayersResponse(List<TCloudServiceLayer> layerList, long basePackageSize) {
        this.layerList = layerList;
        this.basePackageSize = basePackageSize;
    }

    public List<TCloudServiceLayer> getLayerList() {
        return layerList;
    }

    public long getBasePackageSize() {
        return basePackageSize;
    }
}
