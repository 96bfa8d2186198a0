/*
 * Wraps a proj4-based JTS transformation between two spatial reference systems, given as SRIDs,
 * raw proj4 strings or a mix of both. SRIDs are normalized first, so the Google SRID and the
 * OpenStreetMap SRID map to the same definition. SRIDs without a built-in definition are resolved
 * through "+init=epsg:N", which reads the epsg file. registerFileFinderIfNeeded makes that file
 * findable, copying it from assets into the app's root folder on first use. The instance methods
 * then convert MapPoint, MapExtent and vectors through the single stored transformation.
 */
package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.proj4.Proj4FileFinder;

import pl.com.norveno.android.geo.proj4.JtsTransformation;
import pl.com.norveno.android.geo.proj4.Proj4JtsTransformation;
import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class SRSTransformation {
	static final String TAG = SRSTransformation.class.getSimpleName();

	private static final String epsgFileName = "epsg";
	/**
	 * Process-wide flag, so the file finder lookup and registration run at most once until the
	 * process restarts.
	 */
	private static boolean wasRegistered = false;

	private final int srcSRID;
	private final int dstSRID;
	private JtsTransformation transformation;

	public SRSTransformation(SpatialReferenceSystem srcSRS, SpatialReferenceSystem dstSRS) {
		this(srcSRS.getSRID(), dstSRS.getSRID());
	}

	public SRSTransformation(int srcSRID, int dstSRID) {
		// Both SRIDs are normalized before the definitions are looked up, so getSrcSRID and
		// getDstSRID report the normalized values.
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(dstSRID);
		String srcProjDef = getProjString(this.srcSRID);
		String dstProjDef = getProjString(this.dstSRID);
		transformation = new Proj4JtsTransformation(srcProjDef, dstProjDef, new PrecisionModel(PrecisionModel.FLOATING),
				dstSRID);
	}
	
	/**
	 * Uses the caller's proj4 definitions as given; the SRIDs are only normalized and stored, and
	 * the destination SRID is passed to the JTS transformation.
	 */
	public SRSTransformation(String srcProj4Def, int srcSRID, String dstProj4Def, int dstSRID){
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(dstSRID);
		transformation = new Proj4JtsTransformation(srcProj4Def, dstProj4Def, new PrecisionModel(PrecisionModel.FLOATING),
				this.dstSRID);
	}
	
	public SRSTransformation(int srcSRID, String dstProj4Def, int dstSRID){
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(dstSRID);
		String srcProjDef = getProjString(this.srcSRID);
		transformation = new Proj4JtsTransformation(srcProjDef, dstProj4Def, new PrecisionModel(PrecisionModel.FLOATING),
				this.dstSRID);
	}
	
	public SRSTransformation(String srcProj4Def, int srcSRID, int dstSRID){
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(dstSRID);
		String dstProjDef = getProjString(this.dstSRID);
		transformation = new Proj4JtsTransformation(srcProj4Def, dstProjDef, new PrecisionModel(PrecisionModel.FLOATING),
				this.dstSRID);
	}

	/**
	 * The four ETRS89 zone SRIDs get inline transverse Mercator definitions that differ only in
	 * central meridian and false easting. Every other SRID becomes an init reference, for example
	 * 2180 gives "+init=epsg:2180". Locale.ENGLISH keeps the number in plain ASCII digits whatever
	 * the device locale.
	 */
	private static String getProjString(int srid) {
		if (srid == SpatialReferenceSystem.ETRS89_5.srid) {
			return "+proj=tmerc +lat_0=0 +lon_0=15 +k=0.999923 +x_0=5500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		} else if (srid == SpatialReferenceSystem.ETRS89_6.srid) {
			return "+proj=tmerc +lat_0=0 +lon_0=18 +k=0.999923 +x_0=6500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		} else if (srid == SpatialReferenceSystem.ETRS89_7.srid) {
			return "+proj=tmerc +lat_0=0 +lon_0=21 +k=0.999923 +x_0=7500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		} else if (srid == SpatialReferenceSystem.ETRS89_8.srid) {
			return "+proj=tmerc +lat_0=0 +lon_0=24 +k=0.999923 +x_0=8500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		}
		return String.format(Locale.ENGLISH, "+init=epsg:%d", srid);
	}

	/**
	 * Google and OpenStreetMap SRIDs share one definition; any other SRID, including unknown ones,
	 * is returned unchanged.
	 */
	private static int normalizeSRID(int srid) {
		if (srid == SpatialReferenceSystem.Google.srid) {
			return SpatialReferenceSystem.OpenStreetMap.srid;
		}
		return srid;
	}

	public int getSrcSRID() {
		return this.srcSRID;
	}

	public int getDstSRID() {
		return this.dstSRID;
	}

	public JtsTransformation getTransformation() {
		return transformation;
	}

	/**
	 * Registers the PROJ4 file finder for the EPSG definitions file if needed.
	 *
	 * @param ctx The context of the main window or application.
	 * @return true if file finder was registered, false if was registered before.
	 * @throws java.lang.IllegalStateException If file finding failed or EPSG file failed to copy.
	 */
	public static boolean registerFileFinderIfNeeded(Context ctx) {
		if (!wasRegistered) {

			// If the finder already resolves "epsg" to a real path, rather than echoing back the
			// bare name, the flag is set and false is returned without copying anything.
			String epsgFoundPath = Proj4FileFinder.findFilePath(epsgFileName);
			if (!StringUtils.isNullOrEmpty(epsgFoundPath) && !epsgFileName.equals(epsgFoundPath)) {
				wasRegistered = true;
				return false;
			}
			File epsgSingleFile = createLocalEpsgFileIfNeeded(ctx);
			// The finder is registered on the folder, not the file, so the parent directory is
			// required.
			String epsgFolder = epsgSingleFile.getParent();
			if (epsgFolder == null) {
				throw new IllegalStateException("EPSG file folder is null");
			}
			Proj4FileFinder.registerFileFinder(epsgFolder);

			epsgFoundPath = Proj4FileFinder.findFilePath(epsgFileName);
			if (StringUtils.isNullOrEmpty(epsgFoundPath) && !epsgFileName.equals(epsgFoundPath)) {
				throw new IllegalStateException("EPSG file was not found by PROJ4 file finder.");
			}
			wasRegistered = true;
			return true;
		}
		return false;
	}

	public MapPoint transform(MapPoint point) {
		Coordinate srcCoord = fromMapPoint(point);
		Coordinate dstCoord = transformation.transform(srcCoord);
		return toMapPoint(dstCoord);
	}

	/**
	 * Only the top-left corner (minX, maxY) and the bottom-right corner (maxX, minY) are
	 * transformed, and the new extent is built from their transformed coordinates. The other two
	 * corners are never projected.
	 */
	public MapExtent transform(MapExtent mapExtent) {
		MapPoint p1 = new MapPoint(mapExtent.getMinX(), mapExtent.getMaxY());
		MapPoint p2 = new MapPoint(mapExtent.getMaxX(), mapExtent.getMinY());

		p1 = transform(p1);
		p2 = transform(p2);

		return new MapExtent(p1.x, p2.y, p2.x, p1.y);
	}

    public MapPoint transformVector(MapPoint vector) {
        return this.transformVector(vector, MapPoint.ZERO_POINT);
    }

	/**
	 * Both the pin point and the vector's end are transformed as absolute positions, and the
	 * result is end minus start. Under a non-linear projection the same vector can therefore give
	 * different results for different pin points.
	 */
	public MapPoint transformVector(MapPoint vector, MapPoint pinnedToPoint) {
        Coordinate start = this.transformation.transform(
                new Coordinate(pinnedToPoint.x, pinnedToPoint.y));
        Coordinate end = this.transformation.transform(
                new Coordinate(vector.x, vector.y));

        return new MapPoint(
                end.x - start.x,
                end.y - start.y);
	}

	private static Coordinate fromMapPoint(MapPoint point) {
		return new Coordinate(point.x, point.y);
	}

	private static MapPoint toMapPoint(Coordinate coord) {
		return new MapPoint(coord.x, coord.y);
	}

	/**
	 * Creates one file called epsg inside of application root folder if needed.
	 *
	 * @param ctx the context used to access assets and application root folder
	 * @return An epsg file reference
	 * @throws java.lang.IllegalStateException If file failed to copy.
	 */
	private static File createLocalEpsgFileIfNeeded(Context ctx) {
		// An existing file is reused as is, so the asset is copied only when the target file is
		// missing.
		File epsgSingleFile = getEpsgFilePath(ctx);
		if (!epsgSingleFile.exists()) {
			try {
				AssetManagerHelper.copyAssetToFileStorage(ctx, epsgFileName, epsgSingleFile.getPath());
			} catch (IOException e) {
				throw new IllegalStateException("EPSG file cannot be copied from ASSETS directory.", e);
			}
			// A fresh File object for the same path is checked, so a copy that reported success
			// but left no file still throws.
			epsgSingleFile = new File(epsgSingleFile.getPath());
			if (!epsgSingleFile.exists()) {
				throw new IllegalStateException("EPSG file was not created: " + epsgSingleFile.getPath());
			}
		}
		return epsgSingleFile;
	}

	private static File getEpsgFilePath(Context ctx) {
		File rootDir = ContextFileHelper.getRootDir(ctx, false);
		return new File(rootDir, epsgFileName);
	}
}
