/*
 * Collects GPS fixes for one measured position and averages them. The constructor seeds the list
 * with the first fix, stored as longitude and latitude, and addPoint appends each later fix and
 * records its time. getAveragePoint averages the stored coordinates and transforms the result from
 * WGS84 into the SRID the caller asks for. The coordinate list and the last time are written to
 * and read from a Parcel in the same order.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateList;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class AveragedPoints implements Parcelable {

    /**
     * Holds x as longitude and y as latitude, in the WGS84 system that getAveragePoint transforms
     * from.
     */
    private CoordinateList singlePoints;
    private long timeOfLastPoint;
    public AveragedPoints(GpsPacketData firstPoint){
        singlePoints = new CoordinateList();
        addPoint(new Coordinate(firstPoint.longitude, firstPoint.latitude), firstPoint.locationTime);
    }

    public long getTimeOfLastPoint() {
        return timeOfLastPoint;
    }

    public int getNumberOfPoints() {
        return singlePoints.size();
    }

    public void addPoint(Coordinate coordinate, long timeOfLastPoint) {
        // Passing true allows repeated coordinates, so identical fixes each count toward the
        // average.
        singlePoints.add(coordinate, true);
        this.timeOfLastPoint = timeOfLastPoint;
    }

    public Coordinate getAveragePoint(int returnSrid) {
        // Only the x and y of the averaged point are kept, so any z value is dropped before the
        // transformation.
        Point averagePoint = JtsGeometryHelper.getAverageFromCoords(singlePoints.toCoordinateArray());
        // A new transformation is built on each call, from WGS84 to returnSrid.
        SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, returnSrid);
        return srsTransformation.getTransformation().transform(new Coordinate(averagePoint.getX(), averagePoint.getY()));
    }

    public AveragedPoints(Parcel in) {
        // The read order must match writeToParcel: the coordinate list first, then the time.
        singlePoints = (CoordinateList) in.readSerializable();
        timeOfLastPoint = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(singlePoints);
        dest.writeLong(timeOfLastPoint);
    }

    public static final Parcelable.Creator<AveragedPoints> CREATOR
            = new Parcelable.Creator<AveragedPoints>() {
        public AveragedPoints createFromParcel(Parcel in) {
            return new AveragedPoints(in);
        }

        public AveragedPoints[] newArray(int size) {
            return new AveragedPoints[size];
        }
    };


}
