/*
 * Maps one row of table layer_wmts to the settings of a WMTS tile layer: base URL, services, tile
 * matrix template and set, layer names, CRS, native zoom range, and optional headers and
 * attribution. The zoom helpers treat levels above zoomMax, up to zoomMax plus virtualLevels, as
 * virtual levels and report how far each one lies above the native maximum. Extra headers are kept
 * in one long text column and parsed into WmtsExtraHeader objects on demand.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerWmts.TABLE_NAME)
public class LayerWmts extends LayerData {
	public static final String TABLE_NAME = "layer_wmts";

	public static final String BASE_URL = "base_url";		
	public static final String SERVICES = "services";
	public static final String LAYER_LIMIT_RESOLUTIONS = "layer_limit_resolutions";
	public static final String CRS = "crs";
	public static final String TYPE = "type";
	public static final String ZOOM_MIN = "zoom_min";
	public static final String ZOOM_MAX = "zoom_max";
	public static final String VIRTUAL_LEVELS = "virtual_levels";
	public static final String EXTRA_HEADERS = "extra_headers";		
	public static final String ATTRIBUTION = "attribution";
	public static final String WMTS_LAYERS = "wmts_layers";
	public static final String TILE_MARIX_TEMPLATE = "tile_matrix_template";
	public static final String TILE_MARIX_SET = "tile_matrix_set";
	
	/**
	 * Integer codes stored in the type column; new objects default to GEOPORTAL.
	 */
	public static class WMTSType {
		public static final int GEOPORTAL = 0;
		public static final int GEOPORTAL_MULTILAYER = 1;
	}
	
	@DatabaseField(columnName = BASE_URL, canBeNull = false)
	private String baseUrl;
	
	@DatabaseField(columnName = SERVICES, canBeNull = false)
	private String services;
	
	@DatabaseField(columnName = LAYER_LIMIT_RESOLUTIONS, canBeNull = false)
	private String layerLimitResolutions;
	
	@DatabaseField(columnName = CRS, canBeNull = false)
	private Integer crs;
	
	@DatabaseField(columnName = TYPE, canBeNull = false)
	private Integer type = WMTSType.GEOPORTAL; 
	
	@DatabaseField(columnName = ZOOM_MIN, canBeNull = false)
	private Integer zoomMin;
	
	@DatabaseField(columnName = ZOOM_MAX, canBeNull = false)
	private Integer zoomMax;
	
	/**
	 * Defaults to 0, so the extended zoom range equals the native one unless it is set. The zoom
	 * helpers unbox this field and zoomMax, so both must be non-null before they are called.
	 */
	@DatabaseField(columnName = VIRTUAL_LEVELS, canBeNull = false)
	private Integer virtualLevels = 0;
	
	/**
	 * LONG_STRING makes ORMLite store this as a long text column. Its content uses the format read
	 * by WmtsExtraHeader.deserializeString.
	 */
	@DatabaseField(columnName = EXTRA_HEADERS, dataType = DataType.LONG_STRING)
	private String extraHeaders;
	
	@DatabaseField(columnName = ATTRIBUTION)
	private String attribution;
	
	@DatabaseField(columnName = WMTS_LAYERS, canBeNull = false)
	private String wmtsLayers;
	
	@DatabaseField(columnName = TILE_MARIX_TEMPLATE, canBeNull = false)
	private String tileMatrixTemplate;
	
	@DatabaseField(columnName = TILE_MARIX_SET, canBeNull = false)
	private String tileMatrixSet;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getServices() {
		return services;
	}

	public void setServices(String services) {
		this.services = services;
	}

	public String getLayerLimitResolutions() {
		return layerLimitResolutions;
	}

	public void setLayerLimitResolutions(String layerLimitResolutions) {
		this.layerLimitResolutions = layerLimitResolutions;
	}

	public Integer getCrs() {
		return crs;
	}

	public void setCrs(Integer crs) {
		this.crs = crs;
	}

	@Override
	public Layer.LayerType getLayerType() {
		return Layer.LayerType.WMTS;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getZoomMin() {
		return zoomMin;
	}

	public void setZoomMin(Integer zoomMin) {
		this.zoomMin = zoomMin;
	}

	public Integer getZoomMax() {
		return zoomMax;
	}

	public void setZoomMax(Integer zoomMax) {
		this.zoomMax = zoomMax;
	}

	public Integer getVirtualLevels() {
		return virtualLevels;
	}

	public void setVirtualLevels(Integer virtualLevels) {
		this.virtualLevels = virtualLevels;
	}
	
	/**
	 * True below zoomMin or above zoomMax + virtualLevels. For example, with zoomMin 5, zoomMax 18
	 * and virtualLevels 2, levels 5 through 20 are in range, while 4 and 21 exceed it.
	 */
	public boolean zoomLevelExeedsRange(int zoomLevel){
		return zoomLevel > zoomMax.intValue() + virtualLevels.intValue() || zoomLevel < zoomMin; 
	}
	
	/**
	 * A level is virtual when it lies above the native maximum but still inside the extended
	 * range; with the values above, only 19 and 20 qualify.
	 */
	public boolean isVirtualLevel(int zoomLevel){
		return zoomLevel > zoomMax.intValue() && !zoomLevelExeedsRange(zoomLevel);
	}
	
	/**
	 * Gives the distance above zoomMax for a virtual level and 0 otherwise. For example, 19 gives
	 * 1 and 20 gives 2, while 18 and 21 both give 0.
	 */
	public int getVirtualLevel(int zoomLevel){
		if(isVirtualLevel(zoomLevel)){			
			return zoomLevel - zoomMax.intValue();
		}
		return 0;
	}

	public String getExtraHeaders() {
		return extraHeaders;
	}

	/**
	 * Parses the column on every call into a new HashSet, so changes to the returned set do not
	 * change the stored string.
	 */
	public Set<WmtsExtraHeader> getExtraHeadersAsSet() {
		return WmtsExtraHeader.deserializeString(getExtraHeaders());
	}
	
	public void setExtraHeaders(String extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public String getWmtsLayers() {
		return wmtsLayers;
	}

	public void setWmtsLayers(String wmtsLayers) {
		this.wmtsLayers = wmtsLayers;
	}

	public String getTileMatrixTemplate() {
		return tileMatrixTemplate;
	}

	public void setTileMatrixTemplate(String tileMatrixTemplate) {
		this.tileMatrixTemplate = tileMatrixTemplate;
	}

	public String getTileMatrixSet() {
		return tileMatrixSet;
	}

	public void setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
	}


	/**
	 * A name/value pair parsed from the extra_headers column, with no setters.
	 */
	public static class WmtsExtraHeader {
		
		private static final String NAME_VALUE_SEPARATOR = "#";
		/**
		 * The text is split on "##" before each piece is split on "#", so a name or value
		 * containing "#" does not survive parsing.
		 */
		private static final String HEADER_SEPARATOR = "##";
		
		private String headerName;
		private String headerValue;

		public WmtsExtraHeader(String headerName, String headerValue) {
			this.headerName = headerName;
			this.headerValue = headerValue;
		}

		public String getHeaderName() {
			return headerName;
		}

		public String getHeaderValue() {
			return headerValue;
		}

		/**
		 * For example, "A#1##B#2" splits into "A#1" and "B#2", which gives headers (A, 1) and (B,
		 * 2). Each piece must contain a "#" with text after it, because index 1 is read.
		 */
		public static Set<WmtsExtraHeader> deserializeString(String serializedExtraHeaders){
			Set<WmtsExtraHeader> headerSet = new HashSet<LayerWmts.WmtsExtraHeader>();
			String[] serializedHeaders = serializedExtraHeaders.split(HEADER_SEPARATOR);
			String[] nameValue;
			
			for(String s : serializedHeaders){
				nameValue = s.split(NAME_VALUE_SEPARATOR);
				headerSet.add(new WmtsExtraHeader(nameValue[0], nameValue[1]));
			}

			return headerSet;
		}
	}
}
