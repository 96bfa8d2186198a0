/*
 * Builds both reference systems once in the constructor and keeps one proj4j transform between
 * them; each coordinate then passes through it with z carried over. A definition is parsed as
 * parameters, except a lone +init=file:code, which is resolved from the named init file or,
 * failing that, by name in the library's list.
 */
package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.proj4.Proj4FileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transformation between two reference systems given as PROJ.4 definitions (geographic ones in
 * degrees, x = longitude). "+init=epsg:N" is looked up in the PROJ.4 init file "epsg" that the
 * file finder knows, else in the EPSG list of the projection library.
 */
public class Proj4JtsTransformation extends JtsTransformation {

	/**
	 * Matches only a definition that is nothing but the +init item: " +init=EPSG:1234 " gives
	 * groups "EPSG" and "1234", while +init mixed with other parameters goes to
	 * createFromParameters whole.
	 */
	private static final Pattern INIT_PATTERN = Pattern.compile("^\\s*\\+init=([A-Za-z0-9_]+):(\\d+)\\s*$");
	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	private final CoordinateTransform coordinateTransform;

	public Proj4JtsTransformation(String srcProj4Def, String dstProj4Def, PrecisionModel precisionModel, int dstSRID) {
		super(precisionModel, dstSRID);
		CoordinateReferenceSystem src = createCrs(srcProj4Def);
		CoordinateReferenceSystem dst = createCrs(dstProj4Def);
		coordinateTransform = new CoordinateTransformFactory().createTransform(src, dst);
	}

	/**
	 * Synchronized, so threads use the one shared coordinateTransform one at a time.
	 */
	@Override
	public synchronized Coordinate transform(Coordinate coordinate) {
		ProjCoordinate out = new ProjCoordinate();
		// Only x and y pass through the transform; the input's z is copied to the result.
		coordinateTransform.transform(new ProjCoordinate(coordinate.x, coordinate.y), out);
		return new Coordinate(out.x, out.y, coordinate.z);
	}

	private static CoordinateReferenceSystem createCrs(String proj4Def) {
		Matcher init = INIT_PATTERN.matcher(proj4Def);
		if (!init.matches()) {
			return CRS_FACTORY.createFromParameters(null, proj4Def);
		}
		// Lower-cased for the file lookup, upper-cased for the name, so "EPSG" and "epsg" both
		// look for "epsg" and name the system "EPSG:1234".
		String fileName = init.group(1).toLowerCase(Locale.ENGLISH);
		String code = init.group(2);
		String definition = readInitDefinition(Proj4FileFinder.findFilePath(fileName), code);
		if (definition != null) {
			return CRS_FACTORY.createFromParameters(fileName.toUpperCase(Locale.ENGLISH) + ":" + code, definition);
		}
		// Used when the file is absent or has no line for the code.
		return CRS_FACTORY.createFromName(fileName.toUpperCase(Locale.ENGLISH) + ":" + code);
	}

	/**
	 * Reads the line "&lt;code&gt; +proj=... &lt;&gt;" of a PROJ.4 init file; null when the
	 * file or the code is missing.
	 */
	private static String readInitDefinition(String path, String code) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		// The closing bracket stops code "1234" from matching a line for "12345". Example: "<1234>
		// +proj=utm +zone=33 <>" yields "+proj=utm +zone=33"; without a trailing "<>" the whole
		// rest of the line is used.
		String prefix = "<" + code + ">";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith(prefix)) {
						String def = line.substring(prefix.length());
						int end = def.lastIndexOf("<>");
						return (end >= 0 ? def.substring(0, end) : def).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A read error counts as no definition, so createCrs falls back to the name lookup.
			return null;
		}
		return null;
	}
}
