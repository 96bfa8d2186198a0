/*
 * Describes one project for display and passes between components as a Parcelable. All fields are
 * final except the size text, which starts null and is filled in once it has been calculated.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProjectItem implements Parcelable {

	public final String name;
	public final int epsg;
	public final long lastModificationTime;
	public final File projectDir;
	public final boolean isValid;
	public final boolean isVersionValid;
	private String projectSize; // null if not yet calculated

	public ProjectItem(String name, int epsg, long lastModificationTime,
			File projectDir, String projectSize, boolean isValid,
			boolean isVersionValid) {
		this.name = name;
		this.epsg = epsg;
		this.lastModificationTime = lastModificationTime;
		this.projectDir = projectDir;
		this.projectSize = projectSize;
		this.isValid = isValid;
		this.isVersionValid = isVersionValid;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them: name, EPSG code,
	 * modification time, directory path, size, then a two-element array of validity and version
	 * validity. Changing one side without the other misreads every later field.
	 */
	public ProjectItem(Parcel in) {
		this.name = in.readString();
		this.epsg = in.readInt();
		this.lastModificationTime = in.readLong();
		String projectDirPath = in.readString();
		// A missing directory was written as a null string, so it comes back as null.
		this.projectDir = projectDirPath != null ? new File(projectDirPath) : null;
		this.projectSize = in.readString();
		boolean[] boolValues = in.createBooleanArray();
		this.isValid = boolValues[0];
		this.isVersionValid = boolValues[1];
	}

	public String getProjectSize() {
		return this.projectSize;
	}

	/**
	 * ProjectSizeAsyncLoader calls this to cache the computed size text, or null when its task was
	 * cancelled.
	 */
	public void setProjectSize(String projectSize) {
		this.projectSize = projectSize;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(epsg);
		dest.writeLong(lastModificationTime);
		dest.writeString(projectDir != null ? projectDir.getAbsolutePath() : null);
		dest.writeString(projectSize);
		dest.writeBooleanArray(new boolean[] { this.isValid,
				this.isVersionValid });
	}

	public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {
		public ProjectItem createFromParcel(Parcel in) {
			return new ProjectItem(in);
		}

		public ProjectItem[] newArray(int size) {
			return new ProjectItem[size];
		}
	};
}
