package com.mivebex.sourat.bakara.fares.abbad;

import static com.mivebex.sourat.bakara.fares.abbad.AudioCacheHost.app;
import static com.mivebex.sourat.bakara.fares.abbad.AudioCacheHost.await;
import static com.mivebex.sourat.bakara.fares.abbad.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        bodies.put("/a.mp3", "first file".getBytes());
        bodies.put("/b.mp3", "second file".getBytes());
        bodies.put("/page.mp3", "<html>sign in</html>".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(body == null && !path.equals("/slow.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()){
                if (path.equals("/slow.mp3")){
                    // half the file, the rest once the test releases it
                    out.write(new byte[1000]);
                    out.flush();
                    release.await();
                    out.write(new byte[1000]);
                } else if (body != null)
                    out.write(body);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown(){
        release.countDown();
        server.stop(0);
    }

    private String url(String name){
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String extra, String value){
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, 1);
    }

    private void download(String uri) throws Exception {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        await(BROADCAST_DOWNLOADED);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundClientSetsAndReadsEntries(){
        AudioCache cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<String>();
        cache.setStatusListener((file, status) -> heard.add(file + " " + status));
        cache.setFilePath("u", "/music/u.mp3");
        cache.setAvailable("u", true);
        cache.setProgress("u", 40, CacheItem.Status.DOWNLOADING);
        cache.setStatus("u", CacheItem.Status.READY);

        assertEquals(CacheItem.Status.READY, cache.getStatus("u"));
        assertEquals(40, cache.getItem("u").progress);
        assertTrue(cache.isCached("u"));
        assertEquals("/music/u.mp3", cache.getFilePath("u"));
        assertEquals(Arrays.asList("u DOWNLOADING", "u READY"), heard);
        List<String> sent = new ArrayList<String>();
        for (Intent intent : AudioCacheHost.broadcasts())
            sent.add(intent.getStringExtra(EXTRA_FILE) + " " + intent.getStringExtra(EXTRA_STATUS));
        assertEquals(heard, sent);
    }

    @Test
    public void parcelKeepsEveryEntryAndUnknownUrisAreEmpty(){
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("u", "/music/u.mp3");
        map.setProgress("u", 70, CacheItem.Status.DOWNLOADED);
        map.setAvailable("u", true);
        map.setStatus("v", CacheItem.Status.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/music/u.mp3", copy.getFilePath("u"));
        assertEquals("/music/u.mp3.tmp", copy.getTempPath("u"));
        assertEquals(70, copy.getItem("u").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus("u"));
        assertTrue(copy.isCached("u"));
        assertEquals(CacheItem.Status.ERROR, copy.getStatus("v"));
        assertFalse(copy.isCached("v"));

        assertFalse(copy.contains("w"));
        assertEquals(CacheItem.Status.NONE, copy.getStatus("w"));
        assertEquals(CacheItem.Status.NONE, copy.getItem("w").status);
        assertEquals("", copy.getFilePath("w"));
        assertEquals("", copy.getTempPath("w"));
    }

    @Test
    public void downloadsIntoTheCacheAndReusesIt() throws Exception {
        for (String name : new String[]{"a.mp3", "b.mp3"}){
            String uri = url(name);
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
            assertEquals(uri, await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
            await(BROADCAST_DOWNLOADED);
            assertArrayEquals(bodies.get("/" + name), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        }
        String uri = url("a.mp3");
        bodies.put("/a.mp3", "new bytes".getBytes());
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        assertEquals(service.getFilePath(uri), await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));

        controller.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_OVERWRITE, true)).startCommand(0, 1);
        await(BROADCAST_DOWNLOADED);
        assertArrayEquals("new bytes".getBytes(), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

        // a new service, whose table is empty, keeps the file already on disk without overwrite
        bodies.put("/a.mp3", "newer bytes".getBytes());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        download(uri);
        assertArrayEquals("new bytes".getBytes(), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        for (String uri : new String[]{url("missing.mp3"), url("page.mp3")}){
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
            Intent error = await(BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(uri));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
        }
        int sent = AudioCacheHost.broadcasts().size();
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, "");
        assertNull(app().getNextStartedService());
        assertEquals(sent, AudioCacheHost.broadcasts().size());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
        String uri = url("slow.mp3");
        service.download(uri, false, false);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, app().getNextStartedService()).create().startCommand(0, 1);
        await(BROADCAST_DOWNLOADING);
        downloader.destroy();
        release.countDown();
        await("com.mivebex.sourat.bakara.fares.abbad.FileDownloader.broadcast.CANCELLED");

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String uri = url("a.mp3");
        download(uri);
        String path = service.getFilePath(uri);
        start(ACTION_DELETE, EXTRA_FROM_URI, uri);
        Intent deleted = await(BROADCAST_DELETED);

        assertEquals(uri, deleted.getStringExtra(EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void aFileThatCannotBeDeletedStaysCached() throws Exception {
        File folder = new File(service.getCacheDirPath(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setFilePath("u", folder.getPath());
        service.setAvailable("u", true);
        start(ACTION_DELETE, EXTRA_FROM_URI, "u");
        Intent error = await(BROADCAST_ERROR);

        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals("u", error.getStringExtra(EXTRA_FILE));
        assertTrue(service.isCached("u"));
        assertFalse(service.delete("not cached"));
        assertFalse(service.contains("not cached"));
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        String a = url("a.mp3"), b = url("b.mp3");
        download(a);
        download(b);
        controller.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 1);
        String name = await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME);
        assertEquals("com.mivebex.sourat.bakara.fares.abbad_cache.dat", name);

        // a load asked for while a save of the same file runs waits for that save
        service.setAvailable("u", true);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "second.dat");
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "second.dat");
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, app().getNextStartedService());
        assertNull(app().getNextStartedService());
        saver.create().startCommand(0, 1);
        await(BROADCAST_LOADED);
        assertTrue(service.isCached("u"));
        String pathOfA = service.getFilePath(a);
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_LOAD_CACHE)).create().startCommand(0, 1);
        service = controller.get();
        assertEquals(name, await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(pathOfA, service.getFilePath(a));
        assertTrue(service.isCached(a) && service.isCached(b));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(b));
        List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
        service.setStatusListener((file, status) -> heard.add(status));
        service.setStatus(a, CacheItem.Status.READY);
        assertEquals(Arrays.asList(CacheItem.Status.READY), heard);

        // destroying the service saves the cache back under the name it was loaded from
        controller.destroy();
        Intent save = app().getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(name, save.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void failedSavesAndLoadsKeepTheCache() throws Exception {
        service.setAvailable("u", true);
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "never saved");
        assertEquals("never saved", await(BROADCAST_CANCELLED).getStringExtra(EXTRA_FILENAME));

        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "no/such/folder");
        await(BROADCAST_ERROR);

        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "no/such/folder");
        await(BROADCAST_ERROR);
        assertTrue(service.isCached("u"));
    }
}
