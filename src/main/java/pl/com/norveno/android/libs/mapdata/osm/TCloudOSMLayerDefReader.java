/*
 * Parses a layer description XML document into a single TCloudOSMLayerDef. readFeed requires a
 * LayerInfo root and hands each FeatureType element to readFeature. readFeature builds the
 * definition from its Layer child via readLayerDef and then applies the DataSource text as
 * attribution. readLayerDef in turn fills the attribute list through readLayerAttributes and
 * readSingleAttribute. Every method advances the same pull parser and must be entered on the start
 * tag of the element it reads; unknown elements go to skipTag, and a bad SRS or attribute type
 * ends the read with an IOException.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.epsg.EPSGHelper;
import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMAttribute;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMLayerDef;

public class TCloudOSMLayerDefReader extends XmlReaderBase<TCloudOSMLayerDef> {

   private static final String TAG = TCloudOSMLayerDefReader.class.getSimpleName();

   @Override
   protected TCloudOSMLayerDef readFeed(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // require compares the root name exactly, while every child element below is matched
      // ignoring letter case.
      parser.require(XmlPullParser.START_TAG, null, "LayerInfo");
      TCloudOSMLayerDef layerDef = null;
      // The loop runs to the end of the document, not to the root's end tag. Each FeatureType
      // replaces the previous result, so the last one wins, and null is returned when there is
      // none.
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("FeatureType")) {
               layerDef = readFeature(parser);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return layerDef;
   }

   private TCloudOSMLayerDef readFeature(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      parser.require(XmlPullParser.START_TAG, null, "FeatureType");
      TCloudOSMLayerDef layerDef = null;
      String attribution = null;
      // The loop stops at the first end tag it meets, which should be FeatureType's own. So each
      // branch must leave the parser on the end tag of the child it consumed, or the loop would
      // finish early inside a child.
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("Layer")) {
               layerDef = readLayerDef(parser);
            } else if (tagName.equalsIgnoreCase("DataSource")) {
               attribution = readTextTag(parser, "DataSource");
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      // Attribution is applied after the loop, so DataSource may appear before or after Layer.
      // Without a Layer the attribution is dropped and null is returned.
      if (layerDef != null && attribution != null) {
         layerDef.setAttribution(attribution);
      }
      return layerDef;
   }

   private TCloudOSMLayerDef readLayerDef(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // Unlike readFeature, there is no require here, so this reads whatever element it is entered
      // on. A fresh definition is built for each Layer, and a repeated Layer in readFeature
      // replaces the earlier one.
      TCloudOSMLayerDef layerDef = new TCloudOSMLayerDef();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("Name")) {
               String layerName = readTextTag(parser, "Name");
               layerDef.setName(layerName);
            } else if (tagName.equalsIgnoreCase("Title")) {
               String title = readTextTag(parser, "Title");
               layerDef.setTitle(title);
            } else if (tagName.equalsIgnoreCase("Encoding")) {
               String encoding = readTextTag(parser, "Encoding");
               layerDef.setEncoding(encoding);
            } else if (tagName.equalsIgnoreCase("SRS")) {
               String srsString = readTextTag(parser, "SRS");
               try {
                  // Text that EPSGHelper cannot turn into a numeric code aborts the whole read
                  // instead of leaving the SRS unset.
                  int srs = EPSGHelper.getEpsgCodeFromEpsgString(srsString);
                  layerDef.setSrs(srs);
               } catch (EPSGHelper.NotAnEPSGString e) {
                  throw new IOException("Cannot read layer SRS");
               }
            } else if (tagName.equalsIgnoreCase("FieldList")) {
               List<TCloudOSMAttribute> attributes = readLayerAttributes(parser);
               layerDef.setAttributeList(attributes);
            } else if (tagName.equalsIgnoreCase("GeometryType")) {
               String geometryType = readTextTag(parser, "GeometryType");
               layerDef.setLayerGeometryType(geometryType);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return layerDef;
   }

   private List<TCloudOSMAttribute> readLayerAttributes(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // An empty FieldList yields an empty list rather than null, and fields keep their document
      // order.
      List<TCloudOSMAttribute> attributes = new ArrayList<>();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("Field")) {
               TCloudOSMAttribute attribute = readSingleAttribute(parser);
               attributes.add(attribute);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return attributes;
   }

   private TCloudOSMAttribute readSingleAttribute(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      TCloudOSMAttribute attribute = new TCloudOSMAttribute();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("Name")) {
               String attributeName = readTextTag(parser, "Name");
               attribute.setName(attributeName);
            } else if (tagName.equalsIgnoreCase("Title")) {
               String attributeTitle = readTextTag(parser, "Title");
               attribute.setTitle(attributeTitle);
            } else if (tagName.equalsIgnoreCase("Type")) {
               String attributeTypeString = readTextTag(parser, "Type");
               try {
                  // valueOf needs the exact, case-sensitive name of an enum constant. Any other
                  // text, including the right name in different letter case, aborts the read with
                  // an IOException.
                  TCloudOSMAttribute.AttributeType type = TCloudOSMAttribute.AttributeType.valueOf(attributeTypeString);
                  attribute.setType(type);
               } catch (IllegalArgumentException e) {
                  throw new IOException("Undefined OSM layer attribute type");
               }
            } else if (tagName.equalsIgnoreCase("Visible")) {
               int visibleInt = readIntegerTag(parser, "Visible");
               // Only the value 1 means visible; 0, 2 or -1 all give false.
               attribute.setVisible(visibleInt == 1 ? true : false);
            } else if (tagName.equalsIgnoreCase("Length")) {
               int length = readIntegerTag(parser, "Length");
               attribute.setLength(length);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return attribute;
   }

}
