package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

/**
 * Where the coordinates of a survey come from; the name is stored as the last used mode.
 */
public enum SurveySourceType {
	GPS, MANUAL, RANGEFINDER
}
