/*
 * Axis-aligned map rectangle given by min and max X and Y, with helpers for union, intersection
 * and containment tests, scaling, recentring and padding. Most operations return a new extent.
 * incrementBy, incrementOrReturn and the setters change an existing one. The class travels through
 * Android Parcels in the order minX, minY, maxX, maxY. serialize and fromString convert it to and
 * from a '#'-joined string.
 */
package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MapExtent implements Parcelable {
    /**
     * String.split treats this as a regex, and '#' has no special meaning there, so it splits
     * literally.
     */
    private static final String EXTENT_SEPARATOR = "#";
	public static final int FIT_SCALE = -1;
    /**
     * expand() uses this ratio, adding 10% of the width and height on each side.
     */
    private static final double DEFAULT_EXPAND_RATIO = 0.1; 

    private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	/**
	 * All four coordinates default to 0.0, which isEqualZero reports as true.
	 */
	public MapExtent() {
	}
	
	public MapExtent(MapExtent ext) {
		this(ext.minX, ext.minY, ext.maxX, ext.maxY);
	}

	public MapExtent(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Logs the serialized extent on every call. minX and minY are checked only for NaN, while maxX
	 * and maxY are also rejected when infinite.
	 */
	public boolean isInvalid() {
        
        Log.d("MapExtent", serialize());
		if ( Double.isNaN(this.minX) || Double.isNaN(this.minY) 
		        || Double.isNaN(this.maxX) || Double.isInfinite(this.maxX)
			    || Double.isNaN(this.maxY) || Double.isInfinite(this.maxY) )
			return true;
		
		return false;
	}
	
	/**
	 * Grows this extent in place to the bounding box of both. A NaN in either extent carries into
	 * the result through Math.min and Math.max.
	 */
	public void incrementBy(MapExtent extentToAdd) {
		this.minX = Math.min(this.minX, extentToAdd.minX);
		this.minY = Math.min(this.minY, extentToAdd.minY);
		this.maxX = Math.max(this.maxX, extentToAdd.maxX);
		this.maxY = Math.max(this.maxY, extentToAdd.maxY);
	}	

	/**
	 * Returns the diagonal length: a 3 by 4 extent gives sqrt(9 + 16) = 5.
	 */
	public double getDiameter() {
        return Math.sqrt(((maxX - minX) * (maxX - minX))
                + ((maxY - minY) * (maxY - minY)));
    }
	
    /**
     * When the input is non-null, that same object is grown and returned. Otherwise a copy of the
     * second extent is returned. If both are null, the copy constructor throws a
     * NullPointerException.
     */
    public static MapExtent incrementOrReturn(MapExtent mapExtentInput, MapExtent incrementingExtent) {
        MapExtent returningExtent;
        if (mapExtentInput != null) {
            if(incrementingExtent != null) {
                mapExtentInput.incrementBy(incrementingExtent);
            }
            returningExtent = mapExtentInput;
        } else {
            returningExtent =  new MapExtent(incrementingExtent);
        }
        return returningExtent;
    }
	
	/**
	 * The comparisons are inclusive, so extents sharing only an edge or a corner count as
	 * intersecting.
	 */
	public static boolean intersects(MapExtent a, MapExtent b) {
		if (a == null || b == null) return false;
		return a.minX <= b.maxX && a.minY <= b.maxY && b.minX <= a.maxX && b.minY <= a.maxY;
	}
	
	public MapPoint getCenter() {
		return new MapPoint((minX + maxX) / 2, (minY + maxY) / 2);
	}

	public double getMinX() {
		return minX;
	}
	
	public void setMinX(double minX) {
		this.minX = minX;
	}
	
	public double getMinY() {
		return minY;
	}
	
	public void setMinY(double minY) {
		this.minY = minY;
	}
	
	public double getMaxX() {
		return maxX;
	}
	
	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}
	
	public double getMaxY() {
		return maxY;
	}
	
	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public double getWidth() {
	    return Math.abs(maxX - minX);
	}
	
	public double getHeight() {
        return Math.abs(maxY - minY);
    }

	@Override
	public String toString() {
		return "Extent:"+minX+";"+minY+";"+maxX+";"+maxY;
	}
	
	public String toUrlString() {
	    return String.valueOf(minX) + "," + String.valueOf(minY) + "," + String.valueOf(maxX) + "," + String.valueOf(maxY);
	}        

	/**
	 * True when the extents intersect and any min or max of one equals any min or max of the other
	 * on the same axis. Two overlapping extents with equal minX therefore also count.
	 */
	public static boolean touches(MapExtent first, MapExtent second) {
	    if(!intersects(first, second)) {
	        return false;
	    }
	    
	    return  first.minX == second.minX ||
	            first.minX == second.maxX ||
	            first.maxX == second.minX ||
	            first.maxX == second.maxX ||
	            first.minY == second.minY ||
	            first.minY == second.maxY ||
	            first.maxY == second.minY ||
	            first.maxY == second.maxY;
	}
	
    /**
     * Inclusive on every side, so equal extents contain each other. Neither argument may be null.
     */
    public static boolean contains(MapExtent m, MapExtent n) {
        return m.minX <= n.minX && 
            m.minY <= n.minY &&
            m.maxX >= n.maxX && 
            m.maxY >= n.maxY;
    }
    
    /**
     * A point lying on the border counts as contained.
     */
    public static boolean contains(MapExtent m, MapPoint p) {
        return (m.minX <= p.x) && (m.maxX >= p.x) && (m.maxY >= p.y) && (m.minY <= p.y);
    }

    
    /**
     * Scales the half-size about the centre. For example, (0,0,10,10) with factor 2 has centre
     * (5,5) and half-size 5 becoming 10, giving (-5,-5,15,15).
     */
    public MapExtent multiplyBy(double multiplyFactor) {
        MapPoint mapSize = this.getCenter();
        double mapWidth = mapSize.x - minX;
        double mapHeight = mapSize.y - minY;
        mapWidth *= multiplyFactor;
        mapHeight *= multiplyFactor;
        MapExtent multipliedExtent = new MapExtent(mapSize.x - mapWidth, mapSize.y - mapHeight,
                mapSize.x + mapWidth, mapSize.y + mapHeight);
        return multipliedExtent;
    }

    /**
     * Keeps the half width and half height. For example, (0,0,10,4) moved to (100,50) gives
     * (95,48,105,52).
     */
    public MapExtent moveTo(MapPoint newCenter) {
        MapPoint mapSize = this.getCenter();
        double mapWidth = maxX - mapSize.x;
        double mapHeight = maxY - mapSize.y;
        return new MapExtent(newCenter.x - mapWidth, newCenter.y - mapHeight, newCenter.x + mapWidth, newCenter.y + mapHeight);
    }

    /**
     * Uses only its two arguments, never this instance's fields.
     */
    public MapExtent union(MapExtent m1, MapExtent m2) {
        return new MapExtent(Math.min(m1.minX, m2.minX), Math.min(m1.minY, m2.minY),
                Math.max(m1.maxX, m2.maxX), Math.max(m1.maxY, m2.maxY));
    }

    /**
     * Adds factor times the width to each side. For example, (0,0,10,20) with factor 0.1 gets
     * buffers 1 and 2, giving (-1,-2,11,22). Math.abs means a negative factor also enlarges the
     * extent.
     */
    public MapExtent expand(double factor) {
        double widthBuffer = Math.abs((this.maxX - this.minX) * factor);
        double heightBuffer = Math.abs((maxY - minY) * factor);

        return new MapExtent(minX - widthBuffer, minY - heightBuffer, maxX + widthBuffer, maxY + heightBuffer);
    }
    
    /**
     * Pads each short side symmetrically up to minSize, and Math.max leaves a long side unchanged.
     * Width 4, height 20 and minSize 10 give a widthBuffer of 3 and a heightBuffer of 0. When
     * nothing is short, this same instance is returned, not a copy.
     */
    public MapExtent expandToIfSmaller(double minSize) {
        MapExtent expandedExtent;
        if(Math.abs(this.maxX - this.minX) < minSize || Math.abs(maxY - minY) < minSize) {
            double widthBuffer = Math.max((minSize - Math.abs(this.maxX - this.minX)) * 0.5, 0);
            double heightBuffer = Math.max((minSize - Math.abs(maxY - minY)) * 0.5, 0);
            expandedExtent = new MapExtent(minX - widthBuffer, minY - heightBuffer,
                    maxX + widthBuffer, maxY + heightBuffer);
        } else {
            expandedExtent = this;
        }
        return expandedExtent;
    }
    
    public MapExtent expand() {
        return expand(DEFAULT_EXPAND_RATIO);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The reads must stay in the same order as the writes in writeToParcel.
     */
    public MapExtent(Parcel in) {
        minX = in.readDouble();
        minY = in.readDouble();
        maxX = in.readDouble();
        maxY = in.readDouble();
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(minX);
        out.writeDouble(minY);
        out.writeDouble(maxX);
        out.writeDouble(maxY);
    }
    
    public static final Parcelable.Creator<MapExtent> CREATOR
            = new Parcelable.Creator<MapExtent>() {
        public MapExtent createFromParcel(Parcel in) {
            return new MapExtent(in);
        }
        
        public MapExtent[] newArray(int size) {
            return new MapExtent[size];
        }
    };

    /**
     * Uses the same doubleToLongBits values as equals, so the two stay consistent. Under both, 0.0
     * and -0.0 differ and NaN equals NaN.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(maxX);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxY);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(minX);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(minY);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MapExtent other = (MapExtent) obj;
        if (Double.doubleToLongBits(maxX) != Double.doubleToLongBits(other.maxX))
            return false;
        if (Double.doubleToLongBits(maxY) != Double.doubleToLongBits(other.maxY))
            return false;
        if (Double.doubleToLongBits(minX) != Double.doubleToLongBits(other.minX))
            return false;
        if (Double.doubleToLongBits(minY) != Double.doubleToLongBits(other.minY))
            return false;
        return true;
    }
    
    /**
     * Uses Double's default text form, e.g. "0.0#0.0#10.0#10.0", which fromString parses back.
     */
    public String serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append(minX).append(EXTENT_SEPARATOR).append(minY).append(EXTENT_SEPARATOR)
                .append(maxX).append(EXTENT_SEPARATOR).append(maxY);
        return builder.toString();
    }

    /**
     * split drops trailing empty fields, so "1#2#3#" yields three fields and is rejected. A
     * non-numeric field throws NumberFormatException from Double.valueOf.
     */
    public static MapExtent fromString(String normalized) {
        String[] splitFields = normalized.split(EXTENT_SEPARATOR);
        if (splitFields.length != 4) {
            throw new IllegalArgumentException("Invalid serialized MapExtent");
        }
        MapExtent mapExt = new MapExtent(Double.valueOf(splitFields[0]).doubleValue(), Double
                .valueOf(splitFields[1]).doubleValue(), Double.valueOf(splitFields[2])
                .doubleValue(), Double.valueOf(splitFields[3]).doubleValue());
        return mapExt;
    }

    /**
     * Uses numeric comparison, so -0.0 also counts as zero here, unlike in equals.
     */
    public boolean isEqualZero() {
        return minX == 0 && minY == 0 && maxX == 0 && maxY == 0;
    }
}
