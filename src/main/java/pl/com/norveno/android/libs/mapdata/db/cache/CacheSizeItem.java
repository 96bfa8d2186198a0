/*
 * Carries one cache type with its size in bytes, and can be passed between Android components as a
 * Parcelable.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.Parcel;
import android.os.Parcelable;

public class CacheSizeItem implements Parcelable {

    public final CacheDbExtensions cacheType;
    public Long cacheSize;

    public CacheSizeItem(CacheDbExtensions cacheType, Long cacheSize) {
        this.cacheType = cacheType;
        this.cacheSize = cacheSize;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, serializable type first and then
     * the long size; changing one order without the other corrupts the item.
     */
    public CacheSizeItem(Parcel in) {
        cacheType = (CacheDbExtensions) in.readSerializable();
        cacheSize = in.readLong();
    }

    public void updateSize(Long newSize) {
        this.cacheSize = newSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.cacheType);
        // Unboxes cacheSize, so it must be non-null when the item is parceled.
        dest.writeLong(this.cacheSize);
    }

    public static final Parcelable.Creator<CacheSizeItem> CREATOR = new Parcelable.Creator<CacheSizeItem>() {

        @Override
        public CacheSizeItem createFromParcel(Parcel source) {
            return new CacheSizeItem(source);
        }

        @Override
        public CacheSizeItem[] newArray(int size) {
            return new CacheSizeItem[size];
        }
    };

}
