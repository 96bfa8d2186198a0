/*
 * Pairs a note's details with its recommendation details, which may be null when the note has no
 * recommendation.
 */
package pl.com.jalrovia;

public class NoteDetailsStorage {
  NoteDetails noteDetails;
  NoteRecommendationDetails noteRecommendationDetails;
  public NoteDetailsStorage(NoteDetails noteDetails, NoteRecommendationDetails noteRecommendationDetails) {
    this.noteDetails = noteDetails;
    this.noteRecommendationDetails = noteRecommendationDetails;
  }
  public NoteDetails getNoteDetails() {
    return noteDetails;
  }
  public NoteRecommendationDetails getNoteRecommendationDetails() {
    return noteRecommendationDetails;
  }
}
