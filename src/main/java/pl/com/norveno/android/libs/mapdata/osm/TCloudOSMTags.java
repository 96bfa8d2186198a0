/*
 * Holds element names of the layer description format as string constants; the three readers
 * alongside it use their own string literals with the same names.
 */
package pl.com.norveno.android.libs.mapdata.osm;

public class TCloudOSMTags {

   public static final String ROOT_TAG = "LayerInfo";
   public static final String LAYER_TAG = "Layer";
   /**
    * LAYER_NAME, FEATURE_NAME and FIELD_NAME_TAG share one value, as do LAYER_TITLE and
    * FIELD_TITLE_TAG, because the same element name occurs at different depths.
    */
   public static final String LAYER_NAME = "Name";
   /**
    * The layer reader has no branch for LayerType or Abstract, so such elements are skipped.
    */
   public static final String LAYER_TYPE = "LayerType";
   public static final String LAYER_TITLE = "Title";
   public static final String LAYER_ENCODING = "Encoding";
   public static final String LAYER_SRS = "SRS";
   public static final String LAYER_FIELD_LIST = "FieldList";
   public static final String LAYER_GEOMETRY_TYPE = "GeometryType";
   public static final String LAYER_ABSTRACT = "Abstract";
   public static final String FEATURE_TAG = "FeatureType";
   public static final String FEATURE_NAME = "Name";
   public static final String FEATURE_DATA_SOURCE = "DataSource";
   public static final String FIELD_TAG = "Field";
   public static final String FIELD_NAME_TAG = "Name";
   public static final String FIELD_TITLE_TAG = "Title";
   public static final String FIELD_TYPE_TAG = "Type";
   public static final String FIELD_VISIBLE_TAG = "Visible";
   public static final String FIELD_LENGTH_TAG = "Length";
   /**
    * Lang is read by TCloudOSMMapDefReader from the style description format, not from the layer
    * format.
    */
   public static final String LANG_TAG = "Lang";
}
