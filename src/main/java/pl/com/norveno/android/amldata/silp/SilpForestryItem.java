package pl.com.norveno.android.amldata.silp;

/**
 * A forestry (leśnictwo) the SILP server offers: its forest address and name.
 */
public class SilpForestryItem {

	public final String forestryAddress;
	public final String forestryName;

	public SilpForestryItem(String forestryAddress, String forestryName) {
		this.forestryAddress = forestryAddress;
		this.forestryName = forestryName;
	}
}
