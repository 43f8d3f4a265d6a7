/*
 * Runs AudioCacheService and FileDownloader under Robolectric against a com.sun.net.httpserver
 * server on an ephemeral loopback port. The server has three endpoints: a fixed random 20000-byte
 * WAV body, an HTML page the downloader must refuse, and an MP3 that trickles out slowly enough to
 * be cancelled midway. Each case starts a service through start, then checks files on disk and the
 * broadcasts the shadowed application recorded. Those are read either as the latest broadcast per
 * action or as the ordered status strings for one URI. A hit counter on the two fixed replies
 * shows whether a request really went out.
 */
package com.zenvomex.RKelly;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvomex.RKelly.CacheItem.CacheStatus;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache service and the downloader against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes that are joined with the names below to build every extra key, cache-service action
     * and broadcast, and downloader broadcast used here.
     */
    private static final String X = "com.zenvomex.RKelly.extra.", AC = "com.zenvomex.RKelly.AudioCache.",
            FD = "com.zenvomex.RKelly.FileDownloader.";
    private final byte[] body = new byte[20000];
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed seed gives the same body on every run.
        new java.util.Random(6).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", ex -> reply(ex, "audio/wav", body));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown length. 200 writes of
            // 1000 bytes, 20 ms apart, take about 4 s, which leaves time to cancel.
            ex.sendResponseHeaders(200, 0);
            slowStarted.countDown();
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, byte[] data) throws java.io.IOException {
        // Counts requests for song.wav and page.html only; slow.mp3 has its own handler and is not
        // counted.
        hits.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void start(Intent intent) throws Exception {
        app.startService(intent);
        Host.deliver();
    }

    private Intent cache(String action, String uri) {
        return new Intent(AC + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private Intent fetch(String uri, File to) {
        Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri);
        return to == null ? intent : intent.putExtra(X + "TO_PATH", to.getPath());
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Later matches replace earlier ones, so the most recent broadcast with that action
            // wins, or null if none was sent.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((AC + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(X + "FILE"))) {
                result.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return result;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        String uri = base + "song.wav";
        start(cache("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true));
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(body, read(file));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        Intent done = last(AC + "broadcast.DOWNLOADED");
        assertEquals(file.getPath(), done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));

        // A second DOWNLOAD of the same URI is answered from the cache: it broadcasts
        // ALREADY_IN_CACHE and the server still counts a single request.
        start(cache("DOWNLOAD", uri));
        assertEquals(file.getPath(), last(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(1, hits.get());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        String uri = base + "song.wav";
        start(cache("DOWNLOAD", uri));
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = new File(service.getPath(uri));
        start(cache("DELETE", uri));
        // The deletion finishes off the main thread and its result is posted back. The loop
        // therefore idles the main looper every 10 ms, for up to 5 s, until DELETED appears.
        for (long end = System.currentTimeMillis() + 5000; last(AC + "broadcast.DELETED") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(file.getPath(), last(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting removes only the file: the item stays known, is no longer cached and goes back
        // to READY.
        assertTrue(service.hasItem(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));

        // the service is destroyed before the deletion ends: the result still goes out
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, which lets onDestroy run while
        // the deletion is still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start(cache("DOWNLOAD", uri));
        file = new File(service.getPath(uri));
        start(cache("DELETE", uri));
        service.onDestroy();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savesAndLoadsTheIndex() throws Exception {
        String uri = base + "song.wav";
        start(cache("DOWNLOAD", uri));
        AudioCacheService service = Host.service(AudioCacheService.class);
        String path = service.getPath(uri);
        start(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals("com.zenvomex.RKelly_cache.dat", last(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "com.zenvomex.RKelly_cache.dat").exists());

        // A fresh empty map, so the path and status checked below can only come from the loaded
        // index.
        service.cache = new AudioCacheMap();
        start(new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        // assertSame checks that the service adopts the very map instance the loader broadcast,
        // not a copy.
        assertSame(service.cache, last("com.zenvomex.RKelly.AudioCacheLoader.broadcast.LOADED").getParcelableExtra(X + "AUDIO_CACHE"));
        assertNotNull(last(AC + "broadcast.LOADED"));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        service.setStatus(uri, CacheStatus.PLAYING);
        // setStatus itself broadcasts STATUS_CHANGE, so the newest status recorded for the URI is
        // PLAYING.
        assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));
    }

    @Test
    public void downloaderWritesToAFileOrIntoADirectory() throws Exception {
        File dir = app.getCacheDir(), to = new File(dir, "a.bin");
        start(fetch(base + "song.wav", to));
        assertArrayEquals(body, read(to));
        // With a directory as the target, the file is named after the URI's last segment,
        // song.wav.
        start(fetch(base + "song.wav", dir));
        to = new File(dir, "song.wav");
        assertArrayEquals(body, read(to));
        assertEquals(to.getPath(), last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The last PROGRESS broadcast reports the full 20000 bytes.
        assertEquals(body.length, last(FD + "broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));

        // Without TO_PATH, the downloader reports the invalid-parameters message from the app's
        // strings.
        start(fetch(base + "song.wav", null));
        assertEquals(app.getString(R.string.error_invalid_parameters), last(FD + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void downloaderRefusesHtmlStopsOnCancelAndKeepsAFile() throws Exception {
        String page = base + "page.html";
        start(cache("DOWNLOAD", page));
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertEquals("Unacceptable content-type.", last(FD + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertNotNull(last(AC + "broadcast.ERROR"));
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        // A refused download leaves no file at the cache path.
        assertFalse(new File(service.getPath(page)).exists());

        File kept = new File(app.getCacheDir(), "kept.wav");
        Files.write(kept.toPath(), new byte[] {1});
        // With OVERWRITE false and the file already present, DOWNLOADED comes back with the kept
        // path. The hit count stays at the single page.html request, so song.wav was never
        // fetched.
        start(fetch(base + "song.wav", kept).putExtra(X + "OVERWRITE", false));
        assertEquals(kept.getPath(), last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(1, hits.get());

        String slow = base + "slow.mp3";
        File target = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = Host.service(FileDownloader.class);
        // The download runs on its own thread so that this thread can send CANCEL while bytes are
        // still arriving.
        Thread worker = new Thread(() -> downloader.onHandleIntent(fetch(slow, target)));
        worker.start();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent(FD + "action.CANCEL").putExtra(X + "FROM_URI", slow), 0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(slow, last(FD + "broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        // The newest DOWNLOADED is still the one for the kept file, so the cancelled download
        // never reported success, and its partial file is gone.
        assertEquals(kept.getPath(), last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertFalse(target.exists());
    }

    @Test
    public void cacheServiceNeedsANetworkAndLoadsAfterASave() throws Exception {
        String uri = base + "song.wav";
        start(cache("DOWNLOAD", uri));
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = new File(service.getPath(uri));
        // Clearing the active network makes download and delete return false without starting any
        // service or adding an item, and the cached file stays on disk.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "other.wav", false, false));
        assertFalse(service.delete(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(base + "other.wav"));
        assertTrue(file.exists());

        service.saveCache("index.dat");
        service.loadCache("index.dat");
        // the load waits for the save: only the saver is started
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // The map is replaced after the save was started, so the path checked at the end can only
        // come from reading index.dat back.
        service.cache = new AudioCacheMap();
        Host.deliver();
        assertEquals("index.dat", last(AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("", service.pendingLoadFileName);
        assertEquals(file.getPath(), service.getPath(uri));
    }
}
