/*
 * Tests Audio476406_PlaylistManager, an IntentService, by passing intents through Host.start,
 * which calls onStartCommand, drains the service's own looper and then the main looper, so each
 * action and its broadcasts finish before the assertions. The current playlist and
 * AudioService.playlist are static and outlive each test, so setUp clears both. save() sets the
 * current playlist only around the SAVE request, so a later load can only see what came back from
 * the file. Status checks go through readStatus, which reads what the service left in shared
 * preferences.
 */
package com.dalnenia.duaribuelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action and broadcast prefixes include "Audio476406." while the extra prefix does not.
     */
    private static final String ACTION = "com.dalnenia.duaribuelas.Audio476406.PlaylistManager.action.";
    private static final String BROADCAST = "com.dalnenia.duaribuelas.Audio476406.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.dalnenia.duaribuelas.PlaylistManager.extra.";

    private Audio476406_PlaylistManager service;
    private Host.Recorder recorder;

    @Before
    public void setUp() {
        // Static state is reset so that one test's playlist cannot leak into the next.
        Audio476406_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        recorder = new Host.Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        service = Robolectric.buildService(Audio476406_PlaylistManager.class).create().get();
    }

    private static Playlist playlist() {
        // The playlist's id is "p1", and its track list starts empty.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", new ArrayList<Playlist.Track>());
        builder.urlBase = "http://host/";
        builder.defaultAlbumArtUrl = "art.png";
        builder.defaultIconUrl = "icon.png";
        builder.defaultTrackType = "mp3";
        return builder.addTracks(new String[] {"a.mp3", "b.ogg"}, new String[] {"A", "B"},
                new String[] {"first"}, new String[] {"x"}).build();
    }

    private void run(Intent intent) throws Exception {
        Host.start(service, intent);
    }

    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String status(String broadcast) {
        return recorder.last(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private void save(String filename) throws Exception {
        Audio476406_PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE", filename));
        Audio476406_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        save("list");
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "list"));

        assertEquals("p1", recorder.last(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio476406_PlaylistManager.getCurrentPlaylist();
        // Loading also publishes the same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("http://host/", loaded.urlBase);
        assertEquals("art.png", loaded.defaultAlbumArtUrl);
        assertEquals("icon.png", loaded.defaultIconUrl);
        assertEquals("mp3", loaded.defaultTrackType);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        assertEquals("http://host/b.ogg", second.url);
        assertEquals("B", second.title);
        assertNull(second.description);
        assertEquals("mp3", second.type);
        assertEquals(PlaylistStatus.FRESH, Audio476406_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "missing"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // An empty filename gives ERROR_LOADING rather than NOT_FOUND.
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), ""));
        assertEquals("ERROR_LOADING", status("ERROR"));

        // The load intent keeps the one-day default, and a caller may ask for another age. The
        // file starts with the time it was written: it is set back two days.
        save("old");
        // writeLong overwrites only the first eight bytes at offset 0 and leaves the playlist data
        // after them as written.
        try (RandomAccessFile file = new RandomAccessFile(Host.app().getFileStreamPath("old"), "rw")) {
            file.writeLong(System.currentTimeMillis() - Duration.ofDays(2).toMillis());
        }
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "old"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // The file is two days old, which is past the one-day default but within the requested
        // three days, so this load succeeds.
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", Duration.ofDays(3).toMillis()));
        assertEquals(PlaylistStatus.FRESH, Audio476406_PlaylistManager.readStatus(Host.app()));
        assertTrue(recorder.actions().contains(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        save("saved");
        assertEquals("saved", recorder.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio476406_PlaylistManager.readStatus(Host.app()));
        assertTrue(Host.app().getFileStreamPath("saved").length() > 0);
    }

    @Test
    public void saveFailuresAreReported() throws Exception {
        // With no current playlist, SAVE reports ERROR_SAVING and creates no file.
        run(intent("SAVE", "nothing"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(Host.app().getFileStreamPath("nothing").exists());

        Audio476406_PlaylistManager.setCurrentPlaylist(playlist());
        // Cleared so that status() reads the second failure, not the first.
        recorder.received.clear();
        // An empty filename fails even when there is a playlist to save.
        run(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    private Intent expandIntent() {
        // The four ids are built-in Android string arrays, so the test needs no resources of its
        // own. The file list comes from phoneTypes and the types from organizationTypes, which
        // have different lengths.
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes);
    }

    @Test
    public void expandAppendsTracksFromResources() throws Exception {
        Playlist before = playlist();
        Audio476406_PlaylistManager.setCurrentPlaylist(before);
        run(expandIntent());

        String[] files = Host.app().getResources().getStringArray(android.R.array.phoneTypes);
        String[] types = Host.app().getResources().getStringArray(android.R.array.organizationTypes);
        Playlist expanded = Audio476406_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", recorder.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(expanded, AudioService.playlist);
        // The old playlist still has two tracks, so expanding builds a new playlist instead of
        // appending to this list in place.
        assertEquals(2, before.tracks.size());
        assertEquals(2 + files.length, expanded.tracks.size());
        // New tracks follow the two old ones from index 2, with urlBase prefixed. They take their
        // type from the type array while it lasts; the track at 2 + types.length is past its end
        // and falls back to "mp3".
        assertEquals("http://host/" + files[0], expanded.tracks.get(2).url);
        assertEquals(types[0], expanded.tracks.get(2).type);
        assertEquals("mp3", expanded.tracks.get(2 + types.length).type);
        assertEquals(PlaylistStatus.EXPANDED, Audio476406_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void expandCanSaveTheExpandedPlaylist() throws Exception {
        Audio476406_PlaylistManager.setCurrentPlaylist(playlist());
        run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The save broadcast is the second one recorded, after the one for the expansion.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", recorder.actions().get(1));

        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "expanded"));
        assertEquals(Audio476406_PlaylistManager.getCurrentPlaylist().tracks.size(),
                AudioService.playlist.tracks.size());
        // Reloading the saved file gives more than the two original tracks, so the expanded
        // playlist is what was written.
        assertTrue(AudioService.playlist.tracks.size() > 2);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        run(expandIntent());
        assertEquals("ERROR_EXPANDING", status("ERROR"));
    }

    @Test
    public void cancelMakesTheNextLoadCancelled() throws Exception {
        save("list");
        // CANCEL is sent on its own and affects the next load, which reports CANCELLED_LOADING and
        // sets no playlist.
        run(new Intent(ACTION + "CANCEL"));
        run(Audio476406_PlaylistManager.createLoadIntent(Host.app(), "list"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(Audio476406_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        // Before any action, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio476406_PlaylistManager.readStatus(Host.app()));
        save("list");
        // The status survives onDestroy because it is kept in preferences that the application
        // context can read.
        service.onDestroy();
        assertEquals(PlaylistStatus.SAVED, Audio476406_PlaylistManager.readStatus(Host.app()));

        // Each row gives a stored status, then the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding; for example, SAVING gives false, false, true.
        String[][] cases = {{"LOADING", "false", "true", "false"}, {"SAVING", "false", "false", "true"},
                {"EXPANDING", "true", "true", "true"}};
        for (String[] c : cases) {
            // The status is written under the service's preference file and the key "STATUS";
            // commit stores it before the checks run.
            Host.app().getSharedPreferences("com.dalnenia.duaribuelas.Audio476406.PlaylistManager", 0)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(Boolean.parseBoolean(c[1]), Audio476406_PlaylistManager.isExpanding(Host.app()));
            assertEquals(Boolean.parseBoolean(c[2]), Audio476406_PlaylistManager.isLoadingOrExpanding(Host.app()));
            assertEquals(Boolean.parseBoolean(c[3]), Audio476406_PlaylistManager.isSavingOrExpanding(Host.app()));
        }
    }
}
