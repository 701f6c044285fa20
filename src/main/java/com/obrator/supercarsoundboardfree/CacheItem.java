/*
 * Holds one track's cache record and sends it through a Parcel, writing state by name, downloaded
 * as 0 or 1, then filePath and progress.
 */
package com.obrator.supercarsoundboardfree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cache record of one track: its status, whether its file has been downloaded, the path of
 * that file and the playback progress.
 */
public class CacheItem implements Parcelable {

    /**
     * Written to parcels by name and read with valueOf, which throws on a name that is not a
     * constant here.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Empty string, not null, until a path is set.
     */
    public String filePath = "";
    public int progress;

    public CacheItem() {
    }

    protected CacheItem(Parcel in) {
        // The read order must match writeToParcel exactly, or fields are read from the wrong
        // slots.
        state = CacheState.valueOf(in.readString());
        downloaded = in.readInt() != 0;
        filePath = in.readString();
        progress = in.readInt();
    }

    /**
     * A fresh item with no status, no file and no progress; returned for uris that have no item.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller changing it affects no other caller.
        return new CacheItem();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state.name());
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(filePath);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
