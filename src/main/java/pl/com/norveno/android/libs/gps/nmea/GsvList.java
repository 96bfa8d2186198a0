/*
 * Collects the GSV satellite entries of one reporting cycle. It records the sentence number and
 * time of the last addition so the parser can skip repeated sentences and discard a stale list.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

public class GsvList {

	private List<GSV> gsvList;
	private long listTime;
	private int numberOfLastSentence;
	public final int numberOfSentences;
	
	public int getNumberOfLastSentence() {
		return numberOfLastSentence;
	}

	public long getListTime() {
		return listTime;
	}

	public GsvList(int numberOfSentences) {
		this.numberOfSentences = numberOfSentences;
		this.numberOfLastSentence = 0;
		this.gsvList = new ArrayList<GSV>();
	}
	
	public void addGsv(GSV gsv, int numberOfLastSentence, long listTime){
		gsvList.add(gsv);
		// The counter moves only when a satellite is actually added, so a GSV sentence that adds
		// nothing leaves it unchanged.
		this.numberOfLastSentence = numberOfLastSentence;
		this.listTime = listTime;
	}
	
	public GSV[] getGsvArray(){
		return gsvList.toArray(new GSV[gsvList.size()]);
	}
	
	public List<GSV> getGsvList(){
		return gsvList;
	}
	
	public void resetSentenceCounter(){
		this.numberOfLastSentence = 0;
	}
	
	public boolean isValid(long nmeaTimeout){
		boolean valid = false;
		if (gsvList != null){
			// A list that has never been added to has listTime 0, so it counts as stale. A stale
			// list is emptied as well as reported invalid.
			if (System.currentTimeMillis() - listTime > nmeaTimeout){
				gsvList.clear();
			} else if (gsvList != null){
				valid = true;
			}
		}
		return valid;
	}
	
}
