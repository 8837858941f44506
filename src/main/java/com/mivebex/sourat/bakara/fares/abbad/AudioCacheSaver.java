package com.mivebex.sourat.bakara.fares.abbad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap it is given, as its parcel, into the app's private file of the given
 * name, off the main thread, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver(){
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)){
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            // a name holding a path separator, or a file that can't be written
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent reply = new Intent("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
