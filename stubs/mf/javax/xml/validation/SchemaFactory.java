// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.javax.xml.validation;

import mf.javax.xml.transform.Source;

import org.xml.sax.SAXException;

public abstract class SchemaFactory {
	public abstract Schema newSchema(Source schema) throws SAXException;
}
