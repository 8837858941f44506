package com.mivebex.sourat.bakara.fares.abbad;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI per intent, off the main thread, into the to path's ".tmp" file, and moves it
 * to the to path once complete. Replies with the FileDownloader broadcasts AudioCacheService
 * listens for.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.";

    private volatile boolean stopped;

    public FileDownloader(){
        super("FileDownloader");
    }

    @Override
    public void onDestroy(){
        // Stopping the service ends a running transfer when its next piece arrives.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String uriName = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File temp = new File(toPath + ".tmp");
        try {
            // Without overwrite a file already at the to path is kept and nothing is fetched.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !new File(toPath).exists())
                fetch(intent, uriName, toPath, temp);
            sendBroadcast(reply("DOWNLOADED", uriName, toPath)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
        } catch (IOException e) {
            temp.delete();
            if (stopped)
                sendBroadcast(reply("CANCELLED", uriName, toPath));
            else
                sendBroadcast(reply("ERROR", uriName, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void fetch(Intent intent, String uriName, String toPath, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uriName).openConnection();
        connection.setRequestProperty("Accept", intent.getStringExtra("com.mivebex.sourat.bakara.fares.abbad.extra.ACCEPT_HEADER"));
        int code = connection.getResponseCode();
        if (code / 100 != 2)
            throw new IOException("HTTP " + code + " for " + uriName);
        // A text/html answer is a login or error page in place of the audio.
        String type = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivebex.sourat.bakara.fares.abbad.extra.UNACCEPTABLE_MIME_TYPES");
        if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            throw new IOException("Unacceptable content type " + type + " for " + uriName);

        sendBroadcast(reply("DOWNLOADING", uriName, toPath));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)){
            byte[] buffer = new byte[8192];
            for (int read; !stopped && (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
        }
        if (stopped)
            throw new InterruptedIOException("stopped");
        if (!temp.renameTo(new File(toPath)))
            throw new IOException("Unable to move " + temp + " to " + toPath);
    }

    private Intent reply(String action, String uriName, String toPath){
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriName);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }
}
