/*
 * Gives per-type database defaults for vector attribute columns. It supplies the value written
 * when a new item is created, the SQL column type, and the default text length. Each method
 * switches on LayerVectorAttributeType and falls back to an empty string or 0 for types it does
 * not list.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class LayerVectorAttributeValue {


    /**
     * 
     * @return default text value for database
     */
    public static String getAttributeValue(
            final LayerVectorAttributeType attributeType,
            final String itemUuid) {
        // Types not listed in the switch, such as STRING or any geometry type, get an empty
        // string.
        String attrValue = "";
        switch (attributeType) {
        case CREATE_DATE:
            // Formats the current time; the pattern always yields 19 characters, which matches the
            // length that getAttributeDefaultLength gives both date types.
            attrValue = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH)
                    .format(new Date());
            break;
        case MOD_DATE:
            attrValue = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH)
                    .format(new Date());
            break;
        case UUID:
            // Keeps itemUuid when StringUtils.isNullOrEmpty reports false, and otherwise generates
            // a random UUID string of 36 characters.
            attrValue = StringUtils.isNullOrEmpty(itemUuid) ? UUID.randomUUID()
                    .toString() : itemUuid;
            break;
        case USER:
            // Every new item gets the fixed user name "public".
            attrValue = "public";
            break;
        }
        return attrValue;
    }

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 
     * @return type of attribute in database
     */
    public static String getAttributeDbType(
            final LayerVectorAttributeType attributeType) {
        // DICTIONARY is not listed, so it gets an empty type string.
        String type = "";
        switch (attributeType) {
        case INTEGER:
            type = "INTEGER";
            break;
        case UUID:
            // UNIQUE makes the database reject two items with the same UUID.
            type = "TEXT UNIQUE";
            break;
        case STRING:
        case CREATE_DATE:
        case MOD_DATE:
        case TIME:
        case USER:
        case PHOTO:
        case MOVIE:
        case RECORD:
            type = "TEXT";
            break;
        case DATE:
            type = "DATE";
            break;
        case DOUBLE:
            type = "DOUBLE";
            break;
        // Single polygons and linestrings are stored under their MULTI column types.
        case MULTIPOLYGON:
        case POLYGON:
            type = "MULTIPOLYGON";
            break;
        case MULTILINESTRING:
        case LINESTRING:
            type = "MULTILINESTRING";
            break;
        case POINT:
            type = "POINT";
            break;
        }
        return type;

    }

    /**
     * 
     * @return default text length for database
     */
    public static int getAttributeDefaultLength(
            final LayerVectorAttributeType attributeType) {

        // Geometry types, and any type not listed below, keep length 0.
        int length = 0;

        switch (attributeType) {
        case MOD_DATE:
        case CREATE_DATE:
            // 19 is the length of the "yyyy-MM-dd HH:mm:ss" timestamp written by
            // getAttributeValue.
            length = 19;
            break;

        case DATE:
            length = 12;
            break;

        case TIME:
            length = 7;
            break;

        case INTEGER:
            length = 9;
            break;

        case DOUBLE:
            length = 13;
            break;

        case UUID:
            length = 36;
            break;

        case PHOTO:
        case STRING:
        case USER:
        case MOVIE:
        case RECORD:
        case DICTIONARY:
            length = 254;
            break;
        }

        return length;
    }
}
