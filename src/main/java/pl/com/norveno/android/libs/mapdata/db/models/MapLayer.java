/*
 * Maps the map_layer table through ORMLite. Each row places one Layer on one Map with its own
 * Style, display name, visibility, opacity and order key. Map, Style and Layer are foreign
 * references with foreignAutoRefresh, so querying a MapLayer also loads them. The Java field
 * defaults for alterable, visible and opacity match the column defaults, so new objects and rows
 * inserted by raw SQL start the same way. The converter in this document updates layer_id directly
 * in SQL.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=MapLayer.TABLE_NAME)
public class MapLayer implements IdentifiableDbObject<Integer>{
	
	public static final String TABLE_NAME = "map_layer";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ALTERABLE = "alterable";
	public static final String VISIBLE = "visible";
	public static final String OPACITY = "opacity";
	public static final String ORDER_KEY = "order_key";
	public static final String MAP_ID = "map_id";
	public static final String LAYER_ID = "layer_id";
	public static final String STYLE_ID = "style_id";
	
	/**
	 * Opacity runs from 0, fully transparent, to 100, fully opaque. New objects start at
	 * OPACITY_OPAQUE, which matches the column default '100'.
	 */
	public static final int OPACITY_TRANSPARENT = 0;
	public static final int OPACITY_OPAQUE = 100;
	
	@DatabaseField(generatedId=true, allowGeneratedIdInsert=true, columnName=ID, canBeNull=false)
	private int id;
	
	@DatabaseField(canBeNull=false, columnName=NAME)
	private String name;
	
	@DatabaseField(canBeNull=false, columnName=ALTERABLE, defaultValue="true" )
	private boolean alterable = true;
	
	@DatabaseField(canBeNull=false, columnName=VISIBLE, defaultValue="true" )
	private boolean visible = true;
	
	@DatabaseField(canBeNull=false, columnName=OPACITY, defaultValue="100")
	private int opacity = OPACITY_OPAQUE;
	
	/**
	 * There is no column default here, so an object whose key is never set is saved with the Java
	 * default 0.
	 */
	@DatabaseField(canBeNull=false, columnName=ORDER_KEY)
	private int orderKey;
	
	/**
	 * Indexed for lookups by map_id. With foreignAutoRefresh, each queried MapLayer also loads its
	 * Map.
	 */
	@DatabaseField(columnName=MAP_ID, foreign=true, foreignAutoRefresh=true, index=true)
	private Map map;
	
	@DatabaseField(columnName=STYLE_ID, foreign=true, foreignAutoRefresh=true)
	private Style style;
	
	@DatabaseField(columnName=LAYER_ID, foreign=true, foreignAutoRefresh=true)
	private Layer layer;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public Layer getLayer() {
		return layer;
	}

	public void setLayer(Layer layer) {
		this.layer = layer;
	}
	
	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAlterable() {
		return alterable;
	}

	public void setAlterable(boolean alterable) {
		this.alterable = alterable;
	}
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(int orderKey) {
		this.orderKey = orderKey;
	}
	
}
