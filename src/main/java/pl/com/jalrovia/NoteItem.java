/*
 * Holds one note's summary and makes it Parcelable, so it can be passed in Bundles and Intents.
 * The fields are the note id, address, text, date, status, type and recommendation id.
 * writeToParcel writes them in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order. Changing one order without the other scrambles the fields.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteItem implements Parcelable {

    int noteID, type, recommendationID;
    String noteAddress, text, date, status;

    /**
     * The argument data is stored in the field date.
     */
    public NoteItem(int noteID, String noteAddress, String text, String data, String status, int type, int recommendationID) {
        this.noteID = noteID;
        this.noteAddress = noteAddress;
        this.text = text;
        this.date = data;
        this.status = status;
        this.type = type;
        this.recommendationID = recommendationID;
    }

    /**
     * Reads in exactly writeToParcel's order: one int, four strings, then two ints.
     */
    public NoteItem(Parcel parcel) {
        noteID = parcel.readInt();
        noteAddress = parcel.readString();
        text = parcel.readString();
        date = parcel.readString();
        status = parcel.readString();
        type = parcel.readInt();
        recommendationID = parcel.readInt();
    }

    public int getNoteID() {
        return noteID;
    }

    public String getNoteAddress() {
        return noteAddress;
    }

    public String getNoteText() {
        return text;
    }

    public String getNoteDate() {
        return date;
    }

    public String getNoteStatus() {
        return status;
    }

    public int getNoteType() {
        return type;
    }

    /**
     * Returns recommendationID.
     */
    public int getRecommendationIdType() {
        return recommendationID;
    }

    @Override
    public String toString() {
        // Keeps Object's default text of class name and hash, not the note's contents.
        return super.toString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.noteID);
        parcel.writeString(this.noteAddress);
        parcel.writeString(this.text);
        parcel.writeString(this.date);
        parcel.writeString(this.status);
        parcel.writeInt(this.type);
        parcel.writeInt(this.recommendationID);
    }

    /**
     * Required by Parcelable; unparcelling looks up this static field to rebuild items and arrays.
     */
    public static final Parcelable.Creator<NoteItem> CREATOR = new Parcelable.Creator<NoteItem>() {
        public NoteItem createFromParcel(Parcel in) {
            return new NoteItem(in);
        }

        public NoteItem[] newArray(int size) {
            return new NoteItem[size];
        }
    };

}
