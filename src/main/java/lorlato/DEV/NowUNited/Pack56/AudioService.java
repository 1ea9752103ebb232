/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. It is driven by start intents carrying
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and by calls from bound clients. play releases
 * any old player, builds a new one and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances through the playlist, and onError reports a failure. Every state change
 * goes through setState, which copies the state into the playlist and broadcasts it. The newest
 * instance is kept in a static field, so a reloaded playlist can be swapped in on the main thread
 * without interrupting the current track.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of a playlist, started by its actions and bound by the audio screen.
 * It tells the screen what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate, and cleared in onDestroy only if it still points to this instance;
     * takeNewPlaylist reads it on the main thread.
     */
    private static AudioService runningService;

    // the track PLAY starts when its intent names none
    public int trackIndex;
    // the track the player holds
    private int playerIndex = -1;
    /**
     * Shared with the playlist object: setState writes playbackState into it, and setRepeatMode
     * changes it in place.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Consumed by setPlaylist: when set, playback starts as soon as a non-null playlist arrives,
     * and the flag is then cleared.
     */
    private boolean playOnReady;
    /**
     * Only passed through: it is taken from each start intent that carries it and attached to
     * every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // PLAY with no index uses trackIndex. A paused player holding that same track resumes
            // instead of starting over. For example, when paused on track 3, PLAY for 3 resumes,
            // while PLAY for 4 starts track 4 from the beginning.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index < 0) {
                index = trackIndex;
            }
            if (state == PlaybackState.Paused && index == playerIndex) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT play only when the playlist agrees to move. NEXT passes MANUAL, as
            // against TRACK_ENDED in onCompletion.
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void play(int index) {
        // With no playlist, or an index the playlist refuses, nothing changes, not even the state.
        if (playlist == null || !playlist.canPlay(index)) {
            return;
        }
        // The index is stored in both the playlist and playerIndex before the player is built, so
        // the resume check in onStartCommand and getCurrentItem see the new track.
        playlist.setCurrentIndex(index);
        playerIndex = index;
        AudioItem item = playlist.getCurrentItem();
        // The old player is released first, so only one MediaPlayer holds resources at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the data source is set, so a failure below still reports
        // Preparing and then Stopped.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist's folder when it has one; for example,
                // folder "music" and path "a.mp3" give "music/a.mp3".
                String assetPath = (playlist.folder != null && !playlist.folder.isEmpty()) ? playlist.folder + "/" + item.path : item.path;
                // The offset and length pick the track out of the asset file the descriptor opens.
                // The descriptor is closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(assetPath)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.path);
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Used both for the first start after preparing and to continue after a pause. Each time, it
     * goes to the foreground with a fresh notification.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // A pause in any other state is ignored, so a PAUSE while preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void fail() {
        // The message is built before stop, because once the state is Stopped getCurrentTitle
        // returns an empty string.
        String message = getString(R.string.unable_to_play_track, getCurrentTitle());
        stop();
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The only place the state field changes, so the playlist's copy and the broadcast always
     * match it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Whether to move on is left to the playlist via TRACK_ENDED; when it refuses, playback
        // stops.
        if (playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // While it plays, the service runs in the foreground with a notification that opens the playlist's screen
    private Notification buildNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating an existing channel again does not add a second one, so this can run on every
        // resume.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setOngoing(true);
        if (playlist.ownerClass != null) {
            // Opens the screen class named by the playlist, with an extra that tells it the launch
            // came from the notification.
            Intent intent = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return hasTrack() ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    // -1 without a track
    public int getPosition() {
        // Preparing also gives -1, because the player is asked only once it is prepared.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    // A track that is not bundled is streamed
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /**
     * Seeks only in Playing or Paused. The broadcast carries the requested position, not one read
     * back from the player.
     */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A pending play starts at the playlist's current index, or at 0 when that index is negative.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playOnReady && playlist != null) {
            playOnReady = false;
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public Playlist.PlaybackOrder getShuffleMode() {
        // Without a playlist, the getters report SEQUENTIAL and OFF, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.order : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // Plays once a playlist is handed over or loaded
    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takeNewPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeNewPlaylist(playlist);
    }

    // A running service that plays the same playlist takes the new one and keeps its current track
    private static void takeNewPlaylist(final Playlist newPlaylist) {
        // Posted to the main looper, so the swap happens on the thread that runs the service's
        // lifecycle callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Only a playlist that isSameAs the service's current one is taken; any other is
                // dropped.
                if (service == null || !newPlaylist.isSameAs(service.playlist)) {
                    return;
                }
                AudioItem current = service.playlist.getCurrentItem();
                if (current != null) {
                    // The current item is looked up in the new list by equals. For example, an
                    // item that was at index 2 and now sits at 5 gives 5 to both the playlist and
                    // playerIndex, so a later PLAY of 5 while paused still resumes. indexOf gives
                    // -1 when the item is missing.
                    newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(current));
                    service.playerIndex = newPlaylist.getCurrentIndex();
                }
                // The new playlist gets the running state before setPlaylist, which starts
                // playback if a play was pending.
                newPlaylist.playbackState = service.state;
                service.setPlaylist(newPlaylist);
            }
        });
    }
}
