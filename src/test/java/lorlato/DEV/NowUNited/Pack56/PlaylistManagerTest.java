/*
 * Robolectric tests call Audio569399_PlaylistManager.onHandleIntent directly with LOAD, EXPAND and
 * SAVE actions. They check the local broadcasts it sends, the status it stores, and its static
 * current playlist. The file tests depend on order within each test: EXPAND writes the JSON file
 * first, then LOAD reads it, reads it again after it is back-dated, and again after it is
 * overwritten. Because the current playlist is static, each test sets it up itself instead of
 * relying on earlier state.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry the Audio569399 owner segment, while extras use a shorter
     * prefix without it; mixing the two would leave extras unread.
     */
    private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.";
    private static final String EXTRA = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.";
    private static final String FILENAME = "Audio569399_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio569399_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // An intent that carries a category matches only a filter that lists that category, so
        // this keeps default-category broadcasts from being filtered out.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is built without an intent; each test hands intents straight to
        // onHandleIntent through handle().
        manager = Robolectric.buildIntentService(Audio569399_PlaylistManager.class).create().get();
    }

    /**
     * Clearing first makes the returned intent the last broadcast of this one call; if nothing was
     * sent, get(-1) throws.
     */
    private Intent handle(String action, Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent.setAction(PREFIX + "action." + action));
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Strips prefix plus "broadcast." so that, for example, the ERROR broadcast's action reduces
     * to ERROR.
     */
    private String kind(Intent broadcast) {
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    /**
     * Seeds the current playlist with id, folder and owner but no items, and returns an intent
     * that names the resource arrays to expand from and asks for a save to FILENAME.
     */
    private Intent expand() {
        Playlist.PlaylistExpandTask task = new Playlist.PlaylistExpandTask("Audio569399/playlist_1", "Audio569399");
        task.ownerClass = "lorlato.DEV.NowUNited.Pack56.Audio569399";
        Audio569399_PlaylistManager.setCurrentPlaylist(task.build());
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio569399_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio569399_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio569399_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio569399_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadWithoutAFileOrAFileName() {
        // Fresh app storage has no such file, so LOAD reports NOT_LOADED with NOT_FOUND; the bare
        // intent that follows has no file name and is expected to yield ERROR.
        Intent result = handle("LOAD", Audio569399_PlaylistManager.createLoadIntent(app, FILENAME));
        assertEquals("PLAYLIST_NOT_LOADED", kind(result));
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio569399_PlaylistManager.getStatus(app));

        result = handle("LOAD", new Intent());
        assertEquals("ERROR", kind(result));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio569399_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        handle("EXPAND", expand());
        // handle() returns only the last broadcast, so both positions are checked: EXPANDED comes
        // before SAVED.
        assertEquals("PLAYLIST_EXPANDED", kind(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", kind(broadcasts.get(1)));
        assertEquals(PlaylistStatus.SAVED, Audio569399_PlaylistManager.getStatus(app));

        Playlist playlist = Audio569399_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio569399/playlist_1", playlist.playlistId);
        assertEquals("Audio569399", playlist.folder);
        assertEquals(2, playlist.size());
        // These values come from the Audio569399 resource arrays, not from the seeded playlist,
        // which had no items.
        assertEquals("Track 1", playlist.getItem(0).title);
        assertEquals("track2.wav", playlist.getItem(1).path);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).trackType);
        assertTrue(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void loadOfASavedFreshStaleOrUnreadableFile() throws Exception {
        handle("EXPAND", expand());
        Playlist expanded = Audio569399_PlaylistManager.getCurrentPlaylist();
        // Clearing the static playlist ensures the one seen after LOAD was read from the file.
        Audio569399_PlaylistManager.setCurrentPlaylist(null);

        // A maximum age of 86400000 ms is 24 hours; a file written moments ago falls within it and
        // loads as FRESH.
        Intent load = Audio569399_PlaylistManager.createLoadIntent(app, FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Intent result = handle("LOAD", load);
        assertEquals("PLAYLIST_LOADED", kind(result));
        assertEquals("Audio569399/playlist_1", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio569399_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertEquals("Audio569399", loaded.folder);
        assertEquals(expanded.ownerClass, loaded.ownerClass);
        assertEquals(PlaylistStatus.FRESH, Audio569399_PlaylistManager.getStatus(app));

        File file = app.getFileStreamPath(FILENAME);
        // Back-dating by 2 × 86400000 ms makes the file 48 hours old, beyond the 24-hour limit, so
        // the same LOAD reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        result = handle("LOAD", load);
        assertEquals("PLAYLIST_NOT_LOADED", kind(result));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // Overwriting with text that is not a playlist makes the read fail, which is reported as
        // NOT_LOADED with ERROR_LOADING rather than as an ERROR broadcast.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes());
        }
        result = handle("LOAD", load);
        assertEquals("PLAYLIST_NOT_LOADED", kind(result));
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsTheTask() throws Exception {
        Playlist.PlaylistExpandTask task = new Playlist.PlaylistExpandTask("saved", "Audio569399");
        // One LIVE item is used so that reading the file back checks that both the playlist id and
        // the live track type survive a save and load.
        Audio569399_PlaylistManager.setCurrentPlaylist(task.populate(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"LIVE"}).build());
        Intent result = handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("PLAYLIST_SAVED", kind(result));
        Playlist.PlaylistFileTask fileTask = new Playlist.PlaylistFileTask();
        fileTask.load(app, "saved.json");
        Playlist saved = new Playlist(fileTask, app);
        assertEquals("saved", saved.playlistId);
        assertTrue(saved.getItem(0).trackType.isLive());

        // CANCEL arrives through onStartCommand, not onHandleIntent; the LOAD after it is expected
        // to report CANCELLED_LOADING even though the file exists.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        result = handle("LOAD", Audio569399_PlaylistManager.createLoadIntent(app, "saved.json"));
        assertEquals("ERROR", kind(result));
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }
}
