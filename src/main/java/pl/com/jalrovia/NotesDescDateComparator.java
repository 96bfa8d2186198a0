/*
 * Orders note items by getNoteDate, descending, by swapping the compareTo operands.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDescDateComparator implements Comparator<NoteItem> {
	public int compare (NoteItem left, NoteItem right) {
		return right.getNoteDate().compareTo(left.getNoteDate());
	}	
}
