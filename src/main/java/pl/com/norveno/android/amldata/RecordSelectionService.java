package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Keeps the record selections made by searches: a selection names a table, its referenced column and the ids
 * selected in it.
 */
public interface RecordSelectionService {

	RecordSelectionInfo addSelection(RecordSelectionInfo selection, Collection<Long> referencedIds);

	RecordSelectionInfo getSelection();

	Collection<RecordSelectionInfo> getSelectionList(int arodesIntNum);

	void removeSelection(long selectionId);

	void clearSelection();

	Long getLastSelectionId();
}
