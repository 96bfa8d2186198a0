/*
 * Holds one snapshot of an RTK solution in fixed-size arrays. It stores the position and
 * deviations, the azimuth, elevation, PRN, SNR and validity of each rover and base satellite, and
 * a numeric solution status. Getters convert raw values for callers: radians become degrees,
 * occupied satellite slots become Satellite lists, and the status code becomes a SolutionStatus
 * and its label. RtkHelper reads the position, status, base satellites, age and byte count from
 * it.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.data.Satellite;

public class RtkState {

	/**
	 * Sizes of the stream-state and per-satellite arrays; a satellite slot with PRN 0 or less
	 * counts as empty.
	 */
	final int _maxStreams = 8;
	final int _maxSatelites = 148;

	private double _timestamp = 0.0;
	private double _PDOP = 0.0;

	/**
	 * The first two entries are angles in radians, converted to degrees by GetPosition; the third
	 * is a height returned as stored.
	 */
	private double[] _position = new double[] { 0.0, 0.0, 0.0 };
	/**
	 * Order is west-east, north-south, up-down, matching the three deviation getters.
	 */
	private double[] _deviation = new double[] { 0.0, 0.0, 0.0 };
	
	private int[] _streamStates = new int[_maxStreams];
	private double[] _roverSatelitesAzimuths = new double[_maxSatelites];
	private double[] _baseSatelitesAzimuths = new double[_maxSatelites];
	private double[] _roverSatelitesElevations = new double[_maxSatelites];
	private double[] _baseSatelitesElevations = new double[_maxSatelites];
	private int[] _roverSatelitesPRN = new int[_maxSatelites];
	private int[] _baseSatelitesPRN = new int[_maxSatelites];
	private int[] _roverSatelitesSNR = new int[_maxSatelites];
	private int[] _baseSatelitesSNR = new int[_maxSatelites];
	private int[] _roverSatelitesVAL = new int[_maxSatelites];
	private int[] _baseSatelitesVAL = new int[_maxSatelites];
	
	private int _roverSatelitesCount;
	private int _baseSatelitesCount;
	private int _validSatelites;

	private int _solutionStatus = 0;
	private String _streamMessage;
	private float ageOfDifferential = 0.0f;

	private int baseBytesRead;

	/**
	 * Scans all 148 slots and builds a new list from each slot with a positive PRN. Azimuth and
	 * elevation are converted from radians to degrees, and a positive VAL marks the satellite
	 * valid.
	 */
	public ArrayList<Satellite> GetBaseSatelites() {
		ArrayList<Satellite> ret = new ArrayList<Satellite>();
		for (int i = 0; i < _maxSatelites; i++) {
			if (_baseSatelitesPRN[i] > 0) {
				int prn;
				if (_baseSatelitesPRN[i] > 32 && _baseSatelitesPRN[i] <= 64) {
					// base PRNs in 33..64 are shifted up by 32
					prn = _baseSatelitesPRN[i] + 32;
				} else {
					prn = _baseSatelitesPRN[i];					
				}
				Satellite s = new Satellite(
						(float) Math.toDegrees(_baseSatelitesAzimuths[i]),
						(float) Math.toDegrees(_baseSatelitesElevations[i]),
						prn,
						(float) _baseSatelitesSNR[i],
						_baseSatelitesVAL[i] > 0,
						constellationFromPrn(prn));
				ret.add(s);
			}
		}

		return ret;
	}

	/**
	 * Same scan as the base list, but rover PRNs are kept unchanged.
	 */
	public ArrayList<Satellite> GetRoverSatelites() {
		ArrayList<Satellite> ret = new ArrayList<Satellite>();
		for (int i = 0; i < _maxSatelites; i++) {
			if (_roverSatelitesPRN[i] > 0) {
				Satellite s = new Satellite(
						(float) Math.toDegrees(_roverSatelitesAzimuths[i]),
						(float) Math.toDegrees(_roverSatelitesElevations[i]),
						_roverSatelitesPRN[i],
						(float)_roverSatelitesSNR[i],
						_roverSatelitesVAL[i] > 0,
						constellationFromPrn(_roverSatelitesPRN[i]));
				ret.add(s);
			}
		}
		return ret;
	}

	/**
	 * GLONASS is checked before BeiDou; any PRN that neither helper recognises is labelled GPS.
	 */
	private static Satellite.Constellation constellationFromPrn(int prn) {
		return ConstellationHelper.isSatelliteGlonass(prn) ? Satellite.Constellation.GLONASS :
			   ConstellationHelper.isSatelliteBeidou(prn) ? Satellite.Constellation.BEIDOU : 
				   Satellite.Constellation.GPS;
	}

	public double GetRoverSatelitesCount() {
		return _roverSatelitesCount;
	}

	public double GetBaseSatelitesCount() {
		return _baseSatelitesCount;
	}

	public double GetNSDeviation() {
		return _deviation[1];
	}

	public double GetWEDeviation() {
		return _deviation[0];
	}

	public double GetUDDeviation() {
		return _deviation[2];
	}

	/**
	 * Returns the internal array, so writes by the caller change this state.
	 */
	public double[] getDeviations() {
		return _deviation;
	}

	public void SetSreamsMessage(String msg) {
		this._streamMessage = msg;
	}

	public int GetValidSatelites() {
		return _validSatelites;
	}

	/**
	 * The cast drops the fractional part of the stored timestamp.
	 */
	public long GetTimeStamp() {
		return (long)_timestamp;
	}

	public double GetPDOP() {
		return _PDOP;
	}

	public double GetHeight() {
		return _position[2];
	}

	public Position GetPosition() {
		double x = Math.toDegrees(_position[0]);
		double y = Math.toDegrees(_position[1]);
		return new Position(x,y);
	}

	public float getAgeOfDifferential() {
		return ageOfDifferential;
	}

	public int getBaseBytesRead() {
		return baseBytesRead;
	}


	/**
	 * The stored code is used as an enum ordinal; 0, negative and out-of-range codes all map to
	 * NONE.
	 */
	public SolutionStatus GetStatus() {
		return _solutionStatus > 0 && _solutionStatus < SolutionStatus.values().length
				? SolutionStatus.values()[_solutionStatus] : SolutionStatus.NONE;
	}

	public String GetStatusText() {
		String s;
		SolutionStatus status = GetStatus();
		switch (status) {
		case NONE:
			s = "NONE";
			break;
		case FIX:
			s = "FIX";
			break;
		case DGPS:
			s = "DGPS";
			break;
		case SBAS:
			s = "SBAS";
			break;
		case FLOAT:
			s = "FLOAT";
			break;
		case SINGLE:
			s = "SINGLE";
			break;
		// DR is the only status whose label differs from its constant name.
		case DR:
			s = "DEAD REC";
			break;
		case PPP:
			s = "PPP";
			break;
		default:
			s = "UNKNOWN";
			break;

		}

		return s;
	}



}
