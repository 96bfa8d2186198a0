/*
 * Immutable pair of a coarse state type and a detailed text. Two states are equal only when both
 * their type and their text match.
 */
package pl.com.norveno.android.libs.gps.service;

public class GpsComponentState {
	public final static GpsComponentState STATE_SEARCHING = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
	public final static GpsComponentState STATE_NOT_SEARCHING = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
	/**
	 * Shares the SEARCHING type with STATE_SEARCHING but has different text, so the two are not
	 * equal.
	 */
	public final static GpsComponentState STATE_NONE = new GpsComponentState(GpsComponentStateType.SEARCHING, "NONE");

	public final GpsComponentStateType stateType;
	public final String exactState;

	public GpsComponentState (GpsComponentStateType stateType, String exactState) {
		this.stateType = stateType;
		this.exactState = exactState;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if(o instanceof GpsComponentState) {
			GpsComponentState state = (GpsComponentState) o;
			return state.exactState.equals(this.exactState) && state.stateType.equals(this.stateType);
		}
		return false;
	}

	@Override
	public String toString() {
		return stateType.toString() + " - " + exactState;
	}
}
