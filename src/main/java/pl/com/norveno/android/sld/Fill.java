/*
 * Polygon fill style: a solid colour with an opacity, plus optionally a pattern described by a
 * PolygonFillDataSet or an external graphic loaded by file name. getGraphicsFillBitmap builds the
 * pattern tile lazily through BitmapFillFactory, after pushing the current size and fill colour
 * into the data set. setFillMark and both setFillMarkStrokeColor overloads clear the cached tile;
 * the other setters do not. Neither copies nor parcels carry the bitmap. When a data set exists,
 * the next getGraphicsFillBitmap rebuilds the tile.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class Fill implements Parcelable, Cloneable {

    /**
     * Null means no fill colour, and in that case the generated tile's background stays
     * transparent.
     */
    private Integer fillColor;
    private int fillOpacity;
    private static final int defaultOpacity = 255;
    private String graphicsFillFileName;
    private float graphicsFillSize;
    private Bitmap graphicsFillBitmap;

    private PolygonFillDataSet fillDataSet;

    public Fill() {
        fillOpacity = defaultOpacity;
        fillDataSet = null;
    }

    public Fill(Parcel in) {
        // Reads in writeToParcel's order. readValue brings a null colour back as null, and
        // graphicsFillBitmap stays null.
        fillColor = (Integer) in.readValue(Integer.class.getClassLoader());
        fillOpacity = in.readInt();
        graphicsFillFileName = in.readString();
        graphicsFillSize = in.readFloat();
        fillDataSet = (PolygonFillDataSet) in.readParcelable(PolygonFillDataSet.class.getClassLoader());
    }

    public Fill(Fill other) {
        this.fillColor = other.fillColor;
        this.fillOpacity = other.fillOpacity;
        graphicsFillFileName = other.graphicsFillFileName;
        graphicsFillSize = other.graphicsFillSize;
        // The data set is cloned, so a later mark change on the copy does not alter the original.
        // The cached bitmap is not carried over.
        this.fillDataSet = other.fillDataSet != null ? other.fillDataSet.clone() : null;
    }

    @Override
    public Fill clone() {
        return new Fill(this);
    }

    // ogc:Mark, can be Square, Triangle and circle and well known connection
    public void setFillMark(String fillMark) {
        // On first creation the cached bitmap is kept. A graphic already loaded by
        // setGraphicsFillHref is therefore still returned instead of a generated tile.
        if (fillDataSet == null) {
            fillDataSet = new PolygonFillDataSet();
        } else {
            graphicsFillBitmap = null;
        }
        fillDataSet.setMarkType(fillMark);
    }

    public PolygonFillDataSet getFillDataSet() {
        return fillDataSet;
    }

    // ogc:stroke / ogc:SvgParameter name="stroke", color of graphic fill pattern
    public void setFillMarkStrokeColor(String fillMarkStrokeColor) {
        // A null or empty string clears the stroke colour. Color.parseColor throws
        // IllegalArgumentException for an unrecognised colour. Without a data set the call does
        // nothing, and an unchanged colour keeps the cached tile.
        Integer newFill = StringUtils.isNullOrEmpty(fillMarkStrokeColor) ? null
                : Color.parseColor(fillMarkStrokeColor);
        if (fillDataSet != null && !NumberUtils.equals(fillDataSet.getMarkStrokeColor(), newFill)) {
            fillDataSet.setMarkStrokeColor(newFill);
            graphicsFillBitmap = null;
        }
    }

    public int getPatternFillColor() {
        // Throws NullPointerException when no data set exists, because no mark was ever set.
        return fillDataSet.getMarkStrokeColor();
    }

    /**
     * Unlike the String overload, this assumes a data set exists and clears the cached tile even
     * when the colour is unchanged.
     */
    public void setFillMarkStrokeColor(int color) {
        fillDataSet.setMarkStrokeColor(color);
        graphicsFillBitmap = null;
    }

    private static int makeOpaque(int color) {
        return Color.argb(0xFF, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    // ogc:stroke / ogc:SvgParameter name="stroke-width", width of graphic fill pattern
    public void setFillMarkStrokeWidth(float fillMarkStrokeWidth) {
        // A width change does not clear the cached tile, so a tile already generated keeps its old
        // stroke width.
        if (fillDataSet != null && fillDataSet.getMarkStrokeWidth() != fillMarkStrokeWidth) {
            fillDataSet.setMarkStrokeWidth(fillMarkStrokeWidth);
        }
    }

    // ogc:Graphic / ogc:ExternalGraphic / ogc:OnlineResource
    public void setGraphicsFillHref(MetaDatabaseHelper helper, String graphicsFillFileName) {
        // The graphic is loaded only when the file name differs from the stored one, so repeated
        // calls reuse the loaded bitmap. The loaded graphic takes the place of any generated tile
        // in the cache.
        if (!StringUtils.equals(this.graphicsFillFileName, graphicsFillFileName) ){
            this.graphicsFillBitmap = StyleResourcesReader.getGraphicResource(helper, graphicsFillFileName);
            this.graphicsFillFileName = graphicsFillFileName;
        }
    }

    public String getGraphicsFillFileName() {
        return graphicsFillFileName;
    }

    public Bitmap getGraphicsFillBitmap() {
        // The pattern tile is generated once and reused until setFillMark or
        // setFillMarkStrokeColor clears it.
        if (fillDataSet != null && graphicsFillBitmap == null) {
            BitmapFillFactory graphicFillFactory = new BitmapFillFactory();
            this.graphicsFillBitmap = graphicFillFactory.generateFillBitmap(getPolygonFillDataSet());
        }
        return graphicsFillBitmap;
    }

    /**
     * This changes the shared data set. The mark size always follows graphicsFillSize, but once
     * the data set holds a non-null background colour, later fill colour changes are no longer
     * copied in.
     */
    private PolygonFillDataSet getPolygonFillDataSet() {
        fillDataSet.setMarkSize(graphicsFillSize);
        if (fillDataSet.getBitmapFillColor() != null) {
            return fillDataSet;
        } else {
            fillDataSet.setBitmapFillColor(fillColor);
            return fillDataSet;
        }
    }

    public String getFillMark() {
        return fillDataSet != null ? fillDataSet.getMarkType() : null;
    }

    public void setGraphicsFillSize(float polygonGraphicsFillSize) {
        this.graphicsFillSize = polygonGraphicsFillSize;
    }

    public float getGraphicsFillSize() {
        return this.graphicsFillSize;
    }

    public boolean isPatternFill() {
        // setFillMark(null) creates a data set but still leaves this false.
        return (fillDataSet != null) && (fillDataSet.getMarkType() != null);
    }

    // ogc:CssParameter / ogc:SvgParameter name="fill"
    public void setFillColor(String fillColorStr) {
        // Follows the same parsing rules as setFillMarkStrokeColor. The change is not passed to an
        // already cached tile.
        Integer newFill = StringUtils.isNullOrEmpty(fillColorStr) ? null
                : Color.parseColor(fillColorStr);
        if (!NumberUtils.equals(fillColor, newFill)) {

            fillColor = newFill;
        }
    }

    public void setFillColor(int newFillColor) {
        fillColor = newFillColor;
    }

    public Integer getFillColor() {
        return fillColor;
    }

    public void setFillOpacity(int fillOpacity) {
        if (this.fillOpacity != fillOpacity)
            this.fillOpacity = fillOpacity;
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor. The cached bitmap is never written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(fillColor);
        dest.writeInt(fillOpacity);
        dest.writeString(graphicsFillFileName);
        dest.writeFloat(graphicsFillSize);
        dest.writeParcelable(fillDataSet, flags);
    }

    public static final Parcelable.Creator<Fill> CREATOR = new Parcelable.Creator<Fill>() {
        public Fill createFromParcel(Parcel in) {
            return new Fill(in);
        }

        public Fill[] newArray(int size) {
            return new Fill[size];
        }
    };
}
