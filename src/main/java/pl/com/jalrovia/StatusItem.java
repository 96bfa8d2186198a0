/*
 * Pairs a status id with its text; toString returns the text, which is what an ArrayAdapter shows
 * for the item.
 */
package pl.com.jalrovia;

public class StatusItem {
	int statusId;
	String statusText;
	
	StatusItem(int i,String text) {
		statusId = i;
		statusText = text; 
	}

	public int getStatusId() {
		return statusId;
	}
	public String getStatusText() {
		return statusText;
	}

    @Override
    public String toString() {
        return statusText;
    }	
}
