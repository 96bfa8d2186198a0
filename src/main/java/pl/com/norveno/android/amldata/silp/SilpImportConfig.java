/*
 * Carries the parameters of one import. The data options and date range come through the
 * constructor; server settings, layers, forestries and the update flag are set afterwards.
 * SilpDownloadService reads all of them in its background task, negating both dates when the
 * update flag is set.
 */
package pl.com.norveno.android.amldata.silp;

public class SilpImportConfig {
	public String[] forestries;

	/**
	 * Boxed values: the service unboxes and multiplies them, so a null date fails with a
	 * NullPointerException there.
	 */
	private Integer fromDate;
	private Integer toDate;
	private boolean isUpdate;
	private String[] selectedLayers;
	private String[] dataOptions;
	public SilpConfiguration silpConfig;

	public SilpConfiguration getSilpConfig() {
		return silpConfig;
	}

	public void setSilpConfig(SilpConfiguration silpConfig) {
		this.silpConfig = silpConfig;
	}

	public String[] getForestries() {
		return forestries;
	}

	public void setForestries(String[] forestries) {
		this.forestries = forestries;
	}

	public String[] getDataOptions() {
		return dataOptions;
	}

	public Integer getFromDate() {
		return fromDate;
	}

	public Integer getToDate() {
		return toDate;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public String[] getSelectedLayers() {
		return selectedLayers;
	}

	public void setSelectedLayers(String[] selectedLayers) {
		this.selectedLayers = selectedLayers;
	}

	public SilpImportConfig(String[] options, Integer fromDate, Integer toDate) {
		this.dataOptions = options;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
}
