/*
 * Keeps per-uri CacheItem records in a HashMap and serves them through AudioCacheStore. Every
 * write goes through obtainItem, which creates a record on first use, and every status write goes
 * through changeStatus, which calls the listener only on a real change. The map leaves the process
 * in two forms: JSON through toJson and fromJson for the saver and loader services, and a Parcel
 * for intent extras. Neither form carries the listener, and only the Parcel carries cachePath.
 */
package com.obrator.supercarsoundboardfree;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the uri each track is downloaded from. Setters
 * create a missing item first. Every change of an item's status is passed to the listener, which
 * is not parcelled or saved. The methods are synchronized because the activities' sync tasks
 * update the map off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A single instance shared by every holder, so a write through any of them changes it for all.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * The values are mutable and getCacheItem returns the stored objects themselves, not copies.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Set from CacheSettings at construction or read back from a Parcel; maps built by fromJson
     * always take the current setting.
     */
    private String cachePath;
    private CacheListener listener;

    public AudioCacheMap() {
        cachePath = CacheSettings.getCacheDirectory().getPath();
    }

    /**
     * Reads in exactly the order writeToParcel writes: path, count, then count pairs of key and
     * item.
     */
    protected AudioCacheMap(Parcel in) {
        cachePath = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            items.put(uri, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    /**
     * Callers already hold the lock, since every public caller is synchronized.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The listener runs while the map's lock is held, on whatever thread set the status. Setting
     * the same status twice produces one callback, not two.
     */
    private void changeStatus(String fromUri, CacheItem item, CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gets CacheItem.empty(), which is not stored, so hasItem stays false
        // afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String fromUri, int progress) {
        // Changes only the progress, so the listener is not told.
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public synchronized void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        changeStatus(fromUri, item, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        changeStatus(fromUri, obtainItem(fromUri), status);
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        obtainItem(fromUri).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Returns an empty string both for an unknown uri and for an item with no path.
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The last path segment of the uri, or empty when it has none.
     */
    @Override
    public String getItemName(String fromUri) {
        String name = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * A path in the cache directory that no file has yet: the uri's hash and item name, with a
     * counter added while that name is taken.
     */
    @Override
    public String generateFilePath(String fromUri) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore: "engine roar.mp3" becomes "engine_roar.mp3", and a name with nothing left
        // falls back to "audio".
        String name = getItemName(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // The hex hash keeps apart uris that share a file name; for example, a hashCode of -1
        // gives "ffffffff". If "ffffffff_a.mp3" exists, the loop tries "ffffffff_1_a.mp3", then
        // "ffffffff_2_a.mp3", and so on. No file is created here, so the path is only known to be
        // free at the moment of the check.
        String prefix = Integer.toHexString(fromUri != null ? fromUri.hashCode() : 0);
        File file = new File(cachePath, prefix + "_" + name);
        for (int i = 1; file.exists(); i++) {
            file = new File(cachePath, prefix + "_" + i + "_" + name);
        }
        return file.getPath();
    }

    /* = FILE FORMAT (used by AudioCacheSaver and AudioCacheLoader) = */

    synchronized JSONObject toJson() throws JSONException {
        // The layout is {"items": {uri: {state, downloaded, filePath, progress}}}, with the state
        // stored by enum name and a null path written as "".
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("state", item.state.name());
            itemJson.put("downloaded", item.downloaded);
            itemJson.put("filePath", item.filePath != null ? item.filePath : "");
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        return new JSONObject().put("items", json);
    }

    /**
     * Records go straight into items, so no listener call happens while loading. A missing key
     * throws JSONException, and a path saved as "" comes back as "".
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject itemsJson = json.getJSONObject("items");
        Iterator<String> keys = itemsJson.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject itemJson = itemsJson.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
            item.downloaded = itemJson.getBoolean("downloaded");
            item.filePath = itemJson.getString("filePath");
            item.progress = itemJson.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    /* = PARCELABLE = */

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly.
        dest.writeString(cachePath);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
