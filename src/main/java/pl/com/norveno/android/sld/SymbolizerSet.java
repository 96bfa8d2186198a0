/*
 * Groups the point, polygon, line and text symbolizers of one style entry into four lists and
 * carries them across an Android Parcel. The add, clear and get methods work directly on those
 * lists, and the getters hand out the live lists, so changes made by callers show up here.
 * writeToParcel writes the lists in the order point, line, polygon, text. The Parcel constructor
 * reads them back in that same order, each with its own type's CREATOR.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses reach the four lists directly through the protected fields as well as through the
 * methods below.
 */
public class SymbolizerSet implements Parcelable {
    /**
     * List of symbols for point geometry
     */
    protected List<PointSymbolizer> pointSymbolizers;

    /**
     * List of symbols for polygon geometry
     */
    protected List<PolygonSymbolizer> polygonSymbolizers;

    /**
     * List of symbols for line geometry
     */
    protected List<LineSymbolizer> lineSymbolizers;

    /**
     * List of text symbols
     */
    protected List<TextSymbolizer> textSymbolizers;


    /**
     * Used by Android to rebuild a set from a Parcel through the Parcel constructor, and to
     * allocate arrays of sets.
     */
    public static final Parcelable.Creator<SymbolizerSet> CREATOR = new Parcelable.Creator<SymbolizerSet>() {
        @Override
        public SymbolizerSet createFromParcel(Parcel in) {
            return new SymbolizerSet(in);
        }

        @Override
        public SymbolizerSet[] newArray(int size) {
            return new SymbolizerSet[size];
        }
    };

    /**
     * Constructor
     */
    public SymbolizerSet() {
        // All four lists start empty, so the add methods and isLabelSymbolizer can be called right
        // after construction.
        pointSymbolizers = new ArrayList<>();
        polygonSymbolizers = new ArrayList<>();
        lineSymbolizers = new ArrayList<>();
        textSymbolizers = new ArrayList<>();
    }

    public SymbolizerSet(Parcel in) {
        // The lists are created before reading because readTypedList fills an existing list in
        // place.
        pointSymbolizers = new ArrayList<>();
        polygonSymbolizers = new ArrayList<>();
        lineSymbolizers = new ArrayList<>();
        textSymbolizers = new ArrayList<>();

        // This order must match writeToParcel (point, line, polygon, text), even though the fields
        // are declared point, polygon, line, text. Reading in another order would hand one type's
        // data to another type's CREATOR.
        in.readTypedList(pointSymbolizers, PointSymbolizer.CREATOR);
        in.readTypedList(lineSymbolizers, LineSymbolizer.CREATOR);
        in.readTypedList(polygonSymbolizers, PolygonSymbolizer.CREATOR);
        in.readTypedList(textSymbolizers, TextSymbolizer.CREATOR);
    }

    protected SymbolizerSet(SymbolizerSet other) {
        this.pointSymbolizers = new ArrayList<>(other.pointSymbolizers.size());
        this.polygonSymbolizers = new ArrayList<>(other.polygonSymbolizers.size());
        this.lineSymbolizers = new ArrayList<>(other.lineSymbolizers.size());
        this.textSymbolizers = new ArrayList<>(other.textSymbolizers.size());
    }

    /**
     * True as soon as one text symbolizer is present, whatever the other three lists hold.
     */
    public boolean isLabelSymbolizer() {
        return !textSymbolizers.isEmpty();
    }

    /**
     * Add point symbol to list of other point symbols
     *
     * @param pointSymbolizer PointSymbolizer
     */
    public void addPointSymbolizer(PointSymbolizer pointSymbolizer) {
        this.pointSymbolizers.add(pointSymbolizer);
    }

    /**
     * Add polygon symbol to list of other polygon symbols
     *
     * @param polygonSymbolizer PolygonSymbolizer
     */
    public void addPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
        this.polygonSymbolizers.add(polygonSymbolizer);
    }

    /**
     * Add line symbol to list of other line symbols
     *
     * @param lineSymbolizer LineSymbolizer
     */
    public void addLineSymbolizer(LineSymbolizer lineSymbolizer) {
        this.lineSymbolizers.add(lineSymbolizer);
    }

    /**
     * Add text symbol to list of other text symbols
     *
     * @param textSymbolizer TextSymbolizer
     */
    public void addTextSymbolizer(TextSymbolizer textSymbolizer) {
        this.textSymbolizers.add(textSymbolizer);
    }

    public void clearPointSymbolizers() {
        // Empties only the point list. The other three lists and their contents stay as they are.
        this.pointSymbolizers.clear();
    }

    public void clearLineSymbolizers() {
        this.lineSymbolizers.clear();
    }

    public void clearPolygonSymbolizers() {
        this.polygonSymbolizers.clear();
    }

    public void clearTextSymbolizers() {
        this.textSymbolizers.clear();
    }

    public List<PointSymbolizer> getPointSymbolizers() {
        // Returns the live list, not a copy, so adding to or removing from it changes this set.
        return pointSymbolizers;
    }

    public List<PolygonSymbolizer> getPolygonSymbolizers() {
        return polygonSymbolizers;
    }

    public List<LineSymbolizer> getLineSymbolizers() {
        return lineSymbolizers;
    }

    public List<TextSymbolizer> getTextSymbolizers() {
        return textSymbolizers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList records each list's size before its items, which tells readTypedList how
        // many items to read back.
        dest.writeTypedList(pointSymbolizers);
        dest.writeTypedList(lineSymbolizers);
        dest.writeTypedList(polygonSymbolizers);
        dest.writeTypedList(textSymbolizers);
    }
}
