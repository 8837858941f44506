package com.mivebex.sourat.bakara.fares.abbad;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCache kept in memory, one CacheItem per URI. It travels between the services as a
 * Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    /** Made before the service has a Context, so the app's external folder is named by hand. */
    @Override
    public String getCacheDirPath(){
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivebex.sourat.bakara.fares.abbad/cache").getPath();
    }

    private CacheItem item(String filePath){
        CacheItem item = items.get(filePath);
        if (item == null){
            item = new CacheItem();
            items.put(filePath, item);
        }
        return item;
    }

    @Override
    public void setProgress(String filePath, int newProgress){
        item(filePath).progress = newProgress;
    }

    @Override
    public void setProgress(String filePath, int newProgress, CacheItem.Status status){
        setProgress(filePath, newProgress);
        setStatus(filePath, status);
    }

    @Override
    public CacheItem getItem(String filePath){
        CacheItem item = items.get(filePath);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setStatusListener(StatusListener listener){
        this.listener = listener;
    }

    @Override
    public void setStatus(String filePath, CacheItem.Status status){
        item(filePath).status = status;
        if (listener != null)
            listener.onStatusChanged(filePath, status);
    }

    @Override
    public void setFilePath(String filePath, String newFilePath){
        item(filePath).filePath = newFilePath;
    }

    @Override
    public void setAvailable(String filePath, boolean isAvailable){
        item(filePath).available = isAvailable;
    }

    @Override
    public boolean contains(String filePath){
        return items.containsKey(filePath);
    }

    @Override
    public boolean isCached(String filePath){
        return getItem(filePath).available;
    }

    @Override
    public CacheItem.Status getStatus(String filePath){
        return getItem(filePath).status;
    }

    @Override
    public String getFilePath(String filePath){
        return getItem(filePath).filePath;
    }

    @Override
    public String getTempPath(String filePath){
        String path = getFilePath(filePath);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createPath(String filePath){
        return new File(getCacheDirPath(), Uri.parse(filePath).getLastPathSegment()).getPath();
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()){
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            out.writeString(item.status.name());
            out.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>(){
        @Override
        public AudioCacheMap createFromParcel(Parcel in){
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--){
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.available = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size){
            return new AudioCacheMap[size];
        }
    };
}
