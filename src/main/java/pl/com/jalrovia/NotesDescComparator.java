/*
 * Orders note items by getNoteAddress, descending, by swapping the compareTo operands.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDescComparator implements Comparator<NoteItem>
{
    public int compare(NoteItem left, NoteItem right) {
        return right.getNoteAddress().compareTo(left.getNoteAddress());
    }
}
