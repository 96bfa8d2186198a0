/*
 * Parses a resource description XML document into a TCloudOSMResourceListDef. readFeed requires a
 * ResourceInfo root and hands each ResourceList element to readResourcesList. readResourcesList
 * builds one TCloudOSMResourceDef per Resource through readSingleResourceDef. Type and Format text
 * is upper-cased and mapped onto enums, and an unknown value ends the read with an IOException.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;

public class TCloudOSMResourceDefReader extends XmlReaderBase<TCloudOSMResourceListDef> {

   @Override
   protected TCloudOSMResourceListDef readFeed(XmlPullParser parser) throws XmlPullParserException,
         IOException {
      parser.require(XmlPullParser.START_TAG, null, "ResourceInfo");
      TCloudOSMResourceListDef resourceListDef = new TCloudOSMResourceListDef();
      // Unlike the other loops here, start tags other than ResourceList are not skipped, so the
      // loop walks into their children. A ResourceList at any depth is still read, and a later one
      // replaces the earlier list.
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("ResourceList")) {
               List<TCloudOSMResourceDef> resourceDefs = readResourcesList(parser);
               resourceListDef.setResourceDefList(resourceDefs);
            }
            break;
         }
      }
      return resourceListDef;
   }

   private List<TCloudOSMResourceDef> readResourcesList(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // Resources keep their document order, and an empty ResourceList gives an empty list rather
      // than null.
      List<TCloudOSMResourceDef> resourceDefs = new ArrayList<TCloudOSMResourceDef>();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("Resource")) {
               TCloudOSMResourceDef resourceDef = readSingleResourceDef(parser);
               resourceDefs.add(resourceDef);
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return resourceDefs;
   }

   private TCloudOSMResourceDef readSingleResourceDef(XmlPullParser parser)
         throws XmlPullParserException, IOException {
      // A Resource with no recognised children still yields an entry whose setters were never
      // called.
      TCloudOSMResourceDef resourceDef = new TCloudOSMResourceDef();
      while (parser.next() != XmlPullParser.END_TAG) {
         switch (parser.getEventType()) {
         case XmlPullParser.START_TAG:
            String tagName = parser.getName();
            if (tagName.equalsIgnoreCase("File")) {
               String fileName = readTextTag(parser, "File");
               resourceDef.setFile(fileName);
            } else if (tagName.equalsIgnoreCase("Type")) {
               String type = readTextTag(parser, "Type");
               // Upper-casing lets letter case in the document differ from the constant name: a
               // value written in lower case maps the same as its upper-case form. The error
               // message carries the upper-cased text.
               type = type.toUpperCase();
               try {
                  TCloudOSMResourceDef.ResourceType resourceType = TCloudOSMResourceDef.ResourceType.valueOf(type);
                  resourceDef.setResourceType(resourceType);
               } catch (IllegalArgumentException e) {
                  throw new IOException("Unsupported resource type: " + type);
               }
            } else if (tagName.equalsIgnoreCase("Format")) {
               String format = readTextTag(parser, "Format");
               // Format is normalised the same way as Type before the enum lookup.
               format = format.toUpperCase();
               try {
                  TCloudOSMResourceDef.FormatType resourceFormat = TCloudOSMResourceDef.FormatType.valueOf(format);
                  resourceDef.setFormatType(resourceFormat);
               } catch (IllegalArgumentException e) {
                  throw new IOException("Unsupported resource format: " + format);
               }
            } else {
               skipTag(parser);
            }
            break;
         }
      }
      return resourceDef;
   }

}
