/*
 * Drives the Audio569399 screen under Robolectric. The tests cover playlist loading, the play
 * buttons and seek bar, shuffle and repeat, sharing, the track info dialog, setting a ringtone,
 * and refresh. setUp makes ShadowMediaPlayer report every track as 5000 ms long and ready at once,
 * so times such as 0:05 can be checked. After each action the tests call host.run() before
 * checking. host.started holds the started intents that managerRan searches, and host.audio gives
 * the playback service. Context menu entries are reached by group id through select, which builds
 * a row's context menu the way a long press does.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The prefix of the playlist manager's actions. managerRan appends LOAD or EXPAND to it.
     */
    private static final String MANAGER = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.";
    /**
     * The prefix of the extras read from the ringtone service intent.
     */
    private static final String RINGTONE = "lorlato.DEV.NowUNited.Pack56.SetRingtoneService.";

    private Host host;
    private ActivityController<Audio569399> controller;
    private Audio569399 activity;

    @Before
    public void setUp() {
        // each track lasts 5 seconds and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new Host();
        open();
    }

    /**
     * Also called after destroy to build a fresh activity with the same Host, whose started list
     * the test clears first.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio569399.class).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private boolean managerRan(String action) {
        for (Intent intent : host.started) {
            if ((MANAGER + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    // the context menu of a row, as a long press opens it
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Selects the first menu entry whose group id matches and runs the host. The test fails when
     * the row's menu has no such entry.
     */
    private void select(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        fail("no item of group " + group);
    }

    // puts a track in the playlist at index
    private void setTrack(int index, String path, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = path;
        builder.title = title;
        builder.description = "";
        builder.trackType = type;
        // Writes straight into the current playlist's list. It replaces the item at index, or
        // appends when index is the size or beyond. For example, with two tracks, setTrack(2, ...)
        // adds a third row. The adapter is then notified and the looper idled so the row gets
        // bound.
        List<AudioItem> items = Audio569399_PlaylistManager.getCurrentPlaylist().items;
        if (index < items.size()) {
            items.set(index, builder.build());
        } else {
            items.add(builder.build());
        }
        list().getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the track info dialog, once it shows the track with this title
    private View waitForTrackInfo(String title) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, because the info shows only after the dialog opens.
        // A ProgressDialog is also an AlertDialog, so it is skipped. The title is matched by
        // prefix because a live track's title has the song appended.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title)) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info for " + title);
    }

    @Test
    public void opensWithThePlaylistExpandedFirstAndLoadedNext() {
        // On the first open the screen runs both LOAD and EXPAND and writes the playlist file.
        // With no track chosen, the title shows no_track and both times show 0:00.
        assertTrue(managerRan("LOAD"));
        assertTrue(managerRan("EXPAND"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Track 1", ((TextView) list().getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertTrue(activity.getFileStreamPath("Audio569399_playlist.json").exists());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));

        controller.pause().stop().destroy();
        host.started.clear();
        // The reopened screen runs LOAD only, now that the playlist file exists, and shows the
        // same two rows.
        open();
        assertTrue(managerRan("LOAD"));
        assertFalse(managerRan("EXPAND"));
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void playsPausesResumesMovesStopsAndSeeks() {
        // Play with no track chosen plays the first
        click(R.id.play);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        // idleFor moves the main looper's clock ahead 2.5 s. The time shown is therefore 0:02 and
        // the seek bar is at 2000 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, time_current's visibility is expected to change over time. Comparing it
        // before and after 500 ms checks that it changed.
        int visibility = activity.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(visibility != activity.findViewById(R.id.time_current).getVisibility());

        // another track tapped while one is paused plays from its beginning
        list().getChildAt(1).performClick();
        host.run();
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // A position under 1000 ms shows playback started from the beginning, not from where the
        // other track was paused.
        assertTrue(host.audio.get().getPosition() < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        int position = host.audio.get().getPosition();
        click(R.id.play);
        // Resuming is expected to keep the position, and the playlist index stays at 1, the second
        // row.
        assertTrue(host.audio.get().getPosition() >= position);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals(1, host.audio.get().getPlaylist().getCurrentIndex());

        // With two tracks, prev from Track 2 goes to Track 1 and next comes back.
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it. 3000 ms shows as
        // 0:03 and is expected to reach the service as the playback position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, host.audio.get().getPosition());

        // Stop from the menu leaves the service Stopped and shows the play button again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        // The preferences file where the screen stores its modes. The tests check the stored
        // strings.
        SharedPreferences prefs = activity.getSharedPreferences("lorlato.DEV.NowUNited.Pack56.AudioActivity", 0);
        // The first shuffle tap turns SHUFFLE on and stores it. The first repeat tap gives
        // ONE_TRACK with the repeat-one icon.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.get().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu entry sets ALL_TRACKS, stores it and switches back to the plain repeat icon.
        // shuffle_mode_off returns to SEQUENTIAL.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audio.get().getShuffleMode());

        // onPrepareOptionsMenu is called by hand so that the menu's checked states reflect the
        // current modes.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingOrTheAppName() {
        // With nothing playing, the share text names the app. After a row is tapped it names that
        // track, and group 4 of a row's context menu shares that row's track.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Now United", share.getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(1).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(0, 4);
        assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Android prepares a managed dialog at each show, Robolectric only when it creates it: so it is removed
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    @Test
    public void showsTrackInfo() throws Exception {
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio569399/track1.wav");
        // The transform turns a descriptor into a key made from its offset. Metadata added under
        // this asset's key then matches any later data source set from the same asset offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Now United");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        fd.close();

        // For an asset track, the expected dialog shows the title and the metadata fields and
        // hides the shoutcast line.
        select(0, 6);
        assertNotNull(ShadowDialog.getLatestDialog());
        View info = waitForTrackInfo("Track 1");
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Now United", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The live track's path is /live, but the server answers only /7.html on the same host and
        // port, and the test expects the status to come from that page. It checks only the
        // listener counts and the song that ends up in the title.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,30,128,Live song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Index 2 appends a third row that holds the live track.
            setTrack(2, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", AudioItem.TrackType.LIVE);
            select(2, 6);
            info = waitForTrackInfo("Radio");
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains("Listeners: 12 (30 unique)"));
            assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Live song"));
            // For a live track the artist line is expected to be hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            closeTrackInfo();
        } finally {
            server.stop(0);
        }

        // When the asset file is missing, only the title is expected to show, and every other
        // field is hidden.
        setTrack(1, "missing.wav", "Missing", AudioItem.TrackType.ASSET);
        select(1, 6);
        info = waitForTrackInfo("Missing");
        assertEquals("Missing", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    /**
     * Sets the app-op mode for writing system settings for this app's uid and package.
     */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS),
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneAfterThePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With that op denied, group 1 first shows a request dialog. Its positive button opens the
        // system write-settings screen for this package, for a result.
        writeSettings(AppOpsManager.MODE_IGNORED);
        select(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:lorlato.DEV.NowUNited.Pack56", settings.getDataString());

        // The op is allowed before the result returns. The screen then asks for storage access,
        // and a result of 0, PERMISSION_GRANTED, is expected to start SetRingtoneService.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();
        // The service intent is the last one started, and it carries the track, the Audio569399
        // folder and the ringtone type.
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio569399", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        // Port 1 on this host is only a path for the live row. For a live track the expected toast
        // is unable_to_set_live_stream naming alarm_sound.
        setTrack(2, "http://127.0.0.1:1/live", "Radio", AudioItem.TrackType.LIVE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With storage removed, group 2 on an asset track is expected to toast no_external_storage
        // naming notification_sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        host.started.clear();
        // Refresh disables its menu item until the new EXPAND has run. After host.run() the item
        // is enabled again and the list still has two rows.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isEnabled());
        host.run();
        assertTrue(managerRan("EXPAND"));
        assertTrue(refresh.isEnabled());
        assertEquals(2, list().getAdapter().getCount());
    }
}
