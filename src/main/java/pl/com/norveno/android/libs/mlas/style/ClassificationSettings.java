/*
 * Holds the classification choices for a style: a column name, a class count, a color array and a
 * selected color index. It carries them between Android components through Parcel. writeToParcel
 * writes the four fields in the same order the Parcel constructor reads them back, and CREATOR
 * routes unparcelling to that constructor.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassificationSettings implements Parcelable {
	String columnName;
	int numberOfClasses;
	int[] colors;
	/**
	 * In StyleClassificationDialog this holds the selected gradient position, which is used to
	 * reselect the gradient when the dialog is prefilled.
	 */
	int numberOfColor;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them (string, int, int array, int),
	 * so changing the order in one method without the other shifts every later value.
	 */
	public ClassificationSettings (Parcel parcel)
	{
		this.columnName = parcel.readString();
		this.numberOfClasses = parcel.readInt();
		this.colors = parcel.createIntArray();
		this.numberOfColor = parcel.readInt();
	}
	
	
	public static final Parcelable.Creator<ClassificationSettings> CREATOR
        = new Parcelable.Creator<ClassificationSettings>() {
		public ClassificationSettings createFromParcel(Parcel in) {
			return new ClassificationSettings(in);
		}
		
		public ClassificationSettings[] newArray(int size) {
			return new ClassificationSettings[size];
		}
	};

	public ClassificationSettings () {
		
	}

	public ClassificationSettings (String nameOfCol, int numberOfCls, int[] cols, int numberOfCol) {
		columnName = nameOfCol;
		numberOfClasses = numberOfCls;
		colors = cols;
		numberOfColor = numberOfCol;
	}
	
	public void setColumnName (String colName) {
		columnName = colName;
	}
	
	
	public void setNumberOfClasses (int numberOfCls) {
		numberOfClasses = numberOfCls;
	}
	
	
	public void setColors (int[] cols) {
		colors = cols;
	}
	

	public void setNumberOfColor (int numberOfCol) {
		numberOfColor = numberOfCol;
	}
	
	public String getColumnName () {
		return columnName;
	}
	
	public int getNumberOfClasses () {
		return numberOfClasses;
	}
	
	public int[] getColors () {
		return colors;
	}
	
	public int getNumberOfColor () {
		return numberOfColor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destination, int flags) {
		destination.writeString(columnName);
		destination.writeInt(numberOfClasses);
		destination.writeIntArray(colors);
		destination.writeInt(numberOfColor);
	}
}
