/*
 * Robolectric tests drive AudioService by calling onStartCommand with prefixed action intents,
 * record every local broadcast it sends, and check those broadcasts against the service's own
 * getters. setUp makes every media source report a 5000 ms duration. It registers the receiver
 * before the service is created, then gives the service a three-item asset playlist. The helpers
 * send one command and drain the main looper, pick broadcasts out by action, and advance the clock
 * by a whole track so that end-of-track handling runs. Assertions hold only after the looper is
 * idled, because player callbacks and broadcasts are delivered then.
 */
package lorlato.DEV.NowUNited.Pack56;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * One package prefix builds the action, extra and broadcast names, so each of them must match
     * the service's constants exactly.
     */
    private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";

    /**
     * Keeps broadcasts in delivery order for the whole test; only an explicit clear() empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // each track lasts 5 seconds and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; anything else the service sends is not
        // seen.
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Registering before the service is built means broadcasts sent from onCreate onward also
        // land in the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs only onCreate; every command after that goes through send() calling
        // onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Entries 0 and 2 share track1.wav but have the titles One and Three, so the tests can
        // tell tracks apart only by index, never by path.
        playlist = new Playlist.PlaylistExpandTask("list", "Audio569399").populate(
                new String[]{"track1.wav", "track2.wav", "track1.wav"},
                new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""},
                new String[]{"ASSET", "ASSET", "ASSET"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, which is how PAUSE, STOP, NEXT and
     * PREVIOUS are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work the service posted, such as the zero-delay prepare callback, so its
        // broadcasts arrive before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the STATE extras in arrival order; for example, play, pause and play again give
     * Preparing, Playing, Paused, Playing.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest matching broadcast, or null when there is none, so a missing broadcast
     * fails as a NullPointerException at the caller.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * 5000 ms equals the duration set in setUp, so a track started at position 0 reaches its end
     * and the completion handling runs.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    @Test
    public void playsPausesResumesSeeksAndStopsABundledTrack() {
        send("PLAY", 1);
        // Index 1 is the second entry, whose title Two becomes the now-playing text.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The shadow player's position advances with the looper clock, so 1000 ms of idling reads
        // back as position 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getPosition());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY on the paused track's own index resumes it: the states gain only Paused and
        // Playing, with no second Preparing.
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        // seekTo is called directly rather than by intent, so the looper has to be idled by hand
        // before POSITION_CHANGED can be read.
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        assertEquals(2000, service.getPosition());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After STOP, the expected position is -1 and no track is held.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Index 2 is the last entry; with the default repeat mode its end is expected to stop
        // playback rather than wrap.
        send("PLAY", 2);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of index 2 wraps to 0, and PREVIOUS from 0 wraps back to 2.
        send("PLAY", 2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing first means states() shows only what the ONE_TRACK replay sends: Preparing then
        // Playing, with the index still 2.
        broadcasts.clear();
        endTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Under ONE_TRACK, NEXT is expected to keep index 2 and leave playback running.
        send("NEXT", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat OFF, PREVIOUS at index 0 stays at 0, while NEXT still moves forward to 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        // The fields are set directly to pin the order at items 2, 0, 1: NEXT from 2 goes to 0, a
        // track end goes to 1, and the end of 1, last in that order, stops.
        playlist.order = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(playlist.getItem(2), playlist.getItem(0), playlist.getItem(1)));
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStops() {
        // The double-brace Builder points entry 0 at a file absent from the assets; its title is
        // the one the error text names.
        playlist.items.set(0, new AudioItem.Builder() {{
            path = "missing.wav";
            title = "Missing";
        }}.build());
        send("PLAY", 0);
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aLoadedPlaylistReplacesTheSameOneAndKeepsItsTrack() {
        send("PLAY", 1);
        // Same id and folder as the playing list but only two tracks, with different titles.
        Playlist loaded = new Playlist.PlaylistExpandTask("list", "Audio569399").populate(
                new String[]{"track1.wav", "track2.wav"}, new String[]{"Zero", "Two"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
        // Moving track2.wav to the front puts the playing track at index 0, so keeping the track
        // means the current index has to follow it from 1 to 0.
        loaded.items.add(0, loaded.items.remove(1));
        // The static hook is called without a service reference; idling lets the live service swap
        // in the loaded list and continue playing.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(0, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
