package pl.com.norveno.android.libs.mlas.adressforestsearch;

/**
 * A forest range: its address prefix (first 10 characters of the forest address) and its name.
 */
public class ForestRangeRecord {
	public final String adress;
	public final String name;

	public ForestRangeRecord(String adress, String name) {
		this.adress = adress;
		this.name = name;
	}
}
