// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.org.apache.xerces.jaxp.validation;

import javax.xml.XMLConstants;

import mf.javax.xml.transform.Source;
import mf.javax.xml.validation.Schema;
import mf.javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XMLSchemaFactory extends SchemaFactory {
	@Override
	public Schema newSchema(Source schema) throws SAXException {
		return new Schema(javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(schema.toJdkSource()));
	}
}
