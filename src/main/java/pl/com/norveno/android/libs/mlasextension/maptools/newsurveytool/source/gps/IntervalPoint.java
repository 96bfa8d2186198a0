/*
 * Holds an immutable pair made of the last coordinate recorded and the time at which it was
 * recorded. The class implements Parcelable so the pair can be saved and restored. The coordinate
 * is written as a Serializable and then the time as a long, and the Parcel constructor reads both
 * back in that same order.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

public class IntervalPoint implements Parcelable {
    public final Coordinate lastPoint;
    public final long timeOfLastPoint;

    public IntervalPoint(Coordinate lastPoint, long timeOfLastPoint) {
        this.lastPoint = lastPoint;
        this.timeOfLastPoint = timeOfLastPoint;
    }

    /**
     * Reads the coordinate first and the time second, matching the order in writeToParcel.
     */
    public IntervalPoint(Parcel in) {
        lastPoint = (Coordinate) in.readSerializable();
        timeOfLastPoint = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(lastPoint);
        dest.writeLong(timeOfLastPoint);
    }

    public static final Parcelable.Creator<IntervalPoint> CREATOR
            = new Parcelable.Creator<IntervalPoint>() {
        public IntervalPoint createFromParcel(Parcel in) {
            return new IntervalPoint(in);
        }

        public IntervalPoint[] newArray(int size) {
            return new IntervalPoint[size];
        }
    };
}
