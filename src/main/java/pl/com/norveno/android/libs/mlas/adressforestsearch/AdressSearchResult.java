package pl.com.norveno.android.libs.mlas.adressforestsearch;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;

/**
 * Result of a forest address search: the record selection made for the found geometries, or null
 * when nothing was found.
 */
public class AdressSearchResult {
	public final RecordSelectionInfo selectionInfo;

	public AdressSearchResult(RecordSelectionInfo selectionInfo) {
		this.selectionInfo = selectionInfo;
	}

	/**
	 * Nothing selected: no selection, or the stored one (the search keeps a single selection) holds
	 * no items; addSelection hands back no item count, the service's stored selection does.
	 */
	public boolean isEmpty() {
		if (selectionInfo == null || selectionInfo.selectionId == null || selectionInfo.selectionId.length == 0) {
			return true;
		}
		RecordSelectionInfo stored = RecordSelectionServiceFactory.getInstance().getService().getSelection();
		return stored == null || stored.itemsCount == 0;
	}
}
