/*
 * Lists the kinds of attribute column a vector layer can have, with a numeric index, a default
 * column name and flags for editing, general (system-filled) columns, multimedia and visibility.
 * Static helpers look types up by index, by default name or by constant name, and map a type to a
 * DBF field letter or a vector geometry type to its geometry attribute. The five geometry types
 * share the default name "Geometry", so lookups by name either skip them or match any of them.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.Locale;

public enum LayerVectorAttributeType {
	/**
	 * The constructor arguments, in order, are: index, default name, canBeEdited,
	 * generealAttribute, isMultimedia, visible.
	 */
	UUID(1, "guid", false, true, false, false),
	STRING(2, "string", true, false, false, true),
	INTEGER(3, "integer", true, false, false, true),
	DOUBLE(4, "double", true, false, false, true),
	PHOTO(5, "photo", true, false, true, true), 
	MOVIE(6, "movie", true, false, true, true),
	RECORD(7, "record", true, false, true, true),
	CREATE_DATE(8, "add_date", false, true, false, false),    
	MOD_DATE(9, "mod_date", true, true, false, false), 
	USER(10, "user_name", false, true, false, false), 
	/**
	 * The geometry constants share the default name "Geometry" and are neither general nor
	 * visible.
	 */
	POINT(11, "Geometry", true, false, false, false),
	MULTIPOLYGON(12, "Geometry", true, false, false, false),
	MULTILINESTRING(13, "Geometry", true, false, false, false),	
    POLYGON(14, "Geometry", true, false, false, false),
    LINESTRING(15, "Geometry", true, false, false, false),
    DATE(16, "date", true, false, false, true),
    TIME(17, "time", true, false, false, true),
    DICTIONARY(18, "dictionary", true, false, false, true);
	
	public final boolean canBeEdited;
	public final String defaultName;
	public final int index;
	public final boolean generealAttribute;
    public final boolean isMultimedia;
    public final boolean visible;

	LayerVectorAttributeType(final int index, final String defaultName,
			final boolean canBeEdited, final boolean generealAttribute,
            final boolean isMultimedia, final boolean visible) {
		this.canBeEdited = canBeEdited;
		this.isMultimedia = isMultimedia;
		this.defaultName = defaultName;
		this.index = index;
		this.generealAttribute = generealAttribute;
        this.visible = visible;
    }

    /**
     * Linear scan over the constants. For example, index 16 returns DATE, and an index with no
     * match throws IllegalArgumentException.
     */
    public final static LayerVectorAttributeType getAttibuteType(final int index) {
		for (LayerVectorAttributeType type : values()) {
			if (type.index == index)
				return type;
		}
		throw new IllegalArgumentException(
				"No such attribute with index: "+String.valueOf(index));
	}

    /**
     * Matching ignores case and skips the shared "Geometry" name. For example, "ADD_DATE" returns
     * CREATE_DATE, "geometry" returns null, and null returns null.
     */
    public final static LayerVectorAttributeType getByDefaultName(final String name) {
		for (LayerVectorAttributeType type : values())
			if (!type.defaultName.equals("Geometry")
					&& type.defaultName.equalsIgnoreCase(name))
				return type;
		return null;

	}

	/**
	 * Returns a DBF field type letter: 'B' for every geometry type, 'N' for INTEGER, 'F' for
	 * DOUBLE, 'D' for DATE, and 'C' for everything else, such as STRING, TIME or UUID.
	 */
	public static char getDbfType(LayerVectorAttributeType type){
		if("Geometry".equals(type.defaultName))
			{ return 'B';}
        else  if(INTEGER.equals(type))
			{ return 'N'; }
        else  if(DOUBLE.equals(type))
			{ return 'F';}
        else  if(DATE.equals(type))
            { return 'D';}
        return 'C';
	}

	/**
	 * Compares the column name against the default name of every constant, not only the constants
	 * flagged generealAttribute. Columns named "string" or "Geometry" therefore also count as
	 * general.
	 */
	public final static boolean isGeneralAttribute(final LayerVectorAttribute attribute){
		boolean isGeneral=false;
		for (LayerVectorAttributeType type : values()) {			
			if (type.defaultName
					.equalsIgnoreCase(attribute.getColumnName())) {
			isGeneral = true;
			break;
			}
		}		
		return isGeneral;
	}
	
	/**
	 * Builds a new list on each call, in declaration order; with the current flags it holds UUID,
	 * CREATE_DATE, MOD_DATE and USER.
	 */
	public final static ArrayList<LayerVectorAttributeType> getGeneralAttributes(){
		final ArrayList<LayerVectorAttributeType> generealAttributes = new ArrayList<LayerVectorAttributeType>();
		for (LayerVectorAttributeType type : values()) {
			if(type.generealAttribute)
				generealAttributes.add(type);
		}
		return generealAttributes;
	}

    /**
     * Picks out the same three constants whose isMultimedia flag is true.
     */
    public final static boolean isMultimediaAttribute(final LayerVectorAttributeType attribute) {
        return (attribute.equals(PHOTO) ||
                attribute.equals(MOVIE) ||
                attribute.equals(RECORD));
    }

    public final static boolean isGeometryAttribute(final LayerVectorAttributeType attribute) {
        return (attribute.equals(POINT) ||
                attribute.equals(LINESTRING) ||
                attribute.equals(POLYGON) ||
                attribute.equals(MULTILINESTRING) ||
                attribute.equals(MULTIPOLYGON));
    }
	
	/**
	 * Matches the constant name after upper-casing with Locale.ENGLISH, so "multipolygon" returns
	 * MULTIPOLYGON. The fixed locale keeps the result from changing with the device language. A
	 * null name throws NullPointerException, and an unknown name throws IllegalArgumentException.
	 */
	public static final LayerVectorAttributeType getAttr(String name) {		
		for (LayerVectorAttributeType el : values()) {
			if (el.toString().equals(name.toUpperCase(Locale.ENGLISH)))
				return el;
		}
		throw new IllegalArgumentException("No such attribute type: " + name);
	}
	
	/**
	 * LINE maps to LINESTRING and POLYGON to POLYGON, the single variants, not the multi ones. A
	 * null vectorType fails every equals check and throws IllegalArgumentException.
	 */
	public static LayerVectorAttributeType geometryAttributeFromVectorType(LayerVector.LayerVectorType vectorType) {
		LayerVectorAttributeType geometryAttributeType;
		
		if (LayerVector.LayerVectorType.POINT.equals(vectorType))
			geometryAttributeType = POINT;
		else if (LayerVector.LayerVectorType.LINE.equals(vectorType))
			geometryAttributeType = LINESTRING;
		else if (LayerVector.LayerVectorType.POLYGON.equals(vectorType))
			geometryAttributeType = POLYGON;
		else
			throw new IllegalArgumentException("Not a valid vector type: " + vectorType);
	
		return geometryAttributeType;
	}
}
