// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.javax.xml.validation;

public class Schema {
	private final javax.xml.validation.Schema schema;

	public Schema(javax.xml.validation.Schema schema) {
		this.schema = schema;
	}

	public Validator newValidator() {
		return new Validator(schema.newValidator());
	}
}
