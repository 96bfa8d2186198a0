/*
 * Describes a label's text: a prefix and suffix plus a list of label column names and a list of
 * connector strings. Prefix and suffix are stripped of every whitespace character except plain
 * spaces. The Parcel constructor reads the fields in the order writeToParcel writes them: prefix,
 * suffix, columns, connectors.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LabelContent implements Parcelable {

	private String prefix;
	private List<String> labelColumns;
	private List<String> labelsConnectors;
	private String suffix;

	public LabelContent() {
		prefix = "";
		suffix = "";
		labelColumns = new ArrayList<String>();
		labelsConnectors = new ArrayList<String>();
	}

	public LabelContent(Parcel in) {
		prefix = in.readString();
		suffix = in.readString();
		// createStringArrayList rebuilds the lists that writeStringList wrote, keeping their
		// element order.
		labelColumns = in.createStringArrayList();
		labelsConnectors = in.createStringArrayList();
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		// The regex removes every whitespace character except a plain space, so "Nr:\t\n" becomes
		// "Nr:" while "Nr: " keeps its space. A null prefix throws NullPointerException.
		this.prefix = prefix.replaceAll("[^\\S ]+", "").replace("\r", "");
	}

	public List<String> getLabelColumns() {
		// This is the live list, so changes callers make to it are parcelled along with the
		// object.
		return labelColumns;
	}

	public void addLabelColumn(String labelColumn) {
		this.labelColumns.add(labelColumn);
	}

	public List<String> getLabelsConnectors() {
		return labelsConnectors;
	}

	public void addLabelConnector(String connector) {
		labelsConnectors.add(connector);
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		// Uses the same whitespace rule as setPrefix; a null suffix throws NullPointerException.
		this.suffix = suffix.replaceAll("[^\\S ]+", "").replace("\r", "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(prefix);
		dest.writeString(suffix);
		dest.writeStringList(labelColumns);
		dest.writeStringList(labelsConnectors);
	}

	public static final Parcelable.Creator<LabelContent> CREATOR = new Parcelable.Creator<LabelContent>() {
		public LabelContent createFromParcel(Parcel in) {
			return new LabelContent(in);
		}

		public LabelContent[] newArray(int size) {
			return new LabelContent[size];
		}
	};
}
