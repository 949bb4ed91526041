/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a fake
 * MP3, an HTML page and a 404. Each test sends action intents straight to onStartCommand and
 * drains the main looper so the local broadcasts reach the Recorder. When a request starts a
 * downloader, Host.runNextStarted runs it to completion before the assertions. The tests then
 * check the broadcasts, the file on disk, the item status and whether the service is in the
 * foreground.
 */
package com.dalnenia.duaribuelas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes to which the action, broadcast and extra names are appended, as in ACTION +
     * "DOWNLOAD".
     */
    static final String ACTION = "com.dalnenia.duaribuelas.AudioCache.action.";
    static final String BROADCAST = "com.dalnenia.duaribuelas.AudioCache.broadcast.";
    static final String EXTRA = "com.dalnenia.duaribuelas.extra.";
    /**
     * Body of /song.mp3; it is 21 bytes long, and that length is what the final progress
     * notification must report.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Registered in setUp for all six cache broadcasts, so every test can ask for the last one of
     * any action.
     */
    private Host.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Any AsyncTask started under test runs inline on the calling thread, so its work is done
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 lets the system pick a free port; url() reads it back from
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length, 6, is the byte count of "<html>"; the text/html type is what
            // the refused-download case expects in its error message.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/gone.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        recorder = new Host.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        // Only onCreate is run here; requests reach the service through direct onStartCommand
        // calls rather than a real start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(Intent intent) {
        // Flags 0 and start id 1 are fixed. The idle is needed because the LocalBroadcastManager
        // stub posts deliveries to the main looper, so without it the recorder would still be
        // empty.
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    /** Asks the service for the url and runs the downloader that it starts. */
    private void download(String url) throws Exception {
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        Host.runNextStarted();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = url("/song.mp3");
        // The progress notification is looked at as each PROGRESS reaches the service.
        final NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // The receiver registers itself in its constructor, so it needs no variable. It snapshots
        // the progress notification each time a PROGRESS broadcast arrives.
        new Host.Recorder("com.dalnenia.duaribuelas.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // The service has entered the foreground before the downloader has run.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.runNextStarted();

        assertEquals(BROADCAST + "DOWNLOADING", recorder.last(BROADCAST + "DOWNLOADING").getAction());
        String path = recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCachePath(url), path);
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        // The last snapshot shows progress equal to the whole body, 21 bytes.
        assertEquals(SONG.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same url again is already in the cache: nothing is started, and the service stays
        // out of the foreground.
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No further started service means the repeated request started no downloader.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsAreErrorsAndLeaveNoFile() throws Exception {
        // Each case pairs a path with text that the error message must contain: the content type
        // for the page and the status code for the missing file. Both run on the same service, and
        // last() picks the newest ERROR.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] c : cases) {
            String url = url(c[0]);
            download(url);
            Intent error = recorder.last(BROADCAST + "ERROR");
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), 
                    error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).status);
            // A refused download leaves no partial file at the cache path.
            assertFalse(new File(service.getCachePath(url)).exists());
            assertFalse(service.isCached(url));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/song.mp3");
        download(url);
        String path = service.getCachePath(url);
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(path).exists());
        assertEquals(path, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // After a delete the item goes back to READY, not DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(url).status);
        assertFalse(service.isCached(url));

        // A url that was never downloaded has nothing to delete.
        assertFalse(service.deleteCachedFile(url("/other.mp3")));
        // Cleared so that the null check below concerns only the second delete.
        recorder.received.clear();
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertNull(recorder.last(BROADCAST + "DELETED"));

        // A folder with a file in it can't be deleted: the error names its path.
        File folder = new File(service.cacheMap.getDirectory(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.setPath("key", folder.getPath());
        service.setItemFlag("key", true);
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "key"));
        assertEquals("Unable to delete file " + folder.getPath(),
                recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the key marked as cached.
        assertTrue(service.isCached("key"));
    }

    @Test
    public void setItemChangesTheStatus() {
        // The status travels as the enum constant's name; the change broadcast echoes the key
        // under the FILE extra.
        command(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "KEY", "key")
                .putExtra(EXTRA + "STATUS", "QUEUED"));
        Intent change = recorder.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("key").status);
    }

    @Test
    public void boundClientWorksOnTheCurrentMap() throws Exception {
        // The binder returned by onBind is a ServiceBinder, and its service is used through the
        // AudioCacheController interface.
        AudioCacheController cache = (AudioCacheController)
                ((ServiceBinder<?>) controller.bind().get().onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        cache.setItemListener((key, status) -> heard.add(key + " " + status));

        cache.setItemStatus("key", CacheItem.ItemStatus.CANCELLED);
        cache.setItemFlag("key", true);
        cache.setItemProgress("key", 42);
        // Only setItemStatus reached the listener; the flag and progress calls added nothing to
        // the list.
        assertEquals("[key CANCELLED]", heard.toString());
        // The flag alone makes the key count as cached and downloaded, with no file; a key that
        // has no path gives an empty cache path.
        assertTrue(cache.isCached("key"));
        assertTrue(cache.isDownloaded("key"));
        assertEquals(42, cache.getItem("key").progress);
        assertEquals("", cache.getCachePath("key"));
        assertFalse(cache.isDownloaded("other"));

        String url = url("/song.mp3");
        download(url);
        // The bound controller sees the path that the download just stored.
        assertEquals(recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"),
                cache.getCachePath(url));
    }
}
