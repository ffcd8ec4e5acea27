/*
 * Robolectric tests of downloading, caching, cancelling, deleting and playing one playlist row.
 * The http proxy properties send the row's remote URL to a local HttpServer. Each test drives the
 * screen's context menu with group ids, then takes the started-service intents from the shadow
 * application and runs onHandleIntent by hand on the test thread. Results are read from the cache
 * and audio services held by TestServices. The last two tests use AudioCacheService and
 * AudioCacheMap directly: one saves a cache map to disk and loads it back, and one checks eviction
 * by size.
 */
package com.ixlerel.dev28802.app918679;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /** The shipped playlist's remote file row, served here through the http proxy properties. */
    private static final String URL = "http://media.example.com/audio/interview.mp3";
    /**
     * Used as the menu item id, the same as the row position the adapter puts in its entries.
     */
    private static final int ROW = 3;
    private static final String FILENAME = "com.ixlerel.dev28802.app918679.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 50000 zero bytes, served in two halves so a test can pause the response in the middle.
     */
    private final byte[] body = new byte[50000];
    /**
     * Volatile because the test thread writes these fields while the server's handler thread reads
     * them.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile String accept;
    /**
     * When null, both halves are sent at once; otherwise the handler waits on the latch after the
     * first half.
     */
    private volatile CountDownLatch hold;
    /**
     * Opened once the first 25000 bytes are flushed, so the cancel test knows the download is
     * under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private HttpServer server;
    private Audioplayer_1600108600_c9a3270a8f activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; the proxy port below is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets a 404 with no body (length -1).
            if (!exchange.getRequestURI().getPath().equals("/audio/interview.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full 50000-byte length is declared before any bytes are written.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            halfSent.countDown();
            try {
                if (hold != null) {
                    hold.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        // Every plain-http request, whatever its host, goes to the local server, which sees the
        // path "/audio/interview.mp3".
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their results are posted by the time
        // idle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestServices.newLocalBroadcastManager();
        // Clearing before the test as well as after keeps a map left by another test class out of
        // this one.
        forgetCacheMaps();
    }

    /** The registry of cache maps is static, so it outlives a test. */
    private static void forgetCacheMaps() {
        AudioCacheService.putCacheMap("Audioplayer_1600108600_c9a3270a8f_cache.dat", null);
        AudioCacheService.putCacheMap("t.dat", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        forgetCacheMaps();
    }

    private void start() {
        TestServices.bind();
        activity = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        // No saved playlist loads, so the screen has the manager expand its arrays.
        for (int i = 0; i < 2; i++) {
            Intent intent = next(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class);
            // Intent services do not run here on their own; the test runs each one synchronously.
            Robolectric.buildService(Audioplayer_1600108600_c9a3270a8f_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    private void pick(int group) {
        RoboMenuItem item = new RoboMenuItem(ROW);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which delivers the broadcasts and AsyncTask
        // results the assertions wait for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> service) {
        // Intents for other services ahead of the match are consumed and lost. An exhausted queue
        // fails the test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    private void download() {
        Intent intent = next(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private File cachedFile() {
        // Needs a cache record for URL to exist already; without one the lookup returns null and
        // this throws.
        return new File(TestServices.cache.getCachePath(), TestServices.cache.getCacheItem(URL).cacheFile);
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        start();
        // Group 12 is the download entry; the record is QUEUED before the downloader has run.
        pick(12);
        assertEquals(CacheItem.CacheState.QUEUED, TestServices.cache.getCacheItem(URL).state);
        download();

        assertEquals("audio/*", accept);
        assertTrue(TestServices.cache.isCached(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, TestServices.cache.getCacheItem(URL).state);
        assertArrayEquals(body, Files.readAllBytes(cachedFile().toPath()));
    }

    @Test
    public void htmlAnswerIsAnErrorAndCachesNothing() {
        // A 200 answer with an HTML type must end in ERROR and leave no partial file behind.
        contentType = "text/html; charset=utf-8";
        start();
        pick(12);
        download();

        assertEquals(CacheItem.CacheState.ERROR, TestServices.cache.getCacheItem(URL).state);
        assertFalse(TestServices.cache.isCached(URL));
        assertFalse(new File(TestServices.cache.getFilePath(URL)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        hold = new CountDownLatch(1);
        start();
        pick(12);
        Intent intent = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The download blocks on the held response, so it runs on its own thread while the test
        // thread cancels it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waits until half the body has arrived, so the cancel lands in the middle of the
        // download.
        halfSent.await();
        pick(13);
        Intent cancel = next(FileDownloader.class);
        // The cancel intent goes straight to onStartCommand, as the system would deliver it while
        // the worker is busy.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the rest of the body so the worker's read can finish and the thread can end.
        hold.countDown();
        worker.join();
        // The queued CANCEL reaches onHandleIntent too, after the download it stopped.
        downloader.onHandleIntent(cancel);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, TestServices.cache.getCacheItem(URL).state);
        assertFalse(TestServices.cache.isCached(URL));
        assertFalse(new File(TestServices.cache.getFilePath(URL)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        start();
        pick(12);
        download();
        File file = cachedFile();
        assertTrue(file.exists());

        // Group 19 is the delete entry.
        pick(19);
        idle();

        assertFalse(file.exists());
        assertFalse(TestServices.cache.isCached(URL));
    }

    @Test
    public void downloadOfACachedRowStopsTheForeground() {
        start();
        pick(12);
        download();
        // A second download request on a row that is already cached leaves it READY and takes the
        // cache service out of the foreground.
        pick(12);
        idle();

        assertEquals(CacheItem.CacheState.READY, TestServices.cache.getCacheItem(URL).state);
        assertTrue(shadowOf(TestServices.cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        start();
        // Group 11 is the download-and-play entry.
        pick(11);
        download();
        playsTheCachedFile();
    }

    @Test
    public void downloadAndPlayOfACachedRowPlaysIt() {
        start();
        pick(12);
        download();
        pick(11);
        playsTheCachedFile();
    }

    @Test
    public void launchUnpinsARecordWhoseFileIsGone() {
        // The record says it is cached in "gone.mp3", which does not exist on disk; after launch
        // the record is still tracked but no longer cached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFileName(URL, "gone.mp3");
        map.setCached(URL, true);
        AudioCacheService.putCacheMap("Audioplayer_1600108600_c9a3270a8f_cache.dat", map);
        start();

        assertTrue(TestServices.cache.isTracked(URL));
        assertFalse(TestServices.cache.isCached(URL));
    }

    private void playsTheCachedFile() {
        // The shadow player can prepare only data sources it knows; this gives the cached path a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent play;
        // The loop body is empty; it skips AudioService intents until the PLAY action.
        while (!"com.ixlerel.dev28802.app918679.audio.action.PLAY".equals((play = next(AudioService.class)).getAction())) {
        }
        TestServices.audio.onStartCommand(play, 0, 1);
        idle();

        assertEquals(URL, TestServices.audio.getCurrentItem().uri);
        assertTrue(TestServices.audio.isPlaying());
        // Not streaming shows that playback came from the cached file rather than the URL.
        assertFalse(TestServices.audio.isStreaming());
    }

    @Test
    public void savedCacheMapLoadsBackWithTheSameRecords() {
        ServiceController<AudioCacheService> saving = Robolectric.buildService(AudioCacheService.class).create();
        saving.get().selectCacheFile("t.dat");
        saving.get().setItemSizeAndStatus(URL, 50000, CacheItem.CacheState.DOWNLOADED);
        saving.get().setItemPinned(URL, true);
        saving.get().setPlaybackPosition(URL, 1234);
        saving.get().setItemStatus("http://media.example.com/b.mp3", CacheItem.CacheState.QUEUED);
        // SAVE_CACHE makes the service start AudioCacheSaver, whose intent is then run by hand.
        saving.withIntent(new Intent("com.ixlerel.dev28802.app918679.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        String saved = records(saving.get());
        saving.destroy();
        // Removing the map from the static registry makes the second service read from the file
        // instead of reusing the map in memory.
        AudioCacheService.putCacheMap("t.dat", null);

        ServiceController<AudioCacheService> loading = Robolectric.buildService(AudioCacheService.class).create();
        loading.get().selectCacheFile("t.dat");
        // The record is absent until the loader runs, so any match afterwards must come from the
        // file.
        assertFalse(loading.get().isTracked(URL));
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();

        // The first record has an empty file name, is marked cached by the pin, and holds
        // DOWNLOADED, 50000 bytes and position 1234. The second record has only QUEUED set, with
        // zero size and position.
        assertEquals("[, true, DOWNLOADED, 50000, 1234][, false, QUEUED, 0, 0]", saved);
        assertEquals(saved, records(loading.get()));
        loading.destroy();
    }

    private static String records(AudioCacheService service) {
        return record(service.getCacheItem(URL)) + record(service.getCacheItem("http://media.example.com/b.mp3"));
    }

    private static String record(CacheItem item) {
        return Arrays.asList(item.cacheFile, item.isCached, item.state, item.size, item.playbackPosition).toString();
    }

    @Test
    public void evictionDeletesTheOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as "key file success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + new File(path).getName() + " " + success));
        File dir = new File(map.getCacheDir());
        dir.mkdirs();
        // Adding "c" goes past capacity 2, so "a", the first entry added, is evicted and its file
        // is deleted.
        for (String key : new String[] {"a", "b", "c"}) {
            assertTrue(new File(dir, key + ".mp3").createNewFile());
            map.setFileName(key, key + ".mp3");
        }

        assertEquals(Arrays.asList("a a.mp3 true"), deleted);
        assertFalse(new File(dir, "a.mp3").exists());
        assertFalse(map.hasItem("a"));
        assertTrue(new File(dir, "b.mp3").exists() && map.hasItem("b") && map.hasItem("c"));
    }
}
