/*
 * Picks which WMTS service and layer to use for a screen resolution, from comma-separated lists in
 * the layer data whose positions correspond to one another.
 */
package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class WMTSHelper {
    private static final String WMTS_SERVICE_SEPARATOR = ",";

    /**
     * Parses the resolution limits and returns the entry at the first index i whose next limit is
     * below screenResolution, or the last entry when none is. With limits 100,50,10, a resolution
     * of 30 gives index 1, 60 gives 0 and 5 gives 2. A limit that is not a number makes
     * Double.valueOf throw NumberFormatException.
     */
    public static WMTSServiceAndLayer getMatchingServiceAndLayer(LayerWmts wmtsData, double screenResolution){
        String[] resolutionsStr = wmtsData.getLayerLimitResolutions().split(WMTS_SERVICE_SEPARATOR);
        if(resolutionsStr.length == 0)
            throw new IllegalStateException("No WMTS resolution configuration");
        double[] resolutions = new double[resolutionsStr.length];
        for(int x=0; x<resolutions.length; ++x){
            resolutions[x] = Double.valueOf(resolutionsStr[x]);
        }
        int i;
        for(i=0; i < resolutions.length-1; ++i){
            if(resolutions[i+1] < screenResolution){
                break;
            }
        }
        String[] servicesStr = wmtsData.getServices().split(WMTS_SERVICE_SEPARATOR);
        String[] layersStr = wmtsData.getWmtsLayers().split(WMTS_SERVICE_SEPARATOR);
        if(servicesStr.length != resolutionsStr.length)
            throw new IllegalStateException("Invalid WMTS configuration, resolutions list length must match " +
                    "services list length and layers list length");
        return new WMTSServiceAndLayer(layersStr[i], servicesStr[i]);

    }

    public static class WMTSServiceAndLayer {
        private String service;
        private String layer;

        /**
         * Takes the layer before the service, the reverse of the field order.
         */
        public WMTSServiceAndLayer(String layer, String service){
            this.service = service;
            this.layer = layer;
        }

        public String getService(){
            return service;
        }

        public String getLayer(){
            return layer;
        }
    }
}
