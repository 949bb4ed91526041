package com.dalnenia.duaribuelas;

import static com.dalnenia.duaribuelas.AudioCacheServiceTest.ACTION;
import static com.dalnenia.duaribuelas.AudioCacheServiceTest.BROADCAST;
import static com.dalnenia.duaribuelas.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest {

    private static final String SAVER = AudioCacheSaver.class.getName();
    private static final String LOADER = AudioCacheLoader.class.getName();

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Recorder recorder;

    @Before
    public void setUp() {
        // AsyncTasks run inline, so file deletions and their callbacks end before the next line.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        recorder = new Host.Recorder(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Switches the service to the file, running the loader that this starts. */
    private void switchTo(AudioCacheService service, String fileName) throws Exception {
        service.setCurrentFile(fileName, true);
        Host.runNextStarted();
    }

    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        Host.idle();
    }

    private static String nextStarted() {
        Intent intent = shadowOf(Host.app()).peekNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Lets the clock pass the time of the last save, so that a change counts as one. */
    private static void tick() throws InterruptedException {
        Thread.sleep(2);
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        // A change, so that the first save has something new to write.
        service.setItemStatus("key", CacheItem.ItemStatus.READY);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        Host.runNextStarted();
        assertEquals("saved", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Host.app().getFileStreamPath("saved").exists());

        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the save, so no saver is started.
        command(onlyIfChanged);
        assertNull(nextStarted());
        tick();
        // A change made after the tick counts as newer than the save.
        service.setItemStatus("key", CacheItem.ItemStatus.QUEUED);
        command(onlyIfChanged);
        assertEquals(SAVER, nextStarted());
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        switchTo(service, "cache");
        // The switch to a file not yet written ends in an ERROR broadcast whose FILE extra is
        // empty.
        assertEquals("", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        service.cacheMap.setPath("key", "/music/key.mp3");
        service.setItemFlag("key", true);
        service.setItemProgress("key", 7);
        service.setItemStatus("key", CacheItem.ItemStatus.CANCELLED);
        // With no file name, the current file, "cache", is saved, as the load below shows.
        command(new Intent(ACTION + "SAVE_CACHE"));
        Host.runNextStarted();
        controller.destroy();
        // A new process: no map is registered any more.
        AudioCacheService.putCacheMap("cache", null);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("cache", false);
        // A change made before the load ends must survive it, as the check of "meanwhile" below
        // shows.
        service.setItemStatus("meanwhile", CacheItem.ItemStatus.QUEUED);
        Host.runNextStarted();
        assertEquals("cache", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem("key");
        assertEquals("/music/key.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(7, item.progress);
        assertEquals(CacheItem.ItemStatus.CANCELLED, item.status);
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("meanwhile").status);

        // Asking again to load the current file starts another loader.
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache"));
        assertEquals(LOADER, nextStarted());
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy"));
        // The load is asked for while the save of the same file is still pending.
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "busy"));
        Intent save = shadowOf(Host.app()).getNextStartedService();
        // The loader waits until the save of the file has ended.
        assertNull(nextStarted());
        Host.start(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        assertEquals(LOADER, nextStarted());
        assertEquals("busy", shadowOf(Host.app()).peekNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfAnotherFileCanBeAskedForAgain() throws Exception {
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        Host.runNextStarted();
        // "other" is not the current file; a finished load of it must not stop a second one.
        Intent load = new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other");
        command(load);
        Host.runNextStarted();
        command(load);
        assertEquals(LOADER, nextStarted());
    }

    @Test
    public void downloadForAnEarlierFileUpdatesThatFile() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/late.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length sent, 4, is the byte count of "late".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("late".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/late.mp3";
        try {
            switchTo(service, "earlier");
            command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            Intent download = shadowOf(Host.app()).getNextStartedService();
            // The switch happens after the download was asked for but before it runs.
            switchTo(service, "later");
            Host.start(Robolectric.buildService(FileDownloader.class, download).create().get(), download);
        }
        finally {
            server.stop(0);
        }
        assertEquals(AudioCacheUpdater.class.getName(), nextStarted());
        Host.runNextStarted();
        assertEquals(url, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The download updated "earlier", so the current map, "later", does not have it.
        assertFalse(service.isCached(url));
        // The last download has ended, so the current map is saved.
        assertEquals(SAVER, nextStarted());
        Host.runNextStarted();

        // The map is unregistered, so this switch reads "earlier" back from its file.
        AudioCacheService.putCacheMap("earlier", null);
        switchTo(service, "earlier");
        assertTrue(service.isCached(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        switchTo(service, "main");
        service.setItemFlag("mine", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("theirs", true);
        AudioCacheService.putCacheMap("other", other);
        // The saver writes "other" from the map registered under that name.
        Intent save = new Intent(Host.app(), AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "other");
        Host.start(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        // Unregistered, so the loader below must read "other" from its file.
        AudioCacheService.putCacheMap("other", null);

        // "absent" has no file, and both names end up marked not found.
        for (String fileName : new String[] {"other", "absent"}) {
            Intent load = new Intent(Host.app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", fileName)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true);
            Host.start(Robolectric.buildService(AudioCacheLoader.class, load).create().get(), load);
            assertTrue(AudioCacheService.isNotFound(Host.app(), fileName));
        }
        assertEquals("other", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("theirs"));
        assertTrue(service.isCached("mine"));
        // After the merge the file is deleted and its map unregistered.
        assertFalse(Host.app().getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        // One ERROR over the whole test: the switch to "main", a file that was never written, plus
        // both merges.
        assertEquals(1, recorder.actions().stream().filter((BROADCAST + "ERROR")::equals).count());
    }

    @Test
    public void destroySavesAChangedMap() throws Exception {
        // A map that was never changed is not saved on destroy.
        switchTo(service, "last");
        controller.destroy();
        assertNull(nextStarted());

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("last", false);
        // A change, so destroy now starts the saver.
        service.setItemStatus("key", CacheItem.ItemStatus.READY);
        controller.destroy();
        Host.runNextStarted();
        assertTrue(Host.app().getFileStreamPath("last").exists());
    }
}
