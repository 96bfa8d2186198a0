package pl.com.norveno.android.tcloud;

/**
 * One layer a TCloud service offers: its id on the server, shown name, description and package
 * size in bytes.
 */
public class TCloudServiceLayer {

    private final String tCloudName;
    private final String name;
    private final String description;
    private final Long size;

    public TCloudServiceLayer(String tCloudName, String name, String description, Long size) {
        this.tCloudName = tCloudName;
        this.name = name;
        this.description = description;
        this.size = size;
    }

    public String getTCloudName() {
        return tCloudName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getSize() {
        return size;
    }
}
