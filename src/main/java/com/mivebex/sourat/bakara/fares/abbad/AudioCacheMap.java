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

    private CacheItem item(String uriName){
        CacheItem item = items.get(uriName);
        if (item == null){
            item = new CacheItem();
            items.put(uriName, item);
        }
        return item;
    }

    @Override
    public void setProgress(String uriName, int newProgress){
        item(uriName).progress = newProgress;
    }

    @Override
    public void setProgress(String uriName, int newProgress, CacheItem.Status status){
        setProgress(uriName, newProgress);
        setStatus(uriName, status);
    }

    @Override
    public CacheItem getItem(String uriName){
        CacheItem item = items.get(uriName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setStatusListener(StatusListener listener){
        this.listener = listener;
    }

    @Override
    public void setStatus(String uriName, CacheItem.Status status){
        item(uriName).status = status;
        if (listener != null)
            listener.onStatusChanged(uriName, status);
    }

    @Override
    public void setFilePath(String uriName, String filePath){
        item(uriName).filePath = filePath;
    }

    @Override
    public void setAvailable(String uriName, boolean isAvailable){
        item(uriName).available = isAvailable;
    }

    @Override
    public boolean contains(String uriName){
        return items.containsKey(uriName);
    }

    @Override
    public boolean isCached(String uriName){
        return getItem(uriName).available;
    }

    @Override
    public CacheItem.Status getStatus(String uriName){
        return getItem(uriName).status;
    }

    @Override
    public String getFilePath(String uriName){
        return getItem(uriName).filePath;
    }

    @Override
    public String getTempPath(String uriName){
        String path = getFilePath(uriName);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public String createPath(String uriName){
        return new File(getCacheDirPath(), Uri.parse(uriName).getLastPathSegment()).getPath();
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
