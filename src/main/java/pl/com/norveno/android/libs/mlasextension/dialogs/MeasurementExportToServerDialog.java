/*
 * Reuses the base dialog's layer list and multimedia checkbox, but passes the chosen tables
 * straight to ExportMeasurementToServerTask and closes itself instead of handing them to the host
 * activity.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementToServerTask;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementExportToServerDialog extends MeasurementExportDialog {

	
	@Override
	protected void onExportLayersPicked(String[] layers, boolean addMultimedia) {
		// The host must still implement ExportMeasurementDialogFeedback, because onAttach and
		// layer loading need it, but its onExportLayersPicked is bypassed here.
		exportTables(java.util.Arrays.asList(layers));
	}

	@Override
	protected void exportTables(List<String> tableNames) {
		ExportMeasurementToServerTask exportMeasurement = new ExportMeasurementToServerTask(
				getActivity(), new File(AppProperties.getInstance()
						.getBaseFilePath(), getActivity().getString(
						R.string.multimedia_dir)));
		exportMeasurement.export(tableNames, attachMultimedia());
		dismiss();
	}
}
