package lorlato.DEV.NowUNited.Pack56;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread. CANCEL is acted on in onStartCommand, on
 * the main thread, so it reaches work that is already running.
 */
@SuppressWarnings("deprecation")
public class Audio569399_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ constant begins with this prefix.
     */
    private static final String ACTION_PREFIX = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.";
    private static final String ACTION_LOAD = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager";
    /**
     * The status is stored by enum name and read back with valueOf, so renaming a PlaylistStatus
     * constant breaks reading an already stored value.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The status is also stored in the SharedPreferences, so it can be queried without the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read or changed by onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile Playlist.PlaylistExpandTask expandTask;
    private LocalBroadcastManager localBroadcaster;
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor
     */
    public Audio569399_PlaylistManager() {
        super(Audio569399_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds the {@link Intent} for a {@link Audio569399_PlaylistManager#ACTION_LOAD} operation.
     * @param context The {@link Context} in which the Intent will be used.
     * @param filename The name of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio569399_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check. An intent without this extra gets one day in
        // onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a Playlist file.
     * @param filename The name of the file to load.
     * @param maxAgeMillis The maximum allowed age, in milliseconds. With 0 or less the age isn't checked.
     * @return The parsed <code>Playlist</code> if the operation was a success, otherwise <code>null</code>.
     * <code>null</code> is also returned when the file is older than <code>maxAgeMillis</code>; the reason is stored in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Replaced on every load so that a cancel reaches the task now running.
        this.fileTask = new Playlist.PlaylistFileTask();
        Playlist playlist = null;
        if(fileTask != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                this.fileTask.load(Audio569399_PlaylistManager.this, filename);
                if(fileTask.isCancelled() || fileTask.state == Playlist.PlaylistFileTask.TaskState.ERROR) {
                    return playlist;
                }
                else {
                    long age = (now - fileTask.timestamp);
                    // A timestamp in the future also counts as stale. Example: a limit of one day
                    // and a file two days old give STALE.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        playlist = new Playlist(fileTask, Audio569399_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Gets the {@link PlaylistStatus} corresponding to the PlaylistManager associated with the <code>context</code>.
     * By default, it will return <code>PlaylistStatus.UNKNOWN</code> if a stored status isn't found.
     * @param context The Context.
     * @return The <code>PlaylistStatus</code>.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads only the preferences, so it works while the service isn't running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Gets the {@link Audio569399_PlaylistManager} action prefix. All ACTIONS will be this string followed by a suffix.
     * @return The {@link Audio569399_PlaylistManager} action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the memory contents of the current {@link Playlist}.
     * @param playlist The new current playlist for Audio569399.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio569399_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Saves the <code>playlist</code> to disk.
     * @param playlist The playlist to save.
     * @param filename The name of the file to save it as.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistFileTask(playlist);
            try {
                DataOutputStream out = null;
                try {
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.RUNNING;
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    fileTask.write(out);
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.DONE;
                }
                catch(IOException e) {
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.ERROR;
                    throw e;
                }
                finally {
                    if(out != null) {
                        try {
                            // Flush before close. The nested finally closes the stream even if the
                            // flush throws.
                            out.flush();
                        }
                        finally {
                            out.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeeded. An IOException goes to
                // the outer catch and to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                Intent i2 = new Intent();
                i2.setAction(BROADCAST_PLAYLIST_SAVED);
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                i2.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(i2);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the new status in memory and saves it in the shared preferences.
     * @param newStatus The new PlaylistStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so getStatus elsewhere sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error.
     * @param filename The name of the file being read/written to/from.
     * @param playlistId The ID of the playlist to which the file originally belonged.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the failure status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Getter for the local copy of the current Playlist.
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if a Playlist is being expanded. This is to be used by any receivers.
     * @param context The context. If the activity is being destroyed, use its ApplicationContext.
     * @return true, if the current playlist is being expanded. Otherwise, false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a Playlist is being loaded or expanded. This is to be used by any receivers.
     * @param context The context. If the activity is being destroyed, use its ApplicationContext.
     * @return true, if the current playlist is being loaded or expanded. Otherwise, false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a Playlist is being saved or expanded. This is to be used by any receivers.
     * @param context The context. If the activity is being destroyed, use its ApplicationContext.
     * @return true, if the current playlist is being saved or expanded. Otherwise, false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here; every broadcast in onHandleIntent uses it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if(status != PlaylistStatus.SAVING && fileTask != null && (fileTask.state == Playlist.PlaylistFileTask.TaskState.PENDING || fileTask.state == Playlist.PlaylistFileTask.TaskState.RUNNING)) {
            fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
        }
        // Unlike the file task, expansion is cancelled even while saving.
        if(expandTask != null && (expandTask.state == Playlist.PlaylistExpandTask.TaskState.PENDING || expandTask.state == Playlist.PlaylistExpandTask.TaskState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so other components see it at
            // once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, so a cancel arriving mid-load wins over any result.
            if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(newPlaylist != null) {
                Intent i2 = new Intent();
                i2.setAction(BROADCAST_PLAYLIST_LOADED);
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only after a successful, uncancelled load.
                currentPlaylist = newPlaylist;
                i2.putExtra(EXTRA_FILENAME, filename);
                i2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                localBroadcaster.sendBroadcast(i2);
            }
            else {
                Intent i2 = new Intent();
                i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason, for example STALE or NOT_FOUND.
                i2.putExtra(EXTRA_STATUS, status.name());
                i2.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(i2);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the expansion works on one playlist throughout.
            Playlist storedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if(storedPlaylist != null) {
                final String playlistId = storedPlaylist.playlistId;
                // All four ids are needed. 0 is not a valid resource id, and getStringArray throws
                // for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean savePlaylistAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.playlistId);
                }
                else {
                    Resources res = getResources();
                    if(res != null) {
                        expandTask = new Playlist.PlaylistExpandTask(storedPlaylist.playlistId, storedPlaylist.folder);
                        if(expandTask != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the stored playlist before populate and
                            // build.
                            Playlist.PlaylistExpandTask task = expandTask;
                            task.title = storedPlaylist.title;
                            task.description = storedPlaylist.description;
                            task.author = storedPlaylist.author;
                            task.category = storedPlaylist.category;
                            task.ownerClass = storedPlaylist.ownerClass;
                            expandedPlaylist = task.populate(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                // A cancel during populate or build is caught here and discards the result.
                if(expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent i2 = new Intent();
                    i2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i2.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    localBroadcaster.sendBroadcast(i2);
                    if(savePlaylistAfterExpanding) {
                        // Saving starts after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Cancelling already happened in onStartCommand; the queued CANCEL intent does nothing
            // here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Runs right away on the main thread, while onHandleIntent may still be busy with
                // earlier work.
                cancelled = true;
                if(fileTask != null) {
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if(expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }





}
