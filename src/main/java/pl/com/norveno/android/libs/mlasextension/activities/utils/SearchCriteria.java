package pl.com.norveno.android.libs.mlasextension.activities.utils;

/**
 * A searchable attribute: its id, the name of its layer and its own name.
 */
public class SearchCriteria {
    private final int attributeId;
    private final String layer;
    private final String attribute;

    public SearchCriteria(int attributeId, String layer, String attribute) {
        this.attributeId = attributeId;
        this.layer = layer;
        this.attribute = attribute;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getLayer() {
        return layer;
    }

    public String getAttribute() {
        return attribute;
    }
}
