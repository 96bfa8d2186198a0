/*
 * Stand-in for Google Play services' LatLng (play-services-maps is served only by Google's own repository):
 * an immutable latitude/longitude pair in degrees, as android-maps-utils' SphericalUtil reads it. Latitude is
 * clamped to [-90, 90] and longitude wrapped into [-180, 180).
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
		this.latitude = Math.max(-90, Math.min(90, latitude));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
