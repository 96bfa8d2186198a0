/*
 * Holds one recommendation row: its id, completion date, realization date text and note text,
 * which NoteProjectRecommendation loads into its fields and edits.
 */
package pl.com.jalrovia;

public class NoteRecommendationDetails {
	
	int id;
	String recommendationDate;
	String recommendationRealilationDateText;
	String recommendationNote;
	
    public NoteRecommendationDetails(int id, String recommendationDate, String recommendationRealilationDateText, String recommendationNote) {
        this.id = id;
        this.recommendationDate = recommendationDate;
        this.recommendationRealilationDateText = recommendationRealilationDateText;
        this.recommendationNote = recommendationNote;
    }

}
