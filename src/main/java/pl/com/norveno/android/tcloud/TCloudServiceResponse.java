package pl.com.norveno.android.tcloud;

import java.util.List;

/**
 * The services the TCloud server offers.
 */
public class TCloudServiceResponse {

    private final List<TCloudService> serviceList;

    public TCloudServiceResponse(List<TCloudService> serviceList) {
        this.serviceList = serviceList;
    }

    public List<TCloudService> getServiceList() {
        return serviceList;
    }

    /**
     * One service: name, description and the paths (after the server URL) of its GetData and
     * GetCapabilities operations.
     */
    public static class TCloudService {
        private final String name;
        private final String description;
        private final String getDataPath;
        private final String getCapabilitiesPath;

        public TCloudService(String name, String description, String getDataPath, String getCapabilitiesPath) {
            this.name = name;
            this.description = description;
            this.getDataPath = getDataPath;
            this.getCapabilitiesPath = getCapabilitiesPath;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getGetDataPath() {
            return getDataPath;
        }

        public String getGetCapabilitiesPath() {
            return getCapabilitiesPath;
        }
    }
}
