/*
 * Immutable map label: text, anchor coordinate and rotation. The two-argument constructor sets the
 * rotation to 0.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;

public class GeometryLabel {

  private final String text;
  private final Coordinate anchor;
  private final float rotation;
  
  public GeometryLabel(String text, Coordinate anchor, float rotation) {
    this.text = text;
    // The anchor is stored by reference, so later changes to that Coordinate show through
    // getAnchor().
    this.anchor = anchor;
    this.rotation = rotation;
  }
  
  public GeometryLabel(String text, Coordinate anchor) {
    this(text, anchor, 0);
  }
  

  public String getText() {
    return text;
  }

  public Coordinate getAnchor() {
    return anchor;
  }

  public float getRotation() {
    return rotation;
  }
  
}
