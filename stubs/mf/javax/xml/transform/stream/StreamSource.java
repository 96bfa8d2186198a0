// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.javax.xml.transform.stream;

import java.io.InputStream;

import mf.javax.xml.transform.Source;

public class StreamSource implements Source {
	private final javax.xml.transform.stream.StreamSource source;

	public StreamSource(InputStream inputStream) {
		source = new javax.xml.transform.stream.StreamSource(inputStream);
	}

	@Override
	public javax.xml.transform.Source toJdkSource() {
		return source;
	}
}
