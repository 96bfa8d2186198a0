/*
 * Immutable pairing of a geometry with its label and an integer rule index.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

public class GeometryWithLabelRow {
  public final Geometry geometry;
  public final GeometryLabel label;
  public final int ruleIndex;
  
  public GeometryWithLabelRow(Geometry geom, int ruleIndex, GeometryLabel label) {
    this.geometry = geom;
    this.ruleIndex = ruleIndex;
    this.label = label;
  }
}
