// Stand-in for the repackaged JAXP/Xerces of xerces-for-android ("mf." prefix), which no Maven
// registry serves. It hands the work on to the JDK's javax.xml validation.
package mf.javax.xml.transform;

public interface Source {
	javax.xml.transform.Source toJdkSource();
}
