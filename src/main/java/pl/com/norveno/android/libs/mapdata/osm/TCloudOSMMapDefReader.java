/*
 * Parses a style description XML document into a TCloudOSMMapDef. readFeed requires an SldInfo
 * root, records the Lang text and passes LayerList to readLayerList. readLayerList builds one
 * TCloudOSMMapLayerDef per Layer through readSingleLayerDef, which reads the layer's StyleList via
 * readStylesList and readSingleStyle. All methods advance the same pull parser and expect to be
 * entered on the start tag of their element. Any element they do not recognise is handed to
 * skipTag.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMStyleDef;

public class TCloudOSMMapDefReader extends XmlReaderBase<TCloudOSMMapDef> {

   private static final String TAG = TCloudOSMLayerDefReader.class.getSimpleName();

   @Override
   protected TCloudOSMMapDef readFeed(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      parser.require(XmlPullParser.START_TAG, null, "SldInfo");
      // The result is created up front, so a document with neither Lang nor LayerList still
      // returns a non-null definition whose setters were never called.
      TCloudOSMMapDef mapDef = new TCloudOSMMapDef();
      // Runs until the end of the document, so a second Lang or LayerList replaces the value set
      // by an earlier one.
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("Lang")) {
               String language = readTextTag(parser, "Lang");
               mapDef.setLanguage(language);
            } else if (tagName.equalsIgnoreCase("LayerList")) {
               List<TCloudOSMMapLayerDef> mapLayerDefs = readLayerList(parser);
               mapDef.setLayerDefs(mapLayerDefs);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return mapDef;
   }

   private List<TCloudOSMMapLayerDef> readLayerList(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      List<TCloudOSMMapLayerDef> mapLayerDefs = new ArrayList<TCloudOSMMapLayerDef>();
      // Ends at the first end tag at this depth, so the helpers must leave the parser on each
      // child's end tag for the list to be complete.
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("Layer")) {
               // Layers are kept in document order, and an empty LayerList gives an empty list
               // rather than null.
               TCloudOSMMapLayerDef mapLayerDef = readSingleLayerDef(parser);
               mapLayerDefs.add(mapLayerDef);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return mapLayerDefs;
   }

   private TCloudOSMMapLayerDef readSingleLayerDef(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      TCloudOSMMapLayerDef mapLayerDef = new TCloudOSMMapLayerDef();
      // No require here; the caller guarantees the parser sits on a Layer start tag.
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("Name")) {
               String layerName = readTextTag(parser, "Name");
               mapLayerDef.setName(layerName);
            } else if (tagName.equalsIgnoreCase("Title")) {
               String layerTitle = readTextTag(parser, "Title");
               mapLayerDef.setTitle(layerTitle);
            } else if (tagName.equalsIgnoreCase("StyleList")) {
               List<TCloudOSMStyleDef> styles = readStylesList(parser);
               mapLayerDef.setStyleList(styles);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return mapLayerDef;
   }

   private List<TCloudOSMStyleDef> readStylesList(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      List<TCloudOSMStyleDef> styles = new ArrayList<TCloudOSMStyleDef>();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("Style")) {
               TCloudOSMStyleDef styleName = readSingleStyle(parser);
               styles.add(styleName);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return styles;
   }

   private TCloudOSMStyleDef readSingleStyle(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // Every Style element yields an entry, even one with neither SLDFile nor Title.
      TCloudOSMStyleDef style = new TCloudOSMStyleDef();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("SLDFile")) {
               String styleFile = readTextTag(parser, "SLDFile");
               style.setFile(styleFile);
            } else if (tagName.equalsIgnoreCase("Title")) {
               // The Title text is stored as the style's name; no separate title is kept.
               String styleTitle = readTextTag(parser, "Title");
               style.setName(styleTitle);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return style;
   }
}
