/*
 * Parses a WMS GetCapabilities XML response held in a byte array into a server record, its leaf
 * layers and its coordinate systems, and returns them together as a WmsServerDTO. parseResponse
 * walks the top-level elements and hands Service and Capability subtrees to readService and
 * readCapabilyty, which descend into OnlineResource, nested Layer and CRS/SRS elements. Results
 * build up in three static fields that each parseResponse call replaces before parsing. Every read
 * method starts on its element's start tag and leaves the parser on the matching end tag, which is
 * what lets each enclosing loop stop at its own end tag.
 */
package pl.com.norveno.android.wms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

public class GetCapabilitiesParser {

	/**
	 * Shared by all read methods during one parseResponse call; the returned DTO keeps references
	 * to these collections, and the next call assigns new ones rather than clearing them, so an
	 * earlier DTO is left as it was.
	 */
	static WmsServer wmsServer;
	static Collection<WmsServerCrs> wmsCrses;
	static Collection<WmsServerLayer> wmsServerLayers;
	/**
	 * A null namespace makes each require call match the element name in any namespace.
	 */
	private static final String nameSpace = null;
	private static final String TAG = GetCapabilitiesParser.class
			.getSimpleName();
	public static final String ONLINE_RESOURCE = "OnlineResource";
	public static final String LAYER = "Layer";
	public static final String CRS = "CRS";
	public static final String SRS = "SRS";
	public static final String TITLE = "Title";
	public static final String SERVICE = "Service";
	private static final String CRS_84 = "CRS:84";
	private static final String EPSG_PREFIX = "EPSG:";
	private static final String DIGIT_ONLY_PATTERN = "\\d+";
	public static final String CAPABILITY = "Capability";

	// Maps an "EPSG:..." code to its numeric value, -1 if not recognised
	private static int getEpsg(String epsgString) {
		int crs = -1;
		epsgString = epsgString.substring(EPSG_PREFIX.length());
		// 900913 is tested before the digits-only case because it is all digits too: "EPSG:900913"
		// gives 3857, while "EPSG:2180" gives 2180. The WGS84 and 92 tests are reached only for
		// non-numeric remainders, e.g. "EPSG:WGS84" gives 4326; anything else stays -1.
		if (epsgString.contains("900913")) {
			crs = 3857;
		} else if (epsgString.matches(DIGIT_ONLY_PATTERN)) {
			crs = Integer.valueOf(epsgString);
		} else if (epsgString.contains("WGS84")) {
			crs = 4326;
		} else if (epsgString.contains("92")) {
			crs = 2180;// TODO co z 2177?
		}
		return crs;
	}

	public static WmsServerDTO parseResponse(byte[] response, String wmsUrl)
			throws NotWMSServerException, TooManySubLayersException {
		WmsServerDTO wmsServerSource = null;
		wmsServer = new WmsServer();
		wmsServerLayers = new ArrayList<WmsServerLayer>();
		// Ordered by numeric code, so entries with the same code collapse to the first one added,
		// e.g. "EPSG:4326" followed by "CRS:84" keeps only the first. The comparator cannot take a
		// null code, which is why addCRS filters those out.
		wmsCrses = new TreeSet<WmsServerCrs>(new Comparator<WmsServerCrs>() {
			@Override
			public int compare(WmsServerCrs lhs, WmsServerCrs rhs) {
				return lhs.getCrs().compareTo(rhs.getCrs());
			}
		});
		InputStream in = new ByteArrayInputStream(response);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves onto the root start tag, so the loop below visits the root's children; each
			// non-matching element is consumed whole by skip.
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equalsIgnoreCase(CAPABILITY))
					readCapabilyty(parser);
				else if (name.equalsIgnoreCase(SERVICE)) {
					readService(parser);
				} else {
					skip(parser);
				}
			}
			in.close();
			// The URL given by the caller is used only when the document supplied none.
			if (wmsServer.getUrl() == null || (wmsServer.getUrl().isEmpty())) {
				wmsServer.setUrl(wmsUrl);
			}
			wmsServerSource = new WmsServerDTO(wmsServer, wmsServerLayers,
					wmsCrses);
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", e.toString());
		} catch (IOException e) {
			Log.e("IOException", e.toString());
		}
		return wmsServerSource;

	}

	private static void readService(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, SERVICE);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase(TITLE)) {
				wmsServer.setName(readText(parser));
			} else if (name.equalsIgnoreCase("abstract")) {
				wmsServer.setAbstractString(readText(parser));
			} else if (name.equalsIgnoreCase(ONLINE_RESOURCE)) {
				readOnlineResource(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, SERVICE);

	}

	private static void readOnlineResource(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, ONLINE_RESOURCE);
		// Attributes are only available while on the start tag
		String href = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attribute = parser.getAttributeName(i);
			// With namespace processing off, the prefix is part of the attribute name, so only an
			// attribute written exactly as xlink:href is found.
			if (attribute.equals("xlink:href")) {
				href = parser.getAttributeValue(i);
				break;
			}
		}
		String readText = readText(parser);
		// Element text wins over the attribute. For an empty <OnlineResource xlink:href="u"/>,
		// readText returns "" and u becomes the URL; with neither, the URL is untouched and
		// parseResponse falls back to the caller's.
		if (readText == null || readText.isEmpty()) {
			if (href != null) {
				wmsServer.setUrl(href);
			}
		} else {
			wmsServer.setUrl(readText);
		}

	}

	private static void readCapabilyty(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, CAPABILITY);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase(LAYER)) {
				readLayer(parser);
			} else if (name.equalsIgnoreCase(SERVICE)) {
				readService(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, CAPABILITY);
	}

	private static void readLayer(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, LAYER);
		WmsServerLayer wmsServerLayer = new WmsServerLayer();
		boolean layerHasSubLayers = false;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Recursion handles any nesting depth; the nested layer adds itself if it is a leaf,
			// and this layer is then marked as a parent.
			if (name.equalsIgnoreCase(LAYER)) {
				readLayer(parser);
				layerHasSubLayers = true;
			} else if (name.equalsIgnoreCase("name")) {
				wmsServerLayer.setName(readText(parser));
			} else if (name.equalsIgnoreCase("title")) {
				wmsServerLayer.setTitle(readText(parser));
			} else if (name.equalsIgnoreCase("abstract")) {
				wmsServerLayer.setAbstractString(readText(parser));
			} else if (name.equalsIgnoreCase(CRS) || name.equalsIgnoreCase(SRS)) {
				// The tag name seen last, in any layer, decides the stored query parameter name;
				// CRS values from parent layers are collected as well, so the set is the union
				// over all layers.
				if (name.equalsIgnoreCase(CRS)) {
					wmsServer.setCrsToQuery(CRS);
				} else {
					wmsServer.setCrsToQuery(SRS);
				}
				WmsServerCrs crs = readCRS(parser, name);
				addCRS(crs);
			} else {
				skip(parser);
			}

		}

		// Parent layers are dropped together with their name and title, so only leaf layers reach
		// the list, in the order their end tags appear.
		if (!layerHasSubLayers) {
			addLayer(wmsServerLayer);
		}

	}

	private static WmsServerCrs readCRS(XmlPullParser parser, String crsTag)
			throws IOException, XmlPullParserException {
		WmsServerCrs wmsServerCrs = new WmsServerCrs();
		parser.require(XmlPullParser.START_TAG, nameSpace, crsTag);
		String crsString = readText(parser);

		// "EPSG:4326" and "CRS:84" both give 4326; other forms, or a getEpsg result of -1, leave
		// the code unset, and addCRS then discards the entry.
		if (crsString.startsWith(EPSG_PREFIX)) {
			int crs = getEpsg(crsString);
			if (crs > 0) {
				wmsServerCrs.setCrs(crs);
				wmsServerCrs.setCrsText(crsString);
			}
		} else if (crsString.equals(CRS_84)) {
			wmsServerCrs.setCrs(4326);
			wmsServerCrs.setCrsText(crsString);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, crsTag);
		return wmsServerCrs;

	}

	private static void addCRS(WmsServerCrs crs) {
		if (crs.getCrs() != null) {
			wmsCrses.add(crs);
		}

	}

	private static void addLayer(WmsServerLayer wmsServerLayer) {
		wmsServerLayers.add(wmsServerLayer);

	}

	private static String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		// For an empty element next() already returns its END_TAG, so the result stays "" and the
		// parser rests there; otherwise nextTag steps past the text onto the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting until the start tag is balanced: for <a><b/></a> started at a, b's start
		// gives 2, b's end 1 and a's end 0, leaving the parser on a's end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	public static class NotWMSServerException extends Exception {
		private static final long serialVersionUID = -4513837297785613065L;
	}

	public static class TooManySubLayersException extends Exception {

	}

}
