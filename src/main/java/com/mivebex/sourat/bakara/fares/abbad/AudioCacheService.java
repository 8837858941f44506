/*
 * Runs an Android service that keeps a map of audio cache items keyed by URI, and lets bound
 * clients use it directly through the AudioCache interface or through start intents. Downloads are
 * handed to FileDownloader, and saving or loading the whole map is handed to AudioCacheSaver and
 * AudioCacheLoader, all as separate services. Their results come back as broadcasts to three
 * receivers registered in onCreate, which update the map and send this service's own broadcasts.
 * Shared state ties the parts together: the current map, the in-flight save and load file names,
 * and pendingLoadName, which holds back a load of a file until its save has finished. onCreate
 * must run first, to attach the status forwarder and register the receivers; onDestroy unregisters
 * them, saves the map and drops it.
 */
package com.mivebex.sourat.bakara.fares.abbad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCache method delegates to the cache field and returns an empty, false or NONE fallback
 * while that field is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Actions accepted by onStartCommand; START only gets the service running, and SET_ITEM is
	 * accepted but does nothing.
	 */
	public static final String ACTION_START				= "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.START";
    public static final String ACTION_SET_ITEM          = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD			= "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE			= "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.DELETE";
    /**
     * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_DOWNLOADING    = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED     = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED      = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGED = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED        = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR          = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by incoming start intents, outgoing broadcasts and the intents sent to the
     * helper services, so the receivers can read the helpers' replies with the same keys.
     */
    public static final String EXTRA_FROM_URI           = "com.mivebex.sourat.bakara.fares.abbad.extra.FROM_URI";
    public static final String EXTRA_TO_PATH            = "com.mivebex.sourat.bakara.fares.abbad.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE          = "com.mivebex.sourat.bakara.fares.abbad.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY           = "com.mivebex.sourat.bakara.fares.abbad.extra.AUTOPLAY";
    public static final String EXTRA_STATUS             = "com.mivebex.sourat.bakara.fares.abbad.extra.STATUS";
    public static final String EXTRA_FILE               = "com.mivebex.sourat.bakara.fares.abbad.extra.FILE";
    public static final String EXTRA_FILENAME           = "com.mivebex.sourat.bakara.fares.abbad.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE      = "com.mivebex.sourat.bakara.fares.abbad.extra.ERROR_MESSAGE";

    public static final String ACTION_SAVE_CACHE        = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE        = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_AUDIO_CACHE        = "com.mivebex.sourat.bakara.fares.abbad.extra.AUDIO_CACHE";

    public static final String BROADCAST_SAVED          = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED         = "com.mivebex.sourat.bakara.fares.abbad.AudioCache.broadcast.LOADED";

    /**
     * Receivers are non-null only between onCreate and onDestroy; the null checks in onCreate keep
     * each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving, loading;
    /**
     * Name of the save or load in flight, or "" when none; the receivers act only on a result
     * whose filename equals it, so a result for any other name is ignored.
     */
    private String savingFileName, loadingFileName;
    /**
     * loadedFileName stays "" until a load succeeds, and onDestroy saves under it. pendingLoadName
     * holds a load that waits for a save of the same file to finish.
     */
    String loadedFileName = "", pendingLoadName = "";

    /**
     * Replaced wholesale when a load finishes and set to null in onDestroy, so code holding an old
     * reference may see a map that is no longer in use.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * The single external listener; the forwarder installed on cache calls it after sending each
     * status broadcast.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent){
        // Bound clients get a ServiceBinder wrapping this service, so they can call the AudioCache
        // methods in-process.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Dispatches on the action; any action not matched below falls through to the final return
        // without doing anything.
        String action = intent.getAction();
        if (action.equals(ACTION_START))
            return START_NOT_STICKY;

        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty name falls back to the default cache file name; the load branch
            // uses the same default, so both act on one file unless a name is given.
            if (filename == null || filename.length() == 0) filename = "com.mivebex.sourat.bakara.fares.abbad_cache.dat";
            saveCache(filename);

        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) filename = "com.mivebex.sourat.bakara.fares.abbad_cache.dat";
            loadCache(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uriName = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uriName, overwrite, autoplay);

        } else if (action.equals(ACTION_DELETE)) {
            String uriName = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uriName);

        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver this
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate(){
        // Ensures a map other than null or AudioCacheMap.EMPTY is in place before the status
        // forwarder is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Each status change of the map goes out as a BROADCAST_STATUS_CHANGED broadcast and then
        // to the external listener; the loader receiver attaches the same forwarder to every newly
        // loaded map.
        cache.setStatusListener(new StatusListener(){
            @Override
            public void onStatusChanged(String uriName, CacheItem.Status status){
                sendStatus(uriName, status);
                if (listener != null)
                    listener.onStatusChanged(uriName, status);
            }
        });

        if (downloaderReceiver == null){
            // Matches the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts sent by
            // FileDownloader.
            IntentFilter filter = new IntentFilter("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver, filter);
            }

        }
        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                registerAppReceiver(saverReceiver, filter);
                // Save state starts clear each time this receiver is registered; the loader block
                // does the same for load state.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

	}

    /**
     * On Tiramisu and later the receiver is registered as not exported, so other apps cannot send
     * to it; earlier releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

	@Override
    public void onDestroy(){
        // Each receiver is unregistered and nulled, and its state cleared, so a later onCreate
        // registers it afresh.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // persist the cache under the name it was last loaded from
        saveCache(loadedFileName);

        // This has to come after the save above, because saveCache returns without doing anything
        // once cache is null; after this point every delegating method returns its fallback.
        if (cache != null) cache.setStatusListener(null);
        cache = null;
	}

	@Override
	public final String getCacheDirPath() {
        if (cache != null)
            return cache.getCacheDirPath();
		return "";
	}

	@Override
	public final void setProgress(String uriName, int newProgress) {
        if (cache != null)
            cache.setProgress(uriName, newProgress);
	}

	@Override
	public final void setProgress(String uriName, int newProgress, CacheItem.Status status){
        if (cache != null)
            cache.setProgress(uriName, newProgress, status);
	}

	@Override
	public final CacheItem getItem(String uriName){
        if (cache != null)
            return cache.getItem(uriName);
        // With no map, an empty item is returned rather than null.
        return CacheItem.empty();
	}

	@Override
	public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

	@Override
	public final void setStatus(String uriName, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(uriName, status);
	}
	
	@Override
	public final void setFilePath(String uriName, String filePath) {
        if (cache != null)
            cache.setFilePath(uriName, filePath);
	}

	@Override
	public final void setAvailable(String uriName, boolean isAvailable){
        if (cache != null)
            cache.setAvailable(uriName, isAvailable);
	}

	@Override
	public final boolean contains(String uriName){
        if (cache != null)
            return cache.contains(uriName);
        return false;
	}

	@Override
	public final boolean isCached(String uriName){
        if (cache != null)
            return cache.isCached(uriName);
        return false;
	}

	@Override
	public final CacheItem.Status getStatus(String uriName) {
        if (cache != null)
            return cache.getStatus(uriName);
        return CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String uriName){
        if (cache != null)
            return cache.getFilePath(uriName);
        return "";

	}

	@Override
	public final String getTempPath(String uriName){
        if (cache != null)
            return cache.getTempPath(uriName);
        return "";

	}

	@Override
	public final String createPath(String uriName){
        if (cache != null)
            return cache.createPath(uriName);
        return "";
	}

	/**
	 * Turns FileDownloader results into status changes on the map and rebroadcasts them under this
	 * service's actions. Each branch ignores a missing or empty URI and any URI that the map does
	 * not contain.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String uriName = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriName != null && uriName.length() > 0 && cache.contains(uriName)){
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item as downloading and passes the target path on in
                    // BROADCAST_DOWNLOADING.
                    cache.setStatus(uriName, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uriName);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            // A plain if rather than else-if; the action can only equal one string, so at most one
            // branch runs.
            if ("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String uriName = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriName != null && uriName.length() > 0 && cache.contains(uriName)){
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Availability is set before the status, so anything set off by the DOWNLOADED
                    // status change finds the item already marked available.
                    cache.setAvailable(uriName, true);
                    cache.setStatus(uriName, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag from the original download request is passed back by
                    // FileDownloader and forwarded, so the receiver of BROADCAST_DOWNLOADED can
                    // decide whether to start playback.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uriName);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }

            }else if ("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.CANCELLED".equals(action)){
                String uriName = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriName != null && uriName.length() > 0 && cache.contains(uriName)){
                    // Only the status changes here; no BROADCAST_CANCELLED is sent for downloads.
                    cache.setStatus(uriName, CacheItem.Status.CANCELLED);
                }

            }else if ("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.ERROR".equals(action)){
                String uriName = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriName != null && uriName.length() > 0 && cache.contains(uriName)){
                    cache.setStatus(uriName, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error broadcast carries it and the URI; without one,
                    // sendError sends an empty FILE and no message.
                    if (errorMessage != null && errorMessage.length() > 0){
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcast.putExtra(EXTRA_FILE, uriName);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }else sendError();
                }
            }

        }
	}

    /**
     * Handles AudioCacheSaver results whose filename equals savingFileName. Each outcome sends its
     * own broadcast, clears the save state and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)){
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // Save state is cleared before calling loadCache; otherwise its saving check
                    // would defer the same file again. Example: while "a.dat" is being saved,
                    // loadCache("a.dat") only sets pendingLoadName; on SAVED for "a.dat" the state
                    // is cleared and the deferred loadCache("a.dat") starts the loader.
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        // loadCache already clears this when the names match; clearing it here
                        // also drops a name that loadCache turned away, such as one already being
                        // loaded.
                        pendingLoadName = "";
                    }
                }
            }else if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)){
                    sendCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }else if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)){
                    sendError();
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            }

        }
    }

    /**
     * Handles AudioCacheLoader results whose filename equals loadingFileName; on success the
     * loaded map replaces the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)){
                    // Remembered so that onDestroy saves the map back to the file it came from.
                    loadedFileName = filename;
                    // The new map comes from the parcel without the old map's listener, which is
                    // why the forwarder is attached again just below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // A deferred load of this same file has been satisfied by this result.
                    if (filename.equals(pendingLoadName)) pendingLoadName = "";

                    cache.setStatusListener(new StatusListener(){
                        @Override
                        public void onStatusChanged(String uriName, CacheItem.Status status){
                            sendStatus(uriName, status);
                            if (listener != null)
                                listener.onStatusChanged(uriName, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }
            }else if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)){
                    sendCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }else if ("com.mivebex.sourat.bakara.fares.abbad.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)){
                    sendError();
                    loading = false;
                    loadingFileName = "";
                }
            }

        }
    }

	/**
	 * Returns true when the file is already cached on disk or a download was handed to
	 * FileDownloader; returns false for a null map, an empty URI, or no network connection.
	 */
	public final boolean download(String uriName, boolean overwrite, boolean autoplay) {
        if (cache != null && uriName != null && uriName.length() > 0){
            // The cached copy is reused only when overwrite is false, the map marks the item
            // cached and the file still exists; if the file is missing, a new download is started.
            if (!overwrite && cache.isCached(uriName)){
                String toPath = cache.getFilePath(uriName);
                if (new File(toPath).exists()){
                    // The item is set to READY and the listeners get the path and autoplay flag as
                    // if the download had just finished.
                    cache.setStatus(uriName, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uriName);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without a connection nothing is queued and the status is left unchanged.
            if (NetworkChecker.isConnected()){
                cache.setStatus(uriName, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed; mkdirs has no effect when it already
                // exists.
                new File(cache.getCacheDirPath()).mkdirs();
                // A fresh path is created and recorded in the map before FileDownloader is
                // started, so DOWNLOADED results can be tied to it.
                String toPath = cache.createPath(uriName);
                cache.setFilePath(uriName, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriName);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uriName));
                // Extras for FileDownloader: requests audio content and lists text/html as a type
                // not to accept.
                intent.putExtra("com.mivebex.sourat.bakara.fares.abbad.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // overwrite decides whether the cached copy is reused above, and is passed on so
                // that FileDownloader fetches the file again over the one on disk.
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivebex.sourat.bakara.fares.abbad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
		return false;
	}

	/**
	 * Returns false for a null map, an empty URI, no connection or an item not marked cached;
	 * otherwise returns true, even though the deletion itself finishes later and reports through a
	 * broadcast.
	 */
	public final boolean delete(String uriName) {
        if (cache != null && uriName != null && uriName.length() > 0 &&
                NetworkChecker.isConnected() && cache.isCached(uriName)){
            String filePath = cache.getFilePath(uriName);
            // With an empty stored path, nothing changes and the method still returns true.
            if (filePath != null && filePath.length() > 0){
                if (new File(filePath).exists()){
                    // FileDeleter deletes the file and calls back; success marks the item
                    // unavailable and READY and sends BROADCAST_DELETED, while failure sends
                    // BROADCAST_ERROR with a localised message naming the path.
                    new FileDeleter(new DeleteCallback(){
                        @Override
                        public void onResult(boolean success){
                            if (success){
                                cache.setAvailable(uriName, false);
                                cache.setStatus(uriName, CacheItem.Status.READY);
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FROM_URI, uriName);
                                intent.putExtra(EXTRA_TO_PATH, filePath);
                                sendBroadcast(intent);
                            }else{
                                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                intent.putExtra(EXTRA_FILE, uriName);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(filePath);
                    return true;
                }
                // The file is already gone, so the item is marked unavailable and READY at once,
                // without a BROADCAST_DELETED broadcast.
                cache.setAvailable(uriName, false);
                cache.setStatus(uriName, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

	/**
	 * Skips an empty name, a null map, or a second request for the save in flight. A save under a
	 * different name while one is in flight goes ahead and replaces savingFileName, so the earlier
	 * save's result is then ignored.
	 */
	final void saveCache(String filename){
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
            return;

	    Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map travels to AudioCacheSaver as a parcelable extra, so cache must be an
        // AudioCacheMap here.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // State is recorded before the service starts, so the saver receiver can match its result
        // to this request.
        saving = true;
        savingFileName = filename;
        startService(intent);
    }

    final void loadCache(String filename){
        // Same guards as saveCache, with loadingFileName in place of savingFileName, so a repeated
        // request for the load in progress is a no-op. A load of the file being saved waits for
        // that save to finish.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))
            return;
        // Defers the load until the saver receiver sees the result of this save.
        if (saving && filename.equals(savingFileName)){
            pendingLoadName = filename;
            return;
        }

        // The loader gets only the file name; the loaded map comes back in the LOADED broadcast.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFileName = filename;
        startService(intent);
        // A load that was waiting for this file is now under way.
        if (filename.equals(pendingLoadName))
            pendingLoadName = "";
    }

    /**
     * Used by both the saver and loader receivers; the broadcast carries only the file name, not
     * whether a save or a load was cancelled.
     */
    final void sendCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no message, unlike the error broadcasts that
     * carry a message.
     */
    final void sendError(){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, with the URI in EXTRA_FILE.
     */
    final void sendStatus(String uriName, CacheItem.Status status){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uriName);
        sendBroadcast(intent);
    }

}
