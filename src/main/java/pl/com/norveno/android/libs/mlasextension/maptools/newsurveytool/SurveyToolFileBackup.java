/*
 * Keeps a plain-text backup of the feature being surveyed in tagged sections: [guid], [layer],
 * [crs], [attributes] and [geometry], each tag on its own line followed by its values. initFile or
 * loadFromFile must run first, since both set the file that the update and delete methods use.
 * Attribute and geometry updates rewrite the whole file through a .tmp copy that drops the old
 * section and appends the new one at the end. Both hold a lock on the class object, so the two
 * rewrites never run at once. loadFromFile parses the sections back in any order.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SurveyToolFileBackup {

	private static final boolean DEBUG = false;

	private static final String TAG = SurveyToolFileBackup.class.getSimpleName();

	private static final String NEW_LINE = "\n";

	private static final String GEOMETRY_FIELD = "[geometry]";

	private static final String ATTRIBUTES_FIELD = "[attributes]";

	private static final String LAYER_FIELD = "[layer]";

	private static final String GUID_FIELD = "[guid]";
	
	private static final String CRS_FIELD = "[crs]";

	/**
	 * isTag uses this list to find where a skipped section ends; a new section tag must be added
	 * here, or the rewrites would drop it as part of the section before it.
	 */
	private static final String[] TAG_FIELDS = new String[] { GUID_FIELD, //
			ATTRIBUTES_FIELD, //
			GEOMETRY_FIELD, //
			LAYER_FIELD, //
			CRS_FIELD //
	};

	private FileWTask writerTask;

	private boolean isInitialized;

	private File file;

	private OperationMode operationMode;

	public static File getBackupFile(Context context) {
		return new File(AppProperties.getInstance().getBaseFilePath(), context.getString(R.string.measure_backup_file));
	}

	/**
	 * Truncates the file and writes the guid, layer and crs sections, each as a tag line then a
	 * value line. For example, uuid "abc", layer "trees" and crs 2180 give six lines: [guid], abc,
	 * [layer], trees, [crs], 2180.
	 */
	public void initFile(File backupFile, String uuid, int crs, String currentLayerName, OperationMode operationMode) {
		this.file = backupFile;
		this.operationMode = operationMode;

		try {
			FileWriter f = new FileWriter(this.file, false);
			f.write(GUID_FIELD);
			f.write(NEW_LINE);
			f.write(uuid);
			f.write(NEW_LINE);

			f.write(LAYER_FIELD);
			f.write(NEW_LINE);
			f.write(currentLayerName);
			f.write(NEW_LINE);
			
			f.write(CRS_FIELD);
			f.write(NEW_LINE);
			f.write(String.valueOf(crs));
			f.write(NEW_LINE);
			
			f.flush();
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateAttributes(List<LayerAttributeValue> attributes) {
		synchronized (SurveyToolFileBackup.class) {
		try {
			// A missing file is only reported on stdout; the FileReader below then throws
			// FileNotFoundException, which is caught and printed, so nothing is written.
			if (!file.isFile()) {
				System.out.println("Parameter is not an existing file");
			}

			// Construct the new file that will later be renamed to the original
			// filename.
			File tempFile = new File(file.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(file));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

			String line = null;
			boolean hasAttributes = false;
			// Read from the original file and write to the new
			// unless content matches data to be removed.
			while ((line = br.readLine()) != null) {
				if (hasAttributes && isTag(line)) {
					hasAttributes = false;
				}
				if (line.trim().startsWith(ATTRIBUTES_FIELD) || hasAttributes) {
					hasAttributes = true;
				} else {
					pw.println(line.trim());
					pw.flush();
				}
			}
			// Attributes of a geometry type are skipped; each other attribute is written as
			// name=text, e.g. height=12.
			pw.println(ATTRIBUTES_FIELD);
			for (int i = 0; i < attributes.size(); ++i) {
				if (!LayerVectorAttributeType.isGeometryAttribute(attributes.get(i).getAttrType())) {
					pw.print(attributes.get(i).getAttrName());
					pw.print("=");
					pw.print(attributes.get(i).getAttrTextValue());
					pw.println();
				}
			}

			pw.close();
			br.close();

			// Once everything is complete, delete old file..
			if (!file.delete()) {
				System.out.println("Could not delete file");
			}

			// And rename tmp file's name to old file name
			if (!tempFile.renameTo(file)) {
				System.out.println("Could not rename file");
			}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		}
	}

	public void updateGeometry(Coordinate[] coordinates, int coordinatesSrid) {
		// While the previous writer thread is alive the call returns without writing, so that
		// geometry is not saved until a later call; the file and operation mode are captured at
		// call time.
		if (writerTask == null || writerTask != null && !writerTask.isAlive()) {
			writerTask = new FileWTask(new BackupGeometryDefinition(coordinates, this.operationMode, this.file, coordinatesSrid));
			writerTask.start();
		}
	}

	/**
	 * Background writer for one geometry snapshot; it shares the class lock with updateAttributes,
	 * so their .tmp rewrites of the same file cannot overlap.
	 */
	private static class FileWTask extends Thread {

		private BackupGeometryDefinition definition;

		public FileWTask(BackupGeometryDefinition definition) {
			this.definition = definition;
		}

		@Override
		public void run() {
			synchronized (SurveyToolFileBackup.class) {
			try {
				if (!definition.file.isFile() || definition.coords.length <= 0) {
					return;
				}

				// Construct the new file that will later be renamed to the
				// original
				// filename.
				File tempFile = new File(definition.file.getAbsolutePath() + ".tmp");

				BufferedReader br = new BufferedReader(new FileReader(definition.file));
				PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

				String line = null;
				boolean hasGeometry = false;
				// Read from the original file and write to the new
				// unless content matches data to be removed.
				while ((line = br.readLine()) != null) {
					if (hasGeometry && isTag(line)) {
						hasGeometry = false;
					}
					if (line.trim().startsWith(GEOMETRY_FIELD) || line.trim().startsWith(CRS_FIELD) || hasGeometry) {
						hasGeometry = true;
					} else {
						pw.println(line.trim());
						pw.flush();
					}
				}

				// CRS and geometry are appended together, the geometry as a single WKT line,
				// because loadFromFile reads exactly one line after the [geometry] tag.
				pw.println(CRS_FIELD);
				pw.println(definition.coordinatesSrid);
				
				WKTWriter wkt = new WKTWriter();
				pw.println(GEOMETRY_FIELD);

				pw.println(wkt.write(SurveyGeometryHelper.prepareAnyGeometry(Arrays.asList(definition.coords))));
				pw.close();
				br.close();

				// Once everything is complete, delete old file..
				if (definition.file.delete()) {
					tempFile.renameTo(definition.file);
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			}
		}
	}

	private static String trimmed(String s) {
		return s == null ? null : s.trim();
	}

	public void clearFile() {
		if (file.exists()) {
			file.delete();
		}
	}

	public void deleteFile() {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * A line counts as a tag if its trimmed form starts with any listed tag, unlike loadFromFile,
	 * which needs an exact match.
	 */
	private static boolean isTag(String line) {
		boolean found = false;
		for (String tag : TAG_FIELDS) {
			if (line.trim().startsWith(tag)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static class BackupGeometryDefinition {
		public final Coordinate[] coords;

		public final OperationMode operationMode;

		public final File file;

		public final int coordinatesSrid;
		
		public BackupGeometryDefinition(Coordinate[] coords, // 
				OperationMode operationMode, //
				File file, //
				int coordinatesSrid
				) {
			this.coords = coords;
			this.operationMode = operationMode;
			this.file = file;
			this.coordinatesSrid=coordinatesSrid;
		}
	}

	public class BackupFileContent {
		public final Map<String, String> attributes;

		public final String uuid;

		public final String layer;
		
		public final int crs;

		public final Geometry geometry;
		
		public boolean isValid(){
			return !StringUtils.isNullOrEmpty(uuid)&&!StringUtils.isNullOrEmpty(layer);
		}
		
		public BackupFileContent(Map<String, String> attributes, //
				String uuid, //
				String layer, //
				int crs,
				Geometry geometry) {
			this.attributes = attributes;
			this.uuid = uuid;
			this.layer = layer;
			this.crs=crs;
			this.geometry = geometry;
		}
	}

	/**
	 * Also makes the given file the target of later updates, even when it does not exist, in which
	 * case null is returned.
	 */
	public BackupFileContent loadFromFile(File file) {
		this.file = file;
		BackupFileContent result = null;
		if (!this.file.exists()) {
			return result;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(this.file));

			String line = null;
			String uuid = null;
			String layerName = null;
			int crs = 0;
			Geometry geometry = null;
			Map<String, String> attributes = new HashMap<String, String>();
			boolean hasAttributes = false;
			TextUtils.SimpleStringSplitter spliter = new TextUtils.SimpleStringSplitter('=');
			// The guid, layer, crs and geometry tags must match the trimmed line exactly, and each
			// takes only the next line as its value.
			while ((line = br.readLine()) != null) {
				if (line.trim().equals(GUID_FIELD)) {
					hasAttributes = false;
					uuid = trimmed(br.readLine());
				} else if (line.trim().equals(LAYER_FIELD)) {
					hasAttributes = false;
					layerName = trimmed(br.readLine());
				} else if (line.trim().equals(CRS_FIELD)) {
					hasAttributes = false;
					try {
						// A missing or non-numeric value throws NumberFormatException,
						// Integer.valueOf(null) included, leaving crs at 0.
						crs = Integer.valueOf(trimmed(br.readLine()));
					} catch (NumberFormatException e) {
						Log.w(TAG, "Cannot recover crs. Using project default.");
					}
				} else if (line.trim().equals(GEOMETRY_FIELD)) {
					hasAttributes = false;
					try {
						WKTReader reader = new WKTReader();
						String wktLine = br.readLine();
						geometry = wktLine == null ? null : reader.read(wktLine);
					} catch (ParseException e) {
						geometry = null;
						e.printStackTrace();
					}
				} else if (line.trim().equals(ATTRIBUTES_FIELD) || hasAttributes) {
					if (!hasAttributes) {
						hasAttributes = true;
						continue;
					}
					spliter.setString(line.trim());
					if (spliter.hasNext()) {
						String key = spliter.next();
						String value = "";
						if (spliter.hasNext()) {
							value = spliter.next();
						}
						attributes.put(key, value);
					}
				}
			}
			// The SRID is set after the loop because the crs section may come after the geometry.
			if(geometry!=null){
				geometry.setSRID(crs);
			}
			result = new BackupFileContent(attributes, uuid, layerName, crs, geometry);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A failing close discards a result that was already built, so callers get null.
			if (br != null) {
				try {
					br.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = null;
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
		return result;
	}
}
