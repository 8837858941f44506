package com.mivebex.sourat.bakara.fares.abbad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Starts AudioCacheService with Robolectric standing in for the device, downloads the URLs given
 * in -Durl (comma separated), saves the cache and prints every broadcast the app received:
 *
 *   mvn -q test -Dtest=AudioCacheHost -Durl=http://127.0.0.1:8000/a.mp3,http://127.0.0.1:8000/b.mp3
 *
 * Its host part, starting the services the code asks for and waiting for their broadcasts, is
 * shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    private static final Set<Intent> taken = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    @Test
    public void start() throws Exception {
        ServiceController<AudioCacheService> service = Robolectric
                .buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        for (String url : System.getProperty("url", "").split(",")){
            service.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
            await(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                    AudioCacheService.BROADCAST_ERROR);
        }
        service.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        await(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR);
        for (Intent intent : broadcasts())
            System.out.println(intent.getAction() + " " + intent.getExtras());
    }

    static ShadowApplication app(){
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static ArrayList<Intent> broadcasts(){
        return new ArrayList<Intent>(app().getBroadcastIntents());
    }

    /** Creates and starts each service that the code asked for with startService, as Android would. */
    static void runStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = app().getNextStartedService()) != null; ){
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Runs the started services and the main looper until a broadcast with one of the actions, not
     * returned before, has been sent, and returns it once the app's receivers have had it.
     */
    static Intent await(String... actions) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)){
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts()){
                if (Arrays.asList(actions).contains(intent.getAction()) && taken.add(intent)){
                    shadowOf(Looper.getMainLooper()).idle();
                    return intent;
                }
            }
        }
        throw new AssertionError("no broadcast " + Arrays.toString(actions));
    }
}
