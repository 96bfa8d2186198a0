// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.javax.xml.validation;

import java.io.IOException;

import mf.javax.xml.transform.Source;

import org.xml.sax.SAXException;

public class Validator {
	private final javax.xml.validation.Validator validator;

	public Validator(javax.xml.validation.Validator validator) {
		this.validator = validator;
	}

	public void validate(Source source) throws SAXException, IOException {
		validator.validate(source.toJdkSource());
	}
}
