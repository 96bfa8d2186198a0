/*
 * Judges GPS packets against user-set quality thresholds and decides which alert, if any, to
 * raise. validate stores the result of isValid on the packet; getPacketAlert later reads that flag
 * on the previous packet. Thresholds come from GpsQualityProperties, while the alert switches and
 * notice mode come from this class's own preferences file. getPacketAlert compares the previous
 * and current packets and returns the first check that went from passing to failing, or a
 * distance-to-target alert, else EMPTY_ALERT. Callers are expected to validate each packet before
 * it becomes the previous one, because a previous packet whose isValid is false yields no alert at
 * all.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

public class GpsPacketValidator {
	private static final String TAG = GpsPacketValidator.class.getSimpleName();
	
	public static final String GPS_QUALITY_KEY = "gpsQuality";
	public static final String MIN_GOTO_DIST_KEY = "minGotoDist";
	public static final String MAX_GOTO_DIST_KEY = "maxGotoDist";	
	public static final String NOTICE_MODE_KEY = "noticeMode";
	public static final String NEW_SURVEY_POINT_KEY = "newSurveyPoint";
		
	/**
	 * Name of the preferences file for alert settings, separate from the file that
	 * GpsQualityProperties uses for thresholds.
	 */
	public static final String PKG_NAME = "pl.com.norveno.android.gps_validator";
	
	/**
	 * Whether the packet has a fix, a non-zero position and a PDOP of at most 5.
	 */
	public static boolean isEligibleForDrawing(GpsPacketData packet) {
		if (!GpsComponentStateType.FIX.equals(packet.state.stateType)) {
			return false;
		} else if (packet.latitude == 0 && packet.longitude == 0) {
			return false;
		} else if (packet.accuracy.getValueInPdop() > 5) {
			return false;
		} 
	
		return true;
	}

	/**
	 * Writes the verdict into packet.isValid, which getPacketAlert relies on when this packet is
	 * later passed as the previous one.
	 */
	public static void validate(Context ctx, GpsPacketData packet) {
		packet.isValid = isValid(ctx, packet);
	}
	
	/**
	 * Checks run in order and the first failure returns false. A -1 threshold disables its check,
	 * and a satellite minimum of -1 can never be undercut.
	 */
	private static boolean isValid(Context ctx, GpsPacketData packet) {
		//FIX STATE
		if (!GpsComponentStateType.FIX.equals(packet.state.stateType)) {
			return false;
		}
		
		
		// If the exact state cannot be turned into a NmeaFixQuality, valueOf throws
		// IllegalArgumentException and only the fix-quality check is skipped; the packet is not
		// rejected for that.
		try {
			int minGpsStatus = GpsQualityProperties.getMinGpsStatus(ctx);
			NmeaFixQuality currentGpsStatus = NmeaFixQuality.valueOf(packet.state.exactState);
			
			// Example: with minimum RTK fix (4, rank 5), an RTK float packet (5, rank 4) fails;
			// with minimum DGPS (rank 2) the same packet passes. An unset minimum ranks 0.
			if(GpsQualityProperties.rank(currentGpsStatus.getQuality()) < GpsQualityProperties.rank(minGpsStatus)) {
				return false;
			}
		} catch(IllegalArgumentException ex) {
			Log.w(TAG, "Cannot handle DGPS status, ignoring");
		}
		
		//SATELLITE COUNT
		if (packet.deviceSats == null)
			return false;
		
		// Only satellites flagged inFix count, and a null satellite list rejects the packet
		// outright.
		int satelliteCnt = getFixedSatellites(packet.deviceSats);
		int minSatCnt = GpsQualityProperties.getMinSatelliteCount(ctx);
		if(satelliteCnt < minSatCnt)
			return false;
		
		if(packet.accuracy instanceof RMSAccuracy) {
			double hRMS = ((RMSAccuracy)packet.accuracy).getHRMS();
			double maxHRMS = GpsQualityProperties.getMaxHRMS(ctx);
			// The boxed Float sentinel unboxes here, so an unset preference, which reads back as
			// -1.0, disables the HRMS limit. HRMS is checked only for RMSAccuracy packets.
			if(GpsQualityProperties.NO_VALUE_FLOAT != maxHRMS && hRMS > maxHRMS)
				return false;
		}
		
		//PDOP
		double maxPDOP = GpsQualityProperties.getMaxPDOP(ctx);
		if(GpsQualityProperties.NO_VALUE_FLOAT != maxPDOP && packet.accuracy.getValueInPdop() > maxPDOP)
			return false;
		
		//AGE OF DIFF
		if(packet instanceof GpsAdvancedPacketData) {
			double maxAge = GpsQualityProperties.getMaxDgpsAge(ctx);
			// Comparing the double against the boxed Integer is numeric, so a stored -1 disables
			// the age limit.
			if (maxAge != GpsQualityProperties.NO_VALUE_INT) {
				
				if(packet.dgpsAge > maxAge) {
					return false;
				}
			}
		} 
		
		// A latitude and longitude both exactly zero count as no position.
		if(packet.latitude != 0 || packet.longitude != 0) {
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Raises a new-survey-point alert carrying the caller's event unless that setting is stored as
	 * -1. The default of 1 means the alert is on when nothing has been stored.
	 */
	@NonNull
	public static GpsPacketAlert getPacketAlertFor(Context ctx, HapticFeedback.NotificationEvents event) {
		int noticeType = getNoticeMode(ctx);
		int isNewSurveyPoint = getNewSurveyPointStatus(ctx);
		if ((GpsQualityProperties.NO_VALUE_INT != isNewSurveyPoint)) {
			return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_new_survey_point), event);
		} else {
			return GpsPacketAlert.EMPTY_ALERT;
		}
	}

	/**
	 * Quality checks run only when the gpsQuality switch is set. Each one fires only on the edge
	 * where the previous packet passed and the current one fails, so a signal that stays bad
	 * alerts once. Check order decides which alert wins when several thresholds are crossed
	 * together.
	 */
	@NonNull
	public static GpsPacketAlert getPacketAlert(Context ctx, GpsPacketData packetData, @Nullable GpsPacketData previousPacketData, GotoObjectMapComponent gotoObjectMapComponent) {
		double gpsStatusMinimal;
		int noticeType = getNoticeMode(ctx);
		boolean checkingQualityNeeded = false;
		
		if(getGpsQualityStatus(ctx) != GpsQualityProperties.NO_VALUE_INT) {
			checkingQualityNeeded = true;
		}
		
		if(null != previousPacketData && previousPacketData.isValid) {
			
			//GPS QUALITY
			if (checkingQualityNeeded) {
				// Losing FIX after a fix is reported before any threshold comparison.
				if(GpsComponentStateType.FIX.equals(previousPacketData.state.stateType) && !GpsComponentStateType.FIX.equals(packetData.state.stateType)) {
					return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_gps_status), HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);
				}				
				
				try {
					NmeaFixQuality prevQuality = NmeaFixQuality.valueOf(previousPacketData.state.exactState);
					NmeaFixQuality newQuality = NmeaFixQuality.valueOf(packetData.state.exactState);
							
					gpsStatusMinimal = GpsQualityProperties.getMinGpsStatus(ctx);
					
					// Uses the same rank ordering as isValid. With no minimum set the threshold
					// ranks 0, so this never fires for non-negative quality codes.
					if(GpsQualityProperties.rank(newQuality.getQuality()) < GpsQualityProperties.rank(gpsStatusMinimal) && GpsQualityProperties.rank(prevQuality.getQuality()) >= GpsQualityProperties.rank(gpsStatusMinimal)) {
						return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_gps_status), HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);						
					}
				} catch(IllegalArgumentException ex) {
					Log.w(TAG, "Cannot handle DGPS status, skipping this step");
				}
	
				if (packetData.accuracy instanceof RMSAccuracy && previousPacketData.accuracy instanceof RMSAccuracy) {
					double hRms1 = ((RMSAccuracy) previousPacketData.accuracy).getHRMS();
					double hRms2 = ((RMSAccuracy) packetData.accuracy).getHRMS();
					double maxHRMS = GpsQualityProperties.getMaxHRMS(ctx);
					
					// With the limit unset (-1), the previous value would have to be at most -1,
					// so non-negative HRMS values never trigger the alert; the PDOP check below
					// behaves the same way.
					if (hRms2 > maxHRMS && hRms1 <= maxHRMS) {
						return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_max_hrms), HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);
					}
				}
	
	
				double pdop1 = previousPacketData.accuracy.getValueInPdop();
				double pdop2 = packetData.accuracy.getValueInPdop();
				double maxPdop = GpsQualityProperties.getMaxPDOP(ctx);
				if (pdop2 > maxPdop && pdop1 <= maxPdop) {
					return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_max_pdop), HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);
				}
	
	
				if (packetData.deviceSats != null && previousPacketData.deviceSats != null) {
					// Here suffix 1 is the current packet and 2 the previous one, the reverse of
					// the HRMS and PDOP checks above.
					int numberFixSats1 = getFixedSatellites(packetData.deviceSats);
					int numberFixSats2 = getFixedSatellites(previousPacketData.deviceSats);
					int minSats = GpsQualityProperties.getMinSatelliteCount(ctx);
	
					if (minSats != GpsQualityProperties.NO_VALUE_INT && numberFixSats1 < minSats && numberFixSats2 >= minSats) {
						return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_min_satellites), HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);	
					}
				}
	
				if (packetData instanceof GpsAdvancedPacketData && previousPacketData instanceof GpsAdvancedPacketData) {
					// time1 is the current packet's DGPS age and time2 the previous packet's.
					double time1 = ((GpsAdvancedPacketData) packetData).dgpsAge;
					double time2 = ((GpsAdvancedPacketData) previousPacketData).dgpsAge;
					double maxAge = GpsQualityProperties.getMaxDgpsAge(ctx);
					if(maxAge != GpsQualityProperties.NO_VALUE_INT && time1 > maxAge && time2 <= maxAge) {
						return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_max_age),HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);
					}
				} 
			}			
				
			
			// The distance check runs even when quality checking is off, but still needs a valid
			// previous packet. It measures from the current position to the destination point the
			// selected object gives for that position. The JTS coordinate's y is latitude and x is
			// longitude, and SphericalUtil returns metres.
			double maxGotoDist = getMaxGotoDist(ctx);
			if (maxGotoDist != GpsQualityProperties.NO_VALUE_FLOAT) {
				MLasGotoObjectSelection selection = gotoObjectMapComponent.getSelection();
				if (selection != null) {
					MLasGotoObject mLasGotoObject = gotoObjectMapComponent.findGotoObject(selection);
					if(mLasGotoObject != null) {
						Coordinate destination = mLasGotoObject.getDestinationPoint(JtsGeometryHelper.createPoint(packetData.longitude, packetData.latitude));
						double dist = SphericalUtil.computeDistanceBetween(new LatLng(destination.y, destination.x), new LatLng(packetData.latitude, packetData.longitude));
						if (dist > maxGotoDist) {
							return new GpsPacketAlert(noticeType, ctx.getString(R.string.gps_notice_max_goto_dist), HapticFeedback.NotificationEvents.GOTO_ALERT);	
						}
					}
				}
			}
		}
		return GpsPacketAlert.EMPTY_ALERT;
	}

	/**
	 * Counts only satellites flagged as used in the fix; an empty list gives 0.
	 */
	private static int getFixedSatellites(List<Satellite> sats) {
		int numberFixSats = 0;
		for (Satellite sat : sats) {
			if (sat.inFix)
				numberFixSats++;
		}
		return numberFixSats;
	}
	
	private static double getMaxGotoDist(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(MAX_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT);	
	}
	
	private static double getMinGotoDist(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(MIN_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT);	
	}
	
	private static int getNewSurveyPointStatus(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Defaults to 1, so the new-survey-point alert is enabled until -1 is stored.
		return prefs.getInt(NEW_SURVEY_POINT_KEY, 1);	
	}


	private static int getGpsQualityStatus(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(GPS_QUALITY_KEY, GpsQualityProperties.NO_VALUE_INT);	
	}
	
	private static int getNoticeMode(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// The default 3 equals NOTICE_VIBRATE | NOTICE_BEEP.
		return prefs.getInt(NOTICE_MODE_KEY, 3);		
	}
	
	/**
	 * Immutable alert result, Parcelable so it can travel in a Bundle or Intent. EMPTY_ALERT, with
	 * notice type 0, an empty message and a null event, means nothing to signal.
	 */
	public static class GpsPacketAlert implements Parcelable {
		public static final int NOTICE_VIBRATE = 1;
		public static final int NOTICE_BEEP = 2;
		public static final int NOTICE_TOAST = 4;
		
		public static GpsPacketAlert EMPTY_ALERT = new GpsPacketAlert(0, "", null);
		
		private final int noticeType;
		private final String message;
		private final HapticFeedback.NotificationEvents event;

		public GpsPacketAlert(int noticeType, String message, HapticFeedback.NotificationEvents event) {
			super();
			this.noticeType = noticeType;
			this.message = message;
			this.event = event;
		}
		
		/**
		 * Must read the fields in the same order writeToParcel writes them: int, string, then the
		 * serialized event.
		 */
		protected GpsPacketAlert(Parcel in) {
			noticeType = in.readInt();
			message = in.readString();
			event = (HapticFeedback.NotificationEvents) in.readSerializable();
		}

		public static final Creator<GpsPacketAlert> CREATOR = new Creator<GpsPacketAlert>() {
			@Override
			public GpsPacketAlert createFromParcel(Parcel in) {
				return new GpsPacketAlert(in);
			}

			@Override
			public GpsPacketAlert[] newArray(int size) {
				return new GpsPacketAlert[size];
			}
		};

		public int getNoticeType() {
			return noticeType;
		}

		public String getMessage() {
			return message;
		}
		
		public HapticFeedback.NotificationEvents getEvent() {
			return event;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(noticeType);
			dest.writeString(message);
			dest.writeSerializable(event);
		}
		
	}
}
