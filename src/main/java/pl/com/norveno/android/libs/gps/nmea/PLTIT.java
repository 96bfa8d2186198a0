/*
 * Mutable holder for a PLTIT "HV" sentence. NmeaParser creates one and fills it through the
 * setters with distance, azimuth, inclination and slope, each followed by its one-letter unit.
 * getDistanceInMeters converts the distance using that unit letter.
 */
package pl.com.norveno.android.libs.gps.nmea;

import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;

public class PLTIT {

	/**
	 * Expected number of commas in the sentence, checked by NmeaParser.checkSentenceLength.
	 */
	public static final int NUMBER_OF_SUBSTRINGS = 9;

	private String message;
	private double distance;
	private char distanceUnit;
	private double azimuth;
	private char azimuthUnit;
	private double inclination;
	private char inclinationUnit;
	private double slope;
	private char slopeUnit;

	@Override
	public String toString() {
		// Each value is printed directly followed by its unit letter, e.g. distance 12.5 with 'M'
		// prints "Distance: 12.5M".
		return "Message: " + message + " , Distance: " + distance + distanceUnit + " , Azimuth: " + azimuth + azimuthUnit
				+ " , Inclination: " + inclination + inclinationUnit + " , Slope: " + slope + slopeUnit;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public double getDistanceInMeters() {
		// determineUnits maps the unit letter, so 'F' converts from feet and 'Y' from yards.
		// UnitsConverter does the numeric conversion.
		return UnitsConverter.convertLength(distance, determineUnits(getDistanceUnit()), LengthUnits.METER);
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public char getDistanceUnit() {
		return distanceUnit;
	}

	public void setDistanceUnit(char distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public char getAzimuthUnit() {
		return azimuthUnit;
	}

	public void setAzimuthUnit(char azimuthUnit) {
		this.azimuthUnit = azimuthUnit;
	}

	public double getInclination() {
		return inclination;
	}

	public void setInclination(double inclination) {
		this.inclination = inclination;
	}

	public char getInclinationUnit() {
		return inclinationUnit;
	}

	public void setInclinationUnit(char inclinationUnit) {
		this.inclinationUnit = inclinationUnit;
	}

	public double getSlope() {
		return slope;
	}

	public void setSlope(double slope) {
		this.slope = slope;
	}

	public char getSlopeUnit() {
		return slopeUnit;
	}

	public void setSlopeUnit(char slopeUnit) {
		this.slopeUnit = slopeUnit;
	}

	/**
	 * Determine {@link LengthUnits} 
	 * @param nmeaLengthUnit length unit from pltit nmea sentence specification
	 * @return length units from {@link LengthUnits}
	 */
	private LengthUnits determineUnits(char nmeaLengthUnit) {
		LengthUnits units;
		switch (nmeaLengthUnit) {
		case 'F':
			units = LengthUnits.FEET;
			break;
		case 'Y':
			units = LengthUnits.YARD;
			break;
		// Any other letter, including 'M', the parser's '0' for an empty field, or the unset
		// default character, falls back to meters.
		default:
			units = LengthUnits.METER;
			break;
		}
		return units;
	}
}
