/*
 * Orders note items by getNoteAddress, ascending, using that value's own compareTo.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesComparator implements Comparator<NoteItem>
{
    public int compare(NoteItem left, NoteItem right) {
        return left.getNoteAddress().compareTo(right.getNoteAddress());
    }
}
