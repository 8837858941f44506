package com.mivebex.sourat.bakara.fares.abbad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads back the AudioCacheMap that AudioCacheSaver wrote under the given name, off the main
 * thread, and replies LOADED with it, CANCELLED when nothing was saved under that name, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader(){
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        String result = "LOADED";
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))){
            byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            // not a saved cache, or a name holding a path separator
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        reply.setAction("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast." + result);
        sendBroadcast(reply);
    }
}
