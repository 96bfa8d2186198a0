/*
 * Parcelable result of one option's update check: a result code, a from/to year range, and the
 * option. Only SUCCESS items send the years and option through a parcel; any other result writes
 * just the code and is rebuilt with nulls.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;

public class AMLDatabaseWoodUpdateItem implements Parcelable {

  public static final Parcelable.Creator<AMLDatabaseWoodUpdateItem> CREATOR
      = new Parcelable.Creator<AMLDatabaseWoodUpdateItem>() {

    @Override
    public AMLDatabaseWoodUpdateItem createFromParcel(Parcel in) {
      return new AMLDatabaseWoodUpdateItem(in);
    }

    @Override
    public AMLDatabaseWoodUpdateItem[] newArray(int size) {
      return new AMLDatabaseWoodUpdateItem[size];
    }
  };
  
  public final AMLDatabaseImportResult result;

  public final Integer from;

  public final Integer to;

  public final SilpImportOptions importOption;
  
  public AMLDatabaseWoodUpdateItem(AMLDatabaseImportResult result, Integer from,
      Integer to, SilpImportOptions importOption) {
    this.result = result;
    this.from = from;
    this.to = to;
    this.importOption = importOption;
  }

  /**
   * Reads must mirror `writeToParcel` in order and in the SUCCESS condition, or the fields would
   * be read from the wrong parcel positions.
   */
  protected AMLDatabaseWoodUpdateItem(Parcel in) {
    this.result = (AMLDatabaseImportResult) in.readSerializable();
    if (AMLDatabaseImportResult.SUCCESS.equals(result)) { //success
      this.from = in.readInt();
      this.to = in.readInt();
      this.importOption = SilpImportOptions.valueOf(in.readString());
    } else {
      this.from = null;
      this.to = null;
      this.importOption = null;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(this.result);
    if (AMLDatabaseImportResult.SUCCESS.equals(result)) { //success
      dest.writeInt(this.from);
      dest.writeInt(this.to);
      // The option is read back with `SilpImportOptions.valueOf`, so the written text must be the
      // exact enum constant name.
      dest.writeString(this.importOption.toString());
    }
  }
}
