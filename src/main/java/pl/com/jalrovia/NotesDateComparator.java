/*
 * Orders note items by getNoteDate, ascending, using that value's own compareTo.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDateComparator implements Comparator<NoteItem> {
	public int compare (NoteItem left, NoteItem right) {
		return left.getNoteDate().compareTo(right.getNoteDate());
	}
}
