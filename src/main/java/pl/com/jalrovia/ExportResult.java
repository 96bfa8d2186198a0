package pl.com.jalrovia;

import java.io.File;

/**
 * Outcome of an export: the written file (null on error), whether it failed, and the message to
 * show.
 */
public class ExportResult {
	private final File file;
	private final boolean error;
	private final String information;

	public ExportResult(File file, boolean error, String information) {
		this.file = file;
		this.error = error;
		this.information = information;
	}

	public File getFile() {
		return file;
	}

	public boolean isError() {
		return error;
	}

	public String getInformation() {
		return information;
	}
}
