/*
 * Shows one audio playlist as a list with a player bar (play, pause, previous, next, seek bar,
 * times, shuffle and repeat indicators), and drives playback by sending intents to AudioService
 * while binding to it for direct state queries. The playlist is either built on the spot from four
 * string-array resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio569399_PlaylistManager, whose local broadcasts land in PlaylistManagerReceiver, which
 * adopts the manager's shared playlist and reconciles it with the service's. Binding and the three
 * broadcast receivers are set up in onStart and torn down in onStop, and the receivers act only
 * while the service holds this playlist. Shuffle and repeat modes live in shared preferences and
 * are pushed to both playlist copies on every change. Row context menus open a two-step track-info
 * dialog, share text, or set a ringtone, notification or alarm sound after a write-settings then
 * storage permission chain.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as the click listener for every player-bar button and as the adapter's item-click and
 * context-menu callback. Its state comes from three places: fields restored from the saved Bundle
 * in onCreate, service references set by the two ServiceConnections, and two preference files (the
 * activity-private one for list position and playback state, the named one for shuffle and
 * repeat).
 */
public class Audio569399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Static, so every instance shares one helper; it is used here only for isParentReachable with
    * the "material" key.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   private static boolean enabled = true;

   /**
    * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
    * share paths pass it to AppInfo.getAppName for the fallback text.
    */
   int appNameResId = -1;

   /**
    * Hold the context-menu action (1 ringtone, 2 notification sound, 3 alarm) and the playlist
    * index across the asynchronous permission steps; the action also serves as the
    * requestPermissions code. Both return to -1 on every grant, denial, cancel or completion, and
    * onActivityResult resumes only when both differ from -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Track index taken from the "AutoPlayTrack" intent extra, -1 when absent. setupPlaylistView or
    * onServiceConnected plays it once and then sets it back to -1 so a later playlist reload or
    * rebind does not restart it.
    */
   private int autoPlayTrack = -1;

   /**
    * Playlist shown by the adapter; it starts as the inline-built one or is replaced by the
    * manager's shared playlist or by the service's own object when they match, and it stays null
    * until one of those arrives.
    */
   private Playlist playlist;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
    */
   boolean retainingInstance;

   private PlayerType playerType = PlayerType.STREAM;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * One Toast reused by showToast, so quickly toggling shuffle or repeat replaces the visible
    * message instead of queuing several.
    */
   private Toast toast = null;

   private SeekBar seekBar;
   private int toolbarColor;
   /**
    * 0xdfffffff is white with a partly transparent alpha; applyToolbarTheme replaces both tints
    * once the theme or toolbar swatch is known. tintColor paints the transport buttons and texts,
    * activeTintColor paints the shuffle and repeat indicators.
    */
   private int tintColor = 0xdfffffff;
   private int activeTintColor = 0xdfffffff;

   private ImageButton playButton;
   private ImageButton pauseButton;

   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * serviceBinding is true from bindService until onStop; serviceBound turns true in
    * onServiceConnected. onStart checks both so a started but not yet connected binding is not
    * requested twice, and onStop unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Set only in onServiceConnected; onServiceDisconnected leaves it in place, and onDestroy
    * clears it.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private AudioCacheApi cacheBinder;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and dropped in onStop so the background scan does not outlive the visible activity.
    */
   private RefreshCacheTask cacheRefreshTask;

   /**
    * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position from it.
    */
   private View trackInfoView;

   /**
    * Together these let the track-info dialog come back after recreation at the same scroll
    * offset; the OK button and cancel both clear showingTrackInfo.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   /**
    * Last text passed to setTrackTitle, even when the title view was missing; several paths
    * compare it with the no_track string to decide whether a real title is showing.
    */
   private String statusText;
   /**
    * Texts shown by dialog 2; a null or empty value hides that section's heading, divider and
    * text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   String trackGenre;
   long trackDuration;
   /**
    * Track whose info is being fetched behind progress dialog 3; non-null after recreation makes
    * onCreate treat the info dialog as requested.
    */
   AudioItem pendingItem;
   /**
    * Background task fetching track info, kept so the progress dialog's cancel and onDestroy can
    * cancel it.
    */
   PlaybackTask pendingTask;
   /**
    * volatile so a write from another thread is seen at once by the main thread. isNewHtml answers
    * false for this exact URL, which makes dialog 3 skip the fetch for a live item with that path.
    */
   volatile String lastBad7HtmlUrl;

   /**
    * True when the playlist goes through Audio569399_PlaylistManager (load, expand, save) instead
    * of being built inline; onRestart, onStop and the refresh action depend on it.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first playlist setup or service connection plays track 0; onCreate sets it to
    * false.
    */
   private boolean autoPlayPending;

   /**
    * Gate which context-menu entries are added and whether their selections are acted on;
    * shareActionEnabled controls the toolbar share action.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Created with the main looper, since the activity is constructed on the main thread;
    * track-info results are posted through it so dialog changes run there.
    */
   private final Handler uiHandler = new Handler();

   private int lastRotation = -1;

   /**
    * Null until onCreateOptionsMenu keeps the refresh item, and null again if that item is
    * removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner start requested while refreshMenuItem was null, so onCreateOptionsMenu
    * can apply it; it is also saved across recreation.
    */
   private boolean progressActive;
   private boolean needRefreshAction;

   /**
    * Flips on every blink tick; the tick shows the time when it is true and hides it when false.
    */
   private boolean blinkVisible = false;

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Builds the views and the playlist in a fixed order: the music-controls stub and button
    * listeners first, then the list and its layout manager, then saved state, then the playlist,
    * so that setTrackTitle and setupPlaylistView find the views they need.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio569399_activity_title);

      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);

         // set the inflated view ID to NO_ID
         // so the stub can be inflated more than once
         viewStub.setInflatedId(ViewStub.NO_ID);

         View view = viewStub.inflate();
         if (view == null)
            viewStub.setVisibility(View.GONE);
      }

      // Looked up lazily here and again in updatePlayPauseButtons, so either one can run first.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton ib;

      ib = (ImageButton)findViewById(R.id.prev);
      if (ib != null)
         ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.next);
      if (ib != null)
         ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (ib != null)
         ib.setOnClickListener(this);
      ib = (ImageButton)findViewById(R.id.indicator_repeat);
      if (ib != null)
         ib.setOnClickListener(this);

      // The list is expected in the layout: recyclerView is used without a null check here and in
      // several later handlers.
      this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Adapter changes never resize the RecyclerView itself, so item updates skip a full
      // relayout.
      this.recyclerView.setHasFixedSize(true);

      // Use a linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      if (this.appNameResId == -1)
         this.appNameResId = AppInfo.getAppNameResId(this);

      boolean trackInfoRequested;

      // Keys mirror those written in onSaveInstanceState; without saved state all these fields
      // keep their defaults.
      if (savedInstanceState != null)
      {
         trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoRequested;
         this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");

         // A pending info request counts as requested even when the dialog itself was not showing,
         // which makes the load below use a max age of 0.
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null)
            trackInfoRequested = true;

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText = savedInstanceState.getString("StatusText");
         // Puts the last title back into the freshly inflated controls.
         if (this.statusText != null)
            setTrackTitle(this.statusText);

         this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         trackInfoRequested = false;

      Intent i = getIntent();
      if (i != null)
      {
         // -1 when the extra is missing, so nothing auto-plays.
         this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;

      // When the manager is already loading or expanding, its broadcast will deliver the playlist,
      // so no second request is started.
      if (! Audio569399_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The flag decides between the manager path and the inline build below.
         this.playlistExpandable = Playlist.isExpandable(this);

         if (this.playlistExpandable)
         {
            this.needRefreshAction = true;

            // The PlaylistManager Service will send Broadcasts when the Playlist has been loaded or expanded.
            long maxAge = (! this.showingTrackInfo && ! trackInfoRequested ? 24 * 60 * 60 * 1000L : 0);   // milliseconds

            // Tell Service to load Playlist from disk...
            loadPlaylist(maxAge);
         }
         else
         {
            // this playlist is not expandable, build it from arrays of resources
            Playlist.PlaylistExpandTask taskBuilder = new Playlist.PlaylistExpandTask(this);
            taskBuilder.id = "Audio569399/playlist_1009524_806347_569399";
            taskBuilder.state = Playlist.PlaylistExpandTask.TaskState.RUNNING;

            Resources resources = getResources();
            String[] files = resources.getStringArray(R.array.Audio569399_track_files);
            String[] titles = resources.getStringArray(R.array.Audio569399_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio569399_track_descriptions);
            String[] trackTypes = resources.getStringArray(R.array.Audio569399_track_types);

            taskBuilder.items = null;
            taskBuilder.state = Playlist.PlaylistExpandTask.TaskState.RUNNING;

            buildItems:
            {
               // All four arrays must exist and have the same length; otherwise items stays null
               // while modified and state are still stamped. For example three files with two
               // titles yield a playlist built with null items.
               if (files != null && titles != null && descriptions != null && trackTypes != null
                       && files.length == titles.length && files.length == descriptions.length
                       && files.length == trackTypes.length)
               {
                  taskBuilder.items = new ArrayList<>(files.length);
                  for (int index = 0; index < files.length; index++)
                  {
                     // Leaving the labeled block on cancel skips stamping modified and DONE, so
                     // the builder keeps a partial item list.
                     if (taskBuilder.state == Playlist.PlaylistExpandTask.TaskState.CANCELLED)
                        break buildItems;

                     // valueOf throws IllegalArgumentException if the types array holds a name
                     // that is not a TrackType constant, and NullPointerException for a null
                     // entry.
                     AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[index]);
                     AudioItem.Builder itemBuilder = new AudioItem.Builder();
                     itemBuilder.path = files[index];
                     itemBuilder.title = titles[index];
                     itemBuilder.description = descriptions[index];
                     itemBuilder.trackType = trackType;
                     AudioItem item = itemBuilder.build();
                     taskBuilder.items.add(item);
                  }
               }
               taskBuilder.modified = System.currentTimeMillis();
               taskBuilder.state = Playlist.PlaylistExpandTask.TaskState.DONE;
            }

            // The saved shuffle and repeat preferences are applied so the inline playlist starts
            // in the user's last modes.
            taskBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            taskBuilder.playbackOrder = getShuffleMode();
            taskBuilder.repeatMode = getRepeatMode();
            taskBuilder.ownerClass = getClass().getName();

            this.playlist = taskBuilder.build();

            // In a new instance audioService is still null here, since binding starts in onStart,
            // so the auto-play part of setupPlaylistView waits for onServiceConnected.
            setupPlaylistView();
         }
      }
      else
      {
         // loading or expanding is already in progress

         if (savedInstanceState == null)
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);

         // Only an expand shows the refresh spinner; a plain load does not.
         if (Audio569399_PlaylistManager.isExpanding(this))
            startRefreshSpinner();   // expanding is in progress, re-start spinner
      }

      // make sure that hardware volume keys control the volume of the streaming music
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ad loading targets the same content layout that onDelayedAdLoad reloads later.
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
         this.lastRotation = display.getRotation();

      // -1 means no swatch color yet, so the tint is derived from the toolbar theme.
      applyToolbarTheme(-1);   // get color1 from theme
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Writes the list's scroll position and the playback state to the activity-private
      // preferences before the activity may be killed.
      savePlaybackState();

      this.retainingInstance = false;
   }

   @Override
   protected void onRestart()
   {
      // Loading or expanding can take place while Activity is paused,
      // so we do this in onRestart() to avoid complications of onResume()

      super.onRestart();

      // Only manager-backed playlists are refreshed here; an inline playlist keeps what onCreate
      // built.
      if (this.playlistExpandable)
      {
         AdHelper.resume();

         PlaylistStatus status = Audio569399_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            // EXPANDED sends a fresh expand request and starts the spinner; SAVED reloads from
            // disk with a one-day max age; any other status leaves things as they are.
            expandPlaylist();
         }
         else
         {
            if (status == PlaylistStatus.SAVED)
            {
               // Tell Service to re-load Playlist from disk with max age = 1 day
               loadPlaylist(24 * 60 * 60 * 1000L);   // milliseconds
            }
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause clears it again.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Written only when present, because onCreate treats the key's presence as an info request.
      if (this.pendingItem != null)
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      outState.putString("LastBad7Html", this.lastBad7HtmlUrl);

      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read live from the dialog's ScrollView only while the dialog is
      // showing; otherwise the key is left out and onCreate reads 0.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
         View view = this.trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            this.trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Read on every start, so a preference change made elsewhere is picked up when the activity
      // returns.
      this.playerType = PodcastPreferences.getPlayerType(this);

      // Binding starts only once per start/stop cycle; onStop clears both flags after unbinding.
      if (! this.serviceBound && ! this.serviceBinding)
      {
         this.serviceBinding = true;

         // Intent built from an action, no data URI, and an explicit service class.
         Intent serviceIntent = new Intent("lorlato.DEV.NowUNited.Pack56.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when null; onStop unregisters and nulls it,
      // so every onStart registers exactly one of each again.
      if (this.audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("lorlato.DEV.NowUNited.Pack56.broadcast.STATE_CHANGED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.broadcast.POSITION_CHANGED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.broadcast.TRACK_CHANGED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.broadcast.ERROR");
         // CATEGORY_DEFAULT in the filter lets broadcasts that carry that category match.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null)
            this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }

      if (this.setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.RINGTONE_SET");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }

      if (this.playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter();
         filter.addAction("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }

      // Until the service connects this shows the disabled, no_track state.
      updatePlayerUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Skips saving while the manager is already saving or expanding, since an expand request
      // here asks the manager to save afterwards.
      if (this.playlistExpandable && ! Audio569399_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (this.cacheRefreshTask != null)
      {
         this.cacheRefreshTask.cancel(true);
         this.cacheRefreshTask = null;
      }

      if (this.serviceBound || this.serviceBinding)
      {
         // Unbinds even when only binding is in progress, because bindService already registered
         // the connection.
         unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.audioReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.setRingtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Dropped so later updates look them up again in whatever view hierarchy exists then.
      this.trackTitleView = null;
      this.seekBar = null;

      // Leaves the refresh item enabled and clears any deferred spinner start.
      stopRefreshSpinner();
   }

   @Override
   protected void onDestroy()
   {
      // Stops a track-info fetch whose result would otherwise arrive for a destroyed activity.
      if (this.pendingTask != null)
      {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }
      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int color1, int color2)
   {
      // -1 means the swatch has no first color, so the music-controls background keeps its theme
      // color.
      if (color1 != -1)
      {
         this.toolbarColor = color1;
         LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControlsLayout != null)
            musicControlsLayout.setBackgroundColor(this.toolbarColor);
      }

      // color2 is either a real color or -1, which makes applyToolbarTheme fall back to the theme
      // contrast color.
      applyToolbarTheme(color2);
   }

   // Constant flags evaluated at points where the player or cache state changes
   private static boolean shouldRefreshPlayerUi()
   {
      return true;
   }

   private static boolean isSeekBarTracking()
   {
      return false;
   }

   private static boolean isNowPlayingTextEnabled()
   {
      return true;
   }

   private static boolean isCacheRefreshNeeded()
   {
      return false;
   }

   // the rest of the dialog's values for the pending track: a file has no stream status
   void takePendingItemInfo()
   {
      // A file item has no stream status, so the shoutcast section stays hidden; clearing
      // pendingItem ends the request, and a second call would give an empty description.
      this.trackInfoShoutcast = "";
      this.trackInfoDescription = (this.pendingItem != null ? this.pendingItem.description : "");
      this.pendingItem = null;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isCacheRefreshNeeded();
      }
   }

   /**
    * Reacts to the service's local broadcasts. Everything is ignored while the service holds a
    * different playlist, so playback started from another screen does not change this player bar.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (! isPlaylistActive())
            return;

         if ("lorlato.DEV.NowUNited.Pack56.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.STATE");
            intent.getIntExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYER_TYPE", 0);
            // valueOf throws NullPointerException when the state extra is missing and
            // IllegalArgumentException for an unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state)
            {
            // Preparing shows the pause button, a steady time of 0:00 and the service's current
            // title.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getCurrentTitle());
               updatePlayPauseButtons(true);   // isPlaying = true
               stopBlink();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);   // isPlaying = false
               stopBlink();
               // The no_track text stays on screen; any other title is blanked once playback
               // stops.
               if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
               break;
            case Playing:
               shouldRefreshPlayerUi();
               // Refreshes seek bar, times and title and schedules the one-second progress
               // updates.
               updatePlayerUi();
               updatePlayPauseButtons(true);   // isPlaying = true
               stopBlink();
               break;
            case Paused:
               // show "Play" button
               updatePlayPauseButtons(false);   // isPlaying = false
               // A paused player blinks the current time until another state calls stopBlink.
               startBlink();
               break;
            default:
               break;
            }

            // Rows are rebound after every state change so each row reflects the new playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("lorlato.DEV.NowUNited.Pack56.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // Position uses the same units as getDuration, which updatePlayerUi set as the seek
               // bar's max.
               int position = intent.getIntExtra("lorlato.DEV.NowUNited.Pack56.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);

               // set current playback time
               String currentTimeText = TimeFormatter.format(position);
               setCurrentTimeText(currentTimeText);
            }
            else
               isSeekBarTracking();
         }
         else if ("lorlato.DEV.NowUNited.Pack56.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            isNowPlayingTextEnabled();

            String nowPlayingText = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While the service is stopped and a real title is
            // displayed, the incoming text is blanked; for example stopped with "Song A" showing
            // turns the bar blank, while stopped with no_track showing accepts the new text.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else
            {
               // If Stopped, don't show "now playing" text
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                     nowPlayingText = "";
               }
            }

            // set track title
            setTrackTitle(nowPlayingText);
         }
         else if ("lorlato.DEV.NowUNited.Pack56.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("lorlato.DEV.NowUNited.Pack56.broadcast.ERROR".equals(action))
         {
            // Errors take the title slot and replace any now-playing text; a missing message
            // changes nothing.
            String errorMessage = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               // error message
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Managed dialogs: id 2 is the track-info AlertDialog around a freshly inflated view kept in
    * trackInfoView, id 3 is an indeterminate progress dialog shown while pendingTask runs, and
    * other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
                 .setTitle(R.string.track_info_dialog_title)
                 .setView(this.trackInfoView)
                 .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                       @Override
                       public void onClick(DialogInterface arg0, int arg1)
                       {
                          // Clearing the flag keeps a later recreation from reopening a dialog the
                          // user dismissed.
                          showingTrackInfo = false;
                       }
                    }
                 )
                 .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                          showingTrackInfo = false;
                       }
                    }
                 )
                 .create();
         break;
      case 3:
         // Returned directly rather than through the shared return below.
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(
                 new DialogInterface.OnCancelListener()
                 {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                       // Only an actual pending fetch is cancelled; removeDialog discards the
                       // managed instance so the next showDialog(3) creates a fresh one.
                       if (pendingTask != null)
                       {
                          pendingTask.cancel(true);
                          pendingTask = null;
                          pendingItem = null;
                          removeDialog(3);
                       }
                    }
                 }
         );
         return progressDialog;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs on every showDialog, so dialog 2 is refilled with the current fields and dialog 3
      // starts a new fetch each time it is shown.
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case 2:
         // When the flag is false the dialog keeps whatever it last displayed.
         if (this.showingTrackInfo)
         {
            if (this.trackInfoView != null)
            {
               TextView titleTextView;

               titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null)
                  titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

               View headingView;
               View lineView;
               TextView textView;

               // Each section's heading, divider line and text are shown or hidden together,
               // depending only on whether its string is non-empty.
               headingView = this.trackInfoView.findViewById(R.id.artist_heading);
               lineView = this.trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.album_heading);
               lineView = this.trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.year_heading);
               lineView = this.trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }

               headingView = this.trackInfoView.findViewById(R.id.description_heading);
               lineView = this.trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
               {
                  if (headingView != null) headingView.setVisibility(View.VISIBLE);
                  if (lineView != null) lineView.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(this.trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after layout, when the content height is
                     // known; showTrackInfo sets the offset to 0 for a new dialog, while a
                     // recreated dialog uses the saved one.
                     final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        scrollView.post(
                                new Runnable()
                                {
                                   @Override
                                   public void run()
                                   {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                   }
                                }
                        );
                     }
                  }
               }
               else
               {
                  if (headingView != null) headingView.setVisibility(View.GONE);
                  if (lineView != null) lineView.setVisibility(View.GONE);
                  if (textView != null) textView.setVisibility(View.GONE);
               }
            }
         }
         break;
      case 3:
         // The item was stored by the context-menu handler before showDialog(3); a null item means
         // nothing is fetched.
         AudioItem item = this.pendingItem;
         if (item != null)
         {
            if (item.trackType.isLive())
            {
               // A live item with a new URL starts a PlaybackListener task; its URL matching
               // lastBad7HtmlUrl shows the dialog at once with an empty result.
               if (isNewHtml(item.path))
               {
                  this.pendingItem = item;

                  Audio569399Closure16 listener = new Audio569399Closure16(this, item);
                  PlaybackListener task = new PlaybackListener(listener);
                  this.pendingTask = task;
                  // The task is kept in pendingTask so the progress dialog's cancel can stop it.
                  task.execute(new String[]{item.path});
               }
               else
                  showTrackInfo(item, PlaybackResult.empty());
            }
            else
            {
               this.pendingItem = item;

               Audio569399Closure17 listener = new Audio569399Closure17(this, item);
               // Assets are read through an AssetFileDescriptor; any other path goes to
               // ArtworkTask as a string.
               if (item.isAsset())
               {
                  // Use AssetFileDescriptor for assets
                  TrackInfoTask metadataTask = new TrackInfoTask(listener);
                  this.pendingTask = metadataTask;

                  try
                  {
                     String assetPath = item.path;
                     // Example: folder "music" and path "a.mp3" give "music/a.mp3"; a null or
                     // empty folder leaves the path as it is. this.playlist must be non-null here.
                     String assetFolder = this.playlist.folder;
                     if (assetFolder != null && ! "".equals(assetFolder))
                        assetPath = assetFolder + "/" + assetPath;
                     // openFd throws an IOException when the asset cannot be opened as a
                     // descriptor, which lands in the catch below.
                     AssetFileDescriptor fd = getAssets().openFd(assetPath);
                     metadataTask.execute(new AssetFileDescriptor[]{fd});
                  }
                  catch (IOException e)
                  {
                     // On failure the pending state is cleared before posting, so onDestroy and
                     // the progress dialog's cancel see no running task.
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingItem = null;
                     if (this.uiHandler != null)
                        this.uiHandler.post(new Audio569399Closure18(this, item));
                  }
               }
               else
               {
                  ArtworkTask artworkTask = new ArtworkTask(listener);
                  this.pendingTask = artworkTask;
                  artworkTask.execute(new String[]{item.path});
               }
            }
         }
         else
         {
            // Without an item nothing can be fetched, so Audio569399Closure19 is posted to the UI
            // thread instead.
            if (this.uiHandler != null)
               this.uiHandler.post(new Audio569399Closure19(this));
         }
         break;
      }
   }

   private boolean isNewHtml(String url)
   {
      if (url != null && ! url.equals(this.lastBad7HtmlUrl))
         return true;
      return false;
   }

   private void showToast(String text)
   {
      // Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
      // again.
      if (text != null && text.length() > 0)
      {
         if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (this.toast != null)
         {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();
      // Play hands this playlist to the service and sends its play action with the playlist's
      // current index, or 0 when there is no playlist; before the service connects the tap does
      // nothing.
      if (id == R.id.play)
      {
         if (this.audioService != null)
         {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYER_TYPE", 0);
            startService(i);
            getEventKey();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         // Pause and stop also need a connected service; without one the tap is ignored.
         if (this.audioService != null)
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
         if (this.audioService != null)
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
         // When the service plays this playlist it moves to the previous track itself; otherwise
         // only the local cursor moves and the list is redrawn, and with no playlist at all a
         // toast explains.
         if (isPlaylistActive())
         {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null)
         {
            this.playlist.movePrevious();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         // Same three-way choice as previous: service, local cursor, or a toast.
         if (isPlaylistActive())
         {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
         }
         if (this.playlist != null)
         {
            this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The toggle reads the mode from preferences, so it follows what setShuffleMode last
         // stored.
         if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
         // mode.
         switch (getRepeatMode())
         {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, share stays in the toolbar as an action with its text and icon; otherwise it
      // is removed from the menu.
      if (this.shareActionEnabled)
      {
         MenuItem shareMenuItem;

         shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      // Refresh exists only for manager-backed playlists; a spinner requested before the menu
      // existed is applied now that the item can be found.
      if (this.needRefreshAction)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressActive)
            startRefreshSpinner();
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // call AndromoActivity.onCreateOptionsMenu() after we've handled the "refresh" and "share" actions
      return super.onCreateOptionsMenu(inflater, menu, false);   // don't add demo menu items
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      String nowPlayingText;
      String shareText;
      // Set true by handled items; anything left false goes on to the superclass.
      boolean retval = false;

      switch (item.getItemId())
      {
      // Always answers with a toast that there is no current track.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         retval = true;
         break;

      case R.id.repeat_mode_off:
         // Repeat items count as handled only when a playlist exists; otherwise they go on to the
         // superclass.
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            retval = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            retval = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            retval = true;
         }
         break;

      case R.id.shuffle_mode_off:
         // Shuffle items change the mode but leave retval false, so they still reach the
         // superclass afterwards.
         setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
         break;

      case R.id.share:
         {
            shareText = "";
            // Prefers the service's current title wrapped in listening_to, plus the item's path
            // when showsPath allows, and falls back to the playlist's current item.
            if (this.audioService != null && this.audioService.hasTrack())
            {
               nowPlayingText = this.audioService.getCurrentTitle();
               if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, nowPlayingText);
               AudioItem audioItem = this.audioService.getCurrentItem();
               if (audioItem != null && audioItem.showsPath())
               {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += audioItem.path;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = this.playlist.getCurrentItem();
               shareText = buildListeningText(audioItem);
            }

            // With nothing to share the text names the app instead.
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            // Call this method to send the intent to the Android Share Menu
            startActivity(intent);

            return  true;
         }

      case R.id.refresh:
         // Saves list position and playback state before the expand replaces the playlist.
         savePlaybackState();
         expandPlaylist();
         getEventKey();
         getActivityTitleForAnalytics();

         retval = true;
         break;

      case R.id.stop:
         // Stop counts as handled even when no service is connected.
         Intent i;
         if (this.audioService != null)
         {
            i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(i);
         }
         retval = true;
         break;
      }
      if (! retval)
      {
         if (super.onOptionsItemSelected(item))
            return true;
         return false;
      }
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // update Shuffle submenu
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null)
      {
         SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
         if (shuffleMenu != null)
         {
            // The checked submenu entries come from the preference-backed getters, so they match
            // what the indicators show.
            MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      // update Repeat submenu
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
         SubMenu repeatMenu = repeatModeItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF is the starting choice and remains so for any mode other than ONE_TRACK or
            // ALL_TRACKS.
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            MenuItem checkedItem = repeatMenu.findItem(itemId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      boolean retval = super.onPrepareOptionsMenu(menu);
      return retval;
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int playlistItemIndex)
   {
      // Each entry's item id carries the playlist index and its group id the action: 6 track info,
      // 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes both.
      if (this.playlist != null && this.playlist.isValidIndex(playlistItemIndex))
      {
         AudioItem item = this.playlist.getItem(playlistItemIndex);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, playlistItemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // Add "Set Ringtone" etc

         if (this.ringtoneMenuEnabled && hasTelephony())
            menu.add(1, playlistItemIndex, 0, R.string.audio_context_menu_ringtone);

         if (this.notificationMenuEnabled)
            menu.add(2, playlistItemIndex, 0, R.string.audio_context_menu_notification_sound);

         if (this.alarmMenuEnabled)
            menu.add(3, playlistItemIndex, 0, R.string.audio_context_menu_alarm_sound);

         if (this.shareMenuEnabled)
            menu.add(4, playlistItemIndex, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // Example: Share on row 5 arrives as group 4 with item id 5; an item id of -1 is passed
      // straight to the superclass.
      int playlistItemIndex = menuItem.getItemId();
      if (playlistItemIndex == -1)
         return super.onContextItemSelected(menuItem);

      int groupId = menuItem.getGroupId();
      if (groupId == 6)
      {
         // track info
         if (this.playlist != null)
         {
            AudioItem item = this.playlist.getItem(playlistItemIndex);
            if (item != null)
            {
               // Stores the item and shows dialog 3, whose onPrepareDialog starts the actual
               // fetch.
               item.trackType.isLive();
               this.pendingItem = item;
               showDialog(3);
            }
         }
         return true;
      }

      switch (groupId)
      {
      case 1:
         if (this.ringtoneMenuEnabled)
         {
            // Without the write-settings permission a dialog first sends the user to the system
            // settings screen; onActivityResult then continues with the storage check, and the
            // service starts once both are granted.
            if (canWriteSettings())
               requestStoragePermissionThenSet(1, playlistItemIndex);
            else
               requestWriteSettingsPermission(1, playlistItemIndex);
            return true;
         }
         break;

      case 2:
         if (this.notificationMenuEnabled)
         {
            if (canWriteSettings())
               requestStoragePermissionThenSet(2, playlistItemIndex);
            else
               requestWriteSettingsPermission(2, playlistItemIndex);
            return true;
         }
         break;

      case 3:
         if (this.alarmMenuEnabled)
         {
            if (canWriteSettings())
               requestStoragePermissionThenSet(3, playlistItemIndex);
            else
               requestWriteSettingsPermission(3, playlistItemIndex);
            return true;
         }
         break;

      case 4:
         if (this.shareMenuEnabled)
         {
            Intent intent = null;

            int errorMessageId;
            AudioItem audioItem;
            // Builds share text for the selected row, falling back to the app name when the row
            // yields nothing; a missing item or playlist gives a toast and no share sheet.
            if (this.playlist != null)
            {
               audioItem = this.playlist.getItem(playlistItemIndex);
               if (audioItem != null)
               {
                  String text = buildListeningText(audioItem);
                  if (text.length() == 0)
                     text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

                  intent = new Intent(android.content.Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
               }
               else
               {
                  errorMessageId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               errorMessageId = R.string.error_no_playlist;
               Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
            {
               // Call this method to send the intent to the Android Share Menu
               startActivity(intent);
               return true;
            }
         }
         break;

      case 11:
         // download track, then play it
         if (this.playlist != null)
         {
            AudioItem item = this.playlist.getItem(playlistItemIndex);
            if (item != null && item.isCacheable() && ! item.trackType.isLive())
            {
               // Each PendingIntent gets a fresh code from RequestCodeGenerator, because
               // PendingIntents whose intents differ only in extras share one token when their
               // request codes also match.
               int requestCode = RequestCodeGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = item.title;

               Intent playIntent = new Intent("lorlato.DEV.NowUNited.Pack56.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TRACK_INDEX", playlistItemIndex);
               playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYER_TYPE", 0);
               if (currentPlaylist != null)
                  playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYLIST_ID", currentPlaylist.playlistId);
               playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYLIST_MANAGER_PREFIX", Audio569399_PlaylistManager.getActionPrefix());
               if (title != null && ! title.isEmpty())
                  playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TITLE", title);

               Intent loadIntent = Audio569399_PlaylistManager.createLoadIntent(this, "Audio569399_playlist.json");
               playIntent.putExtra("lorlato.DEV.NowUNited.Pack56.extra.PLAYLIST_LOAD_INTENT",
                       PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

               PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if (pendingPlayIntent != null)
               {
                  if (this.audioCacheService != null)
                     this.audioCacheService.startDownload(item.path, false, true, pendingPlayIntent);
                  else
                  {
                     Intent i = new Intent("lorlato.DEV.NowUNited.Pack56.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", item.path);
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", true);
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                     startService(i);
                  }
                  getEventKey();
                  getActivityTitleForAnalytics();
                  return true;
               }
               // Reached only when no PendingIntent came back; the selection still counts as
               // handled.
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }
         }
         break;

      case 12:
         // DOWNLOAD track
         if (this.playlist != null)
         {
            AudioItem item = this.playlist.getItem(playlistItemIndex);
            if (item != null && item.isCacheable() && ! item.trackType.isLive())
            {
               if (this.audioCacheService != null)
               {
                  this.audioCacheService.download(item.path);
                  return true;
               }
               Intent i = new Intent("lorlato.DEV.NowUNited.Pack56.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", item.path);
               i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUTOPLAY", false);
               startService(i);
               return true;
            }
         }
         break;

      case 13:
         // CANCEL a queued or running download
         if (this.playlist != null && this.audioCacheService != null)
         {
            AudioItem item = this.playlist.getItem(playlistItemIndex);
            if (item != null)
            {
               AudioCacheService cacheService = this.audioCacheService;
               String filePath = item.path;
               if (cacheService.currentCache != null && filePath != null && filePath.length() > 0)
               {
                  CacheItem.CacheStatus status = cacheService.currentCache.getStatus(filePath);
                  if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                  {
                     Intent i = new Intent("lorlato.DEV.NowUNited.Pack56.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", filePath);
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TIMESTAMP", System.currentTimeMillis());
                     i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                     cacheService.startService(i);
                     return true;
                  }
               }
            }
         }
         break;

      case 14:
      case 15:
         playTrack(playlistItemIndex);
         getEventKey();
         getActivityTitleForAnalytics();
         return true;

      // Pause and stop act only when the service holds this playlist and canPlay accepts the row.
      case 16:
         if (this.audioService != null && this.playlist != null
                 && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlay(playlistItemIndex))
         {
            this.audioService.trackIndex = 0;
            this.audioService.setPlayOnReady(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
         }
         break;

      case 17:
         if (this.audioService != null && this.playlist != null
                 && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlay(playlistItemIndex))
         {
            this.audioService.trackIndex = 0;
            this.audioService.setPlayOnReady(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
         }
         break;

      case 18:
         // RESET the track's progress
         if (this.audioService != null && this.playlist != null)
         {
            boolean innerRetVal = false;
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.canPlay(playlistItemIndex))
            {
               this.audioService.trackIndex = 0;
               this.audioService.setPlayOnReady(false);
               this.audioService.seekTo(0);
               if (this.audioCacheService != null)
                  this.audioCacheService.setProgress(this.playlist.getFilePath(playlistItemIndex), 0);
               innerRetVal = true;
            }
            else if (this.audioCacheService != null)
            {
               this.audioCacheService.setProgress(this.playlist.getFilePath(playlistItemIndex), 0);
               innerRetVal = true;
            }

            if (innerRetVal)
            {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;

      case 19:
         // DELETE cached file
         if (this.playlist != null)
         {
            AudioItem item = this.playlist.getItem(playlistItemIndex);
            if (item != null)
            {
               if (this.audioCacheService != null)
               {
                  this.audioCacheService.deleteCache(item.path);
                  return true;
               }
               Intent i = new Intent("lorlato.DEV.NowUNited.Pack56.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FROM_URI", item.path);
               startService(i);
               return true;
            }
         }
         break;

      default:
         return super.onContextItemSelected(menuItem);
      }
      // Every break above lands here, so a recognized group returns true even when its action was
      // skipped.
      return true;
   }

   /**
    * Composes "title (album, artist, year)" with only the present parts, for example title "Song",
    * album "Live", artist "Band" gives "Song (Live, Band)", then appends the path when showsPath
    * allows. Without a title the path alone is used, and the result is wrapped in listening_to;
    * with neither it stays empty so callers can fall back to the app name.
    */
   private String buildListeningText(AudioItem audioItem)
   {
      String text = "";
      if (audioItem != null)   // get selected track
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";

               if (hasAlbum)
               {
                  title += album;
                  if (hasArtist)
                     title += ", " + artist;
                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasArtist)
               {
                  title += artist;
                  if (hasYear)
                     title += ", " + year;
               }
               else if (hasYear)
                  title += year;

               title += ")";
            }

            text = title;

            if (audioItem.showsPath())
            {
               if (text.length() > 0)
                  text += " ";
               text += audioItem.path;
            }
         }
         else
         {
            String path = audioItem.path;
            if (path != null && path.length() > 0)
               text = audioItem.path;
         }
      }
      if (text.length() > 0)
         text = getString(R.string.listening_to, text);
      return text;
   }

   /**
    * Receives the manager's results: loaded or expanded playlists are adopted, NOT_LOADED triggers
    * an expand from resources, and expand errors stop the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean needSetPlaylist = true;
            // Parsed as a || (b && c): no service, or a service holding a non-null playlist that
            // differs from ours, means the service is not handed this playlist here. A service
            // with no playlist gets it. The check runs before this.playlist is replaced, so it
            // compares with the old playlist.
            if (Audio569399.this.audioService == null
                    || Audio569399.this.audioService.getPlaylist() != null
                    && ! Audio569399.this.audioService.getPlaylist().isSameAs(Audio569399.this.playlist))
               needSetPlaylist = false;

            // Captured before the swap so the loaded playlist takes on the user's current modes
            // instead of those stored in the file.
            Playlist.RepeatMode origAdapterRepeatMode = getRepeatMode();
            Playlist.PlaybackOrder origAdapterShuffleMode = getShuffleMode();

            // Static shared playlist held by the manager; when it is null nothing changes.
            Playlist refPlaylist = Audio569399_PlaylistManager.getCurrentPlaylist();
            if (refPlaylist != null)
            {
               Audio569399.this.playlist = refPlaylist;

               Audio569399.this.playlist.repeatMode = origAdapterRepeatMode;
               Audio569399.this.playlist.order = origAdapterShuffleMode;

               syncServicePlaylist(Audio569399.this.playlist);

               setupPlaylistView();
               updateIndicators();

               // Saves right away so the stored copy carries the modes just applied.
               savePlaylist();

               if (needSetPlaylist)
               {
                  Audio569399.this.audioService.setPlaylist(Audio569399.this.playlist);
                  Audio569399.this.audioService.trackIndex = 0;
               }

               shouldRefreshPlayerUi();
               updatePlayerUi();
               isSeekBarTracking();

               // A playlist arriving while the service is paused on it starts the time blink,
               // matching the Paused broadcast.
               if (Audio569399.this.audioService != null && isPlaylistActive()
                       && Audio569399.this.audioService.getState() == AudioService.PlaybackState.Paused)
                  startBlink();

               isCacheRefreshNeeded();
            }
         }
         else if ("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean needSetPlaylist = true;
            // Same handover rule as for a loaded playlist; no save follows, because the expand
            // request already asked the manager to save afterwards.
            if (Audio569399.this.audioService == null
                    || Audio569399.this.audioService.getPlaylist() != null
                    && ! Audio569399.this.audioService.getPlaylist().isSameAs(Audio569399.this.playlist))
               needSetPlaylist = false;

            Playlist.RepeatMode origAdapterRepeatMode = getRepeatMode();
            Playlist.PlaybackOrder origAdapterShuffleMode = getShuffleMode();

            Playlist refPlaylist = Audio569399_PlaylistManager.getCurrentPlaylist();
            if (refPlaylist != null)
            {
               Audio569399.this.playlist = refPlaylist;

               Audio569399.this.playlist.repeatMode = origAdapterRepeatMode;
               Audio569399.this.playlist.order = origAdapterShuffleMode;

               syncServicePlaylist(Audio569399.this.playlist);

               setupPlaylistView();
               updateIndicators();

               if (needSetPlaylist)
               {
                  Audio569399.this.audioService.setPlaylist(Audio569399.this.playlist);
                  Audio569399.this.audioService.trackIndex = 0;
               }

               isCacheRefreshNeeded();
            }

            // Runs even when no playlist came back, so a finished expand always re-enables
            // refresh.
            stopRefreshSpinner();
         }
         else if ("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only ERROR_EXPANDING changes anything, by re-enabling refresh; an unknown status
            // name makes valueOf throw.
            String statusString = intent.getStringExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;

               case ERROR_EXPANDING:
                  stopRefreshSpinner();
                  break;

               default:
                  break;
               }
            }
         }
      }
   }

   // Hands the given Playlist to the Service, keeping the current track of the Service's Playlist
   private void syncServicePlaylist(Playlist playlist)
   {
      if (this.audioService == null || playlist == null)
         return;

      // A service with no playlist simply gets this one. When the service's playlist is
      // this.playlist itself, or equal in every listed field, no index matching happens. Otherwise
      // a playlist that isSameAs rejects is not handed over at all.
      Playlist refPlaylist = this.audioService.getPlaylist();
      if (refPlaylist != null)
      {
         Playlist.validate();

         Playlist currentPlaylist = this.playlist;
         boolean isSame = true;
         if (currentPlaylist != refPlaylist)
         {
            if (currentPlaylist != null)
            {
               isSame = Objects.equals(refPlaylist.title, currentPlaylist.title)
                       && Objects.equals(refPlaylist.playlistId, currentPlaylist.playlistId)
                       && Objects.equals(refPlaylist.source, currentPlaylist.source)
                       && Objects.equals(refPlaylist.folder, currentPlaylist.folder)
                       && Objects.equals(refPlaylist.order, currentPlaylist.order)
                       && Objects.equals(refPlaylist.expandState, currentPlaylist.expandState)
                       && Objects.equals(refPlaylist.repeatMode, currentPlaylist.repeatMode)
                       && Objects.equals(refPlaylist.modified, currentPlaylist.modified)
                       && Objects.equals(refPlaylist.items, currentPlaylist.items)
                       && Objects.equals(refPlaylist.shuffledItems, currentPlaylist.shuffledItems);
            }
            else
               isSame = false;
         }

         if (! isSame)
         {
            if (! refPlaylist.isSameAs(playlist))
               return;

            // The service playlist's index is kept when it still points at the service's current
            // item; otherwise the item is looked up in the new playlist by equals, then by path
            // ignoring case. Example: service item path "Track.MP3" matches item 3 "track.mp3", so
            // index 3 is used.
            int currentIndex = refPlaylist.getCurrentIndex();
            if (currentIndex == -1 || ! AudioItem.isSameTrack(refPlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
            {
               AudioItem item = this.audioService.getCurrentItem();
               if (item != null)
               {
                  // match to last track
                  currentIndex = (playlist.items != null) ? playlist.items.indexOf(item) : -1;

                  if (currentIndex == -1)
                  {
                     // match by file name
                     String compareFilePath = item.path;
                     if (playlist.items != null && compareFilePath != null)
                     {
                        int size = playlist.items.size();
                        for (int index = 0; index < size; index++)
                        {
                           if (compareFilePath.equalsIgnoreCase(playlist.items.get(index).path))
                           {
                              currentIndex = index;
                              break;
                           }
                        }
                     }
                  }
               }
               else
                  currentIndex = -1;
            }
            // An index of -1 or out of range leaves the playlist's own current index untouched.
            if (playlist.isValidIndex(currentIndex))
               playlist.setCurrentIndex(currentIndex);
         }

         // Copies the service's state so savePlaybackState later records what the service is
         // really doing.
         playlist.playbackState = this.audioService.getState();
      }

      this.audioService.setPlaylist(playlist);
      this.audioService.trackIndex = 0;
   }

   private void updateIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private boolean hasTelephony()
   {
      boolean hasTelephony;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
      hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);    // Devices that don't support telephony will return PHONE_TYPE_NONE
      return hasTelephony;
   }

   private boolean canWriteSettings()
   {
      boolean canWriteSettings;
      // Before API 23 (M) the write-settings permission is granted at install, so it counts as
      // granted; from M on the user grants it in system settings.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
         canWriteSettings = true;
      else
         canWriteSettings = Settings.System.canWrite(Audio569399.this);
      return canWriteSettings;
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener serves OK and Cancel and tells them apart by the which argument; the
      // cancel listener covers back and outside taps.
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      // Stored first so the result path can resume the same action and track after the settings
      // screen returns.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener;
      listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:lorlato.DEV.NowUNited.Pack56"));
               // Request code 50 is what onActivityResult checks when the user comes back.
               startActivityForResult(intent, 50);
               break;

            default:
               Audio569399.this.pendingRequestCode = -1;
               Audio569399.this.pendingTrackIndex = -1;
               break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener;
      cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            Audio569399.this.pendingRequestCode = -1;
            Audio569399.this.pendingTrackIndex = -1;
         }
      };
      showPermissionDialog(message, listener, cancelListener);
   }

   private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
   {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;

      // Three outcomes: the rationale dialog, the system permission request whose answer arrives
      // in onRequestPermissionsResult, or, when already granted, starting the service at once.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Permission is not granted

         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener;
            listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio569399.this,
                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                       Audio569399.this.pendingRequestCode);
                     break;

                  default:
                     Audio569399.this.pendingRequestCode = -1;
                     Audio569399.this.pendingTrackIndex = -1;
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener;
            cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  Audio569399.this.pendingRequestCode = -1;
                  Audio569399.this.pendingTrackIndex = -1;
               }
            };
            showPermissionDialog(message, listener, cancelListener);
         }
         else
         {
            // The result of the request arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      }
      else
      {
         // Permission has already been granted
         switch (requestCode)
         {
         case 1:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }
         // Cleared right away since nothing is pending once the service was started.
         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Maps the three RingtoneManager types to a label for error toasts and throws
    * IllegalArgumentException for any other value; the callers here pass only those three.
    */
   private String getTypeLabel(int ringtoneType)
   {
      String label;
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         label = getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         label = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         label = getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return label;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // This callback method gets the user's response from the permission request dialog

      switch (requestCode)
      {
      // Uses the track index stored before the request, because the result carries only the
      // request code. An empty result array, as after a cancelled request, starts nothing.
      case 1:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         break;

      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;

      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      // Reset for every request code, including those handed to the superclass.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the "modify system settings" screen
      if (requestCode == 50)
      {
         // Continues to the storage check only while an action and track are still pending; a
         // still-denied setting drops them.
         if (canWriteSettings())
         {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
               requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
         }
         else
         {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }
      // Called for every request code, including 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   private void startSetRingtoneService(int trackIndex, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      // Setting a sound requires mounted external storage; otherwise a toast names the sound type
      // that could not be set.
      if (! Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(Audio569399.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
      else
      {
         if (this.playlist != null)
         {
            AudioItem item = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
            if (item != null)
            {
               // Live streams cannot become sounds, and a ringtone needs telephony; notification
               // and alarm sounds are still allowed without it.
               if (item.trackType.isLive())
                  Toast.makeText(Audio569399.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(Audio569399.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  // The service receives the item, the playlist folder to resolve asset paths and
                  // the RingtoneManager type; its outcome comes back as a RINGTONE_SET or ERROR
                  // broadcast.
                  Intent i = new Intent(Audio569399.this, SetRingtoneService.class);
                  i.putExtra("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.AUDIO_ITEM", item);
                  i.putExtra("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  i.putExtra("lorlato.DEV.NowUNited.Pack56.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  Audio569399.this.startService(i);
               }
            }
            else
            {
               Toast.makeText(Audio569399.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(Audio569399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio569399_activity_title);
   }

   private static String getEventKey()
   {
      // Yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   private void savePlaybackState()
   {
      if (this.layoutManager != null)
      {
         // -1 when no row is completely visible, for example an empty list; it is stored as 0 so
         // setupPlaylistView restores the top.
         int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItemPosition == -1)
            firstVisibleItemPosition = 0;

         // getPreferences uses the activity's own private file, separate from the named file
         // behind getPrefs.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", firstVisibleItemPosition);   // saves 0-based position of top-most visible item

               if (this.playlist != null)
               {
                  ed.putString("playerState", this.playlist.playbackState.name());
                  // Playback state and current track are written only with a playlist present;
                  // commit writes synchronously before onPause returns.
                  ed.putInt("currentTrack", this.playlist.getCurrentIndex()); // may be -1
               }

               ed.commit();
            }
         }
      }
   }

   private SharedPreferences getPrefs()
   {
      // Named file holding PLAYLIST_MODE and REPEAT_MODE, reachable from any code that opens the
      // same name.
      return getSharedPreferences("lorlato.DEV.NowUNited.Pack56.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.PlaybackOrder getShuffleMode()
   {
      Playlist.PlaybackOrder order = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
         order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
      if (order == null)
      {
         if (this.playlist != null)
            order = this.playlist.order;
         else if (this.audioService != null)
            order = this.audioService.getShuffleMode();
         else
            order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
      return order;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      if (repeatMode == null)
      {
         if (this.playlist != null)
            repeatMode = this.playlist.repeatMode;
         else if (this.audioService != null)
            repeatMode = this.audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   private void loadPlaylist(long maxAgeMillis)
   {
      // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the max age
      // travels as a long extra in milliseconds.
      Intent intent = new Intent("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.LOAD", null, this, Audio569399_PlaylistManager.class);

      // Pass intent extra to PlaylistManager
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILENAME", "Audio569399_playlist.json");
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.SAVE", null, this, Audio569399_PlaylistManager.class);

      // Pass intent extra to PlaylistManager
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILENAME", "Audio569399_playlist.json");
      // The playlist is published as the manager's current one before the SAVE request is sent.
      Audio569399_PlaylistManager.setCurrentPlaylist(this.playlist);

      startService(intent);
   }

   private void setupPlaylistView()
   {
      if (this.recyclerView == null)
         return;

      // The adapter is created once, with this activity as item-click and context-menu listener,
      // and later only has its playlist swapped so the list is not rebuilt.
      if (this.recyclerView.getAdapter() == null)
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(this.playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // restore last position
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null)
            this.layoutManager.scrollToPosition(listIndex);
      }

      // start auto-play
      if (this.playlist != null && this.audioService != null)
      {
         // An intent track plays once and is then cleared. Either auto-play path fires only when
         // the service is preparing, or paused while holding a different playlist, so it does not
         // interrupt active playback of this playlist.
         if (this.autoPlayTrack >= 0)
         {
            // AutoPlayTrack value was passed via Intent
            boolean playlistIsActive = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && ! playlistIsActive))
               this.playTrack(this.autoPlayTrack);

            // Example: an intent with AutoPlayTrack 2 plays track 2 at the first chance, and any
            // later call sees -1.
            this.autoPlayTrack = -1;   // don't do auto-play again
         }
         else
         {
            // Without a pending auto-play nothing more happens; the flag is already false.
            if (! this.autoPlayPending)
               return;

            boolean playlistIsActive = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && ! playlistIsActive))
               this.playTrack(0);
         }
         this.autoPlayPending = false;
      }
   }

   private void expandPlaylist()
   {
      // Uses the application context, so the request does not hold on to this activity.
      Intent intent = new Intent("lorlato.DEV.NowUNited.Pack56.Audio569399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569399_PlaylistManager.class);

      // The builder gets only id, load mode and modes, no items, and becomes the manager's current
      // playlist while the service fills it from the resource arrays.
      Playlist.PlaylistExpandTask taskBuilder = new Playlist.PlaylistExpandTask(this);
      taskBuilder.id = "Audio569399/playlist_1009524_806347_569399";
      taskBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
      taskBuilder.playbackOrder = getShuffleMode();
      taskBuilder.repeatMode = getRepeatMode();
      taskBuilder.ownerClass = this.getClass().getName();
      Audio569399_PlaylistManager.setCurrentPlaylist(taskBuilder.build());

      // Pass intent extra to PlaylistManager
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569399_track_files);
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569399_track_titles);
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569399_track_descriptions);
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569399_track_types);
      // The file name lets the manager save the result, which SAVE_AFTER_EXPANDING asks for.
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.FILENAME", "Audio569399_playlist.json");   // for saving Playlist
      intent.putExtra("lorlato.DEV.NowUNited.Pack56.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Send intent to Service & perform the specified task
      startService(intent);

      // The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner.
      startRefreshSpinner();
   }

   private boolean isPlaylistActive()
   {
      // True only when the service is connected and holds a playlist that isSameAs ours; most
      // handlers use it to decide between talking to the service and acting locally.
      boolean playlistIsActive = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
      return playlistIsActive;
   }

   private boolean cacheFileExists(String path)
   {
      // False without the cache service or with an empty path; otherwise the path is mapped
      // through the cache service and the resulting file checked on storage.
      return this.audioCacheService != null && path != null && path.length() > 0
              && new File(this.audioCacheService.getFilePath(path)).exists();
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, as reported for a missing row, are ignored.
      if (position < 0)
         return;

      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
   }

   private void playTrack(int position)
   {
      // Moves the cursor first so the playlist handed to the service already points at the chosen
      // track.
      if (this.playlist != null)
         this.playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // Reads the item from the adapter's playlist, which setupPlaylistView keeps equal to
      // this.playlist; without an adapter or item nothing is sent.
      AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null);
      if (item != null && this.audioService != null)
      {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setPlayOnReady(false);

         Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.TRACK_INDEX", position);
         startService(i);

         // Forces setTrackTitle to look the view up again on its next call.
         this.trackTitleView = null;

         // If the activity is not bound yet the same intent is also used to bind, so
         // onServiceConnected refreshes the UI; when bound the UI refreshes now.
         if (! this.serviceBound)
         {
            this.serviceBinding = true;
            this.bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlayerUi();
         }
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Only this playlist's playback counts: the service playing another playlist still shows the
      // play button here. Exactly one of the two buttons is visible afterwards.
      isPlaying = (isPlaying && this.isPlaylistActive());

      // Play button
      if (this.playButton == null)
         this.playButton = (ImageButton)findViewById(R.id.play);
      if (this.playButton != null)
      {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      // Pause button
      if (this.pauseButton == null)
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      if (this.pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void startRefreshSpinner()
   {
      // The spinner shows as a disabled refresh item; when the menu does not exist yet the request
      // is remembered in progressActive for onCreateOptionsMenu.
      if (this.refreshMenuItem != null)
      {
         this.refreshMenuItem.setEnabled(false);
         this.progressActive = false;
      }
      else
      {
         // Start spinner once the options menu is created
         this.progressActive = true;
      }
   }

   private void stopRefreshSpinner()
   {
      // Clears the remembered request even when the menu item is absent.
      if (this.refreshMenuItem != null)
         this.refreshMenuItem.setEnabled(true);
      this.progressActive = false;
   }

   private final ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder is cast to ServiceBinder and the service read from its serviceReference.
         Audio569399.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         Audio569399.this.serviceBound = true;

         updatePlayerUi();
         isSeekBarTracking();

         // Connecting to a service already paused on this playlist starts the blink, as the Paused
         // broadcast would.
         if (Audio569399.this.audioService != null && isPlaylistActive()
                 && Audio569399.this.audioService.getState() == AudioService.PlaybackState.Paused)
            startBlink();

         // check any changes made to Playlist in another Activity
         if (Audio569399.this.playlist != null && Audio569399.this.audioService != null)
         {
            Playlist audioPlaylist = Audio569399.this.audioService.getPlaylist();
            // A non-empty service playlist that isSameAs ours replaces this.playlist, so activity,
            // adapter and service share one object. An empty or missing service playlist is given
            // ours. A non-empty unrelated one is left alone.
            if (audioPlaylist != null && audioPlaylist.size() != 0)
            {
               if (Audio569399.this.playlist.isSameAs(audioPlaylist))
               {
                  Audio569399.this.playlist = audioPlaylist;

                  Audio569399.this.audioService.trackIndex = 0;
                  Audio569399.this.audioService.setPlayOnReady(isCacheRefreshNeeded());
                  isCacheRefreshNeeded();

                  PlaylistAdapter adapter = (PlaylistAdapter)Audio569399.this.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(audioPlaylist);
               }
            }
            else
            {
               // The Service has no Playlist yet, so send it from here
               Audio569399.this.audioService.setPlaylist(Audio569399.this.playlist);
               Audio569399.this.audioService.trackIndex = 0;
               Audio569399.this.audioService.setPlayOnReady(isCacheRefreshNeeded());
            }
            isCacheRefreshNeeded();

            // Auto-play is resolved here because on a fresh start the service is first available
            // at this point; both paths clear their flags so it happens once.
            if (Audio569399.this.autoPlayTrack >= 0)
            {
               Audio569399.this.playTrack(Audio569399.this.autoPlayTrack);

               Audio569399.this.autoPlayTrack = -1;   // don't do auto-play again
               Audio569399.this.autoPlayPending = false;
            }
            else if (Audio569399.this.autoPlayPending)
            {
               Audio569399.this.playTrack(0);

               Audio569399.this.autoPlayPending = false;
            }
         }

         // Indicators are repainted from preferences once the service is known.
         updateIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         Audio569399.this.serviceBound = false;
      }
   };

   private final ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // Same binder pattern as the audio service connection, for the cache service.
         Audio569399.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         Audio569399.this.cacheServiceBound = true;

         AudioCacheService cacheService = Audio569399.this.audioCacheService;
         if ("audio_cache.dat".length() > 0)
         {
            // Makes "audio_cache.dat" the active cache: a cache with no current name switches with
            // true, a cache under another name is saved first and switched with false, and no
            // cache at all switches with false.
            if (cacheService.currentCache != null)
            {
               if (! "audio_cache.dat".equals(cacheService.currentFilename))
               {
                  if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                     cacheService.switchCache("audio_cache.dat", true);
                  else
                  {
                     // save and close the previous cache before switching
                     cacheService.saveCache(cacheService.currentFilename);
                     cacheService.switchCache("audio_cache.dat", false);
                  }
               }
            }
            else
               cacheService.switchCache("audio_cache.dat", false);
         }

         // Merge playlist-specific cache with main cache, if necessary
         if ("Audio569399_cache.dat".length() > 0
                 && ! AudioCacheService.isNotFound(cacheService, "Audio569399_cache.dat")
                 && ! "Audio569399_cache.dat".equals(cacheService.currentFilename))
         {
            Intent i = new Intent(cacheService, AudioCacheLoader.class);
            i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.FILENAME", "Audio569399_cache.dat");
            i.putExtra("lorlato.DEV.NowUNited.Pack56.extra.MERGE_AND_DELETE", true);
            cacheService.startService(i);
         }

         isCacheRefreshNeeded();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         Audio569399.this.cacheServiceBound = false;
         Audio569399.this.cacheBinder = null;
         isCacheRefreshNeeded();
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = ! blinkVisible;
         }
      }
   });

   private void startBlink()
   {
      if (this.blinkTimer != null)
      {
         BlinkTimer bt = this.blinkTimer;
         // The running flag keeps repeated Paused events from posting the runnable more than once.
         if (! bt.running)
         {
            bt.handler.postDelayed(bt.blinkRunnable, bt.intervalMillis);
            bt.running = true;
         }
      }
   }

   private void stopBlink()
   {
      // Skipped entirely while currentTimeView has not been looked up yet, in which case running
      // keeps its value.
      if (blinkTimer != null && currentTimeView != null)
      {
         BlinkTimer bt = blinkTimer;
         // The time text is left visible, so a stop in the invisible phase does not hide it.
         bt.handler.removeCallbacks(bt.blinkRunnable);
         bt.running = false;
         currentTimeView.setVisibility(View.VISIBLE);   // show text
      }
   }

   /**
    * Repeats every 1000 ms only while the service reports playing; a -1 position shows 0:00, and
    * ProgressBar clamps the -1 progress to its minimum.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (Audio569399.this.seekBar != null)
            {
               int position = Audio569399.this.audioService.getPosition();
               if (position != -1)
               {
                  Audio569399.this.seekBar.setProgress(position);
                  Audio569399.this.setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  Audio569399.this.seekBar.setProgress(position);
                  Audio569399.this.setCurrentTimeText("0:00");
               }

               // continue to update seekBar while playing
               if (Audio569399.this.audioService.isPlaying())
                  Audio569399.this.seekBar.postDelayed(progressUpdater, 1000L);
               return;
            }
            isSeekBarTracking();
         }
      }
   };

   private void updatePlayerUi()
   {
      // Looked up on each call because onStop nulls the field.
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (this.seekBar == null)
         return;

      if (this.audioService != null && isPlaylistActive())
      {
         this.seekBar.setEnabled(true);
         if (this.audioService.hasTrack())
         {
            // The seek bar's max becomes the track duration, so progress values are positions in
            // the same units.
            this.seekBar.setMax(this.audioService.getDuration());

            // set track title
            if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               setTrackTitle(this.audioService.getCurrentTitle());

            // set current playback time
            int position = this.audioService.getPosition();
            String currentTimeText;
            if (position != -1)
            {
               seekBar.setProgress(position);
               currentTimeText = TimeFormatter.format(position);
            }
            else
            {
               seekBar.setProgress(0);
               currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            // set total playback time
            int duration = this.audioService.getDuration();
            // A -1 duration shows 0:00 rather than formatting -1.
            String totalTimeText = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
            setTotalTimeText(totalTimeText);

            // continue to update progress bar while playing
            if (this.audioService.isPlaying())
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
         }
         else
            this.seekBar.setProgress(0);

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // fromUser separates drags from the updater's setProgress calls; the service seeks
               // only while this playlist is active, but the time label follows the drag either
               // way.
               if (fromUser && audioService != null)    // user has moved the slider bar - change time position
               {
                  if (isPlaylistActive())
                     audioService.seekTo(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
         });
         updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
         // Without an active playlist the bar is reset to the no_track state and the list redrawn.
         this.seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayPauseButtons(false);   // isPlaying = false
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));

         this.stopBlink();

         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   private void resetSeekBar()
   {
      // Can run before updatePlayerUi, so the seek bar is looked up here when needed.
      if (this.seekBar == null)
         this.seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (this.seekBar != null)
         this.seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   private void applyToolbarTheme(int color2)
   {
      // -1 picks the toolbar theme's contrast color; a theme that does not resolve keeps the
      // previous tint.
      if (color2 == -1)
      {
         int toolbarThemeId = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
            this.tintColor = ThemeResolver.getContrastColor(ThemeResolver.getBackgroundColor(this, toolbarThemeId));
      }
      else
         this.tintColor = color2;

      // The indicators get a variant adjusted by ThemeResolver.getCompatibleColor against the
      // toolbar background; without a toolbar theme it equals tintColor.
      this.activeTintColor = this.tintColor;
      int toolbarThemeId = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
         this.activeTintColor = ThemeResolver.getCompatibleColor(ThemeResolver.getBackgroundColor(this, toolbarThemeId), this.tintColor);

      ImageView iv;

      iv = (ImageView)findViewById(R.id.play);
      if (iv != null)
      {
         // SRC_IN keeps each icon's shape and replaces its color with the tint.
         iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv;

      tv = (TextView)findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(this.tintColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(this.tintColor);
      }

      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null)
      {
         iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.next);
      if (iv != null)
      {
         iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null)
      {
         iv.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         iv.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null)
      {
         tv.setTextColor(this.tintColor);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         int color;
         // OFF shows the plain icon in the indicator tint, ONE_TRACK the repeat-one icon in the
         // button tint, ALL_TRACKS the plain icon in colorPrimary; any other value falls back to
         // the OFF look.
         switch (repeatMode)
         {
         case OFF:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.activeTintColor;
            break;
         case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.tintColor;
            break;
         case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = ThemeResolver.getThemeColor(this, R.attr.colorPrimary);
            break;
         default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String showInToast)
   {
      // update Audio Service
      if (this.audioService != null)
         this.audioService.setRepeatMode(repeatMode);

      // update Playlist
      if (this.playlist != null)
         this.playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      // update Shared Preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            String modeName = repeatMode.name();
            ed.putString("REPEAT_MODE", modeName);
            ed.commit();
         }
      }

      // show toast
      if (showInToast != null && showInToast.length() > 0)
         this.showToast(showInToast);
   }

   private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder)
   {
      ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (ib != null)
      {
         int color;
         // SHUFFLE keeps whatever drawable is set and only recolors it; SEQUENTIAL and unknown
         // values restore the shuffle icon.
         switch (playbackOrder)
         {
         case SEQUENTIAL:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.activeTintColor;
            break;
         case SHUFFLE:
            color = this.tintColor;
            break;
         default:
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ib.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String showInToast)
   {
      // update Playlist
      if (this.playlist != null)
      {
         this.playlist.order = playbackOrder;

         // Reshuffles every time shuffle is chosen, even when it was already on.
         if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
            this.playlist.shuffle();
      }

      // update Audio Service
      Playlist refPlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
      if (refPlaylist != null)
      {
         refPlaylist.order = playbackOrder;

         if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
         {
            // reuse our shuffled order when it fits the Service's Playlist
            boolean copyShuffledItems = false;
            // The service's playlist reuses our shuffled order when it has no items or the same
            // count; for example ours with 10 shuffled items and the service's with 10 copy the
            // order, while 12 make it shuffle itself.
            if (this.playlist != null && this.playlist.shuffledItems != null
                    && (refPlaylist.items == null || refPlaylist.items.size() == 0
                        || this.playlist.shuffledItems.size() == refPlaylist.items.size()))
            {
               // A new ArrayList, so later reordering of one list does not reorder the other,
               // while the items are shared.
               refPlaylist.shuffledItems = new ArrayList<AudioItem>(this.playlist.shuffledItems);
               copyShuffledItems = true;
            }
            if (! copyShuffledItems)
               refPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(playbackOrder);

      // update Shared Preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            String modeName = playbackOrder.name();
            ed.putString("PLAYLIST_MODE", modeName);
            ed.commit();
         }
      }

      // show toast
      if (showInToast != null && showInToast.length() > 0)
         this.showToast(showInToast);
   }

   private void updateTrackInfo(AudioItem item, PlaybackResult metaData)
   {
      String shoutcast;
      // A result is used only when it is not the very object PlaybackResult.empty() returns, since
      // the comparison is by reference.
      if (metaData != null && metaData != PlaybackResult.empty())
      {
         String lineSeparator = System.getProperty("line.separator");

         // Example: title "Radio" with summary "Jazz" gives "Radio", a blank line, then "Jazz"; an
         // empty summary keeps the title alone.
         this.trackInfoTitle = (metaData.getSummary().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getSummary() : item.title);

         // Five lines joined by the platform line separator: online or offline, current and unique
         // listeners, peak, maximum and bitrate.
         shoutcast = getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                     getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator +
                     getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator +
                     getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator +
                     getString(R.string.metadata_bitrate, metaData.bitrate);
      }
      else
      {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      // Artist, album and year are cleared so the dialog hides those sections for these items.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   void showTrackInfo(final AudioItem item, final PlaybackResult metaData)
   {
      // The pending state is cleared right away; the dialog work is posted to the UI handler.
      this.pendingTask = null;
      this.pendingItem = null;

      if (this.uiHandler != null)
         this.uiHandler.post(
                 new Runnable()
                 {
                    @Override
                    public void run()
                    {
                       // The progress dialog is discarded before the info dialog opens, and a
                       // fresh dialog starts at the top.
                       removeDialog(3);
                       updateTrackInfo(item, metaData);
                       Audio569399.this.trackInfoScrollY = 0;
                       Audio569399.this.showingTrackInfo = true;
                       showDialog(2);
                       Audio569399.this.isNewHtml(item.path);
                    }
                 }
         );
   }

   private void setTrackTitle(String title)
   {
      // Recorded even when no view exists yet, so onSaveInstanceState keeps the latest title.
      this.statusText = title;

      if (this.trackTitleView == null)
         this.trackTitleView = (TextView)findViewById(R.id.track_title);
      if (this.trackTitleView != null)
         this.trackTitleView.setText(title);
   }

   private void setTotalTimeText(String timeText)
   {
      // Looked up lazily, like the current-time view below.
      if (this.totalTimeView == null)
         this.totalTimeView = (TextView)findViewById(R.id.time_total);
      if (this.totalTimeView != null)
         this.totalTimeView.setText(timeText);
   }

   private void setCurrentTimeText(String timeText)
   {
      if (this.currentTimeView == null)
         this.currentTimeView = (TextView)findViewById(R.id.time_current);
      if (this.currentTimeView != null)
         this.currentTimeView.setText(timeText);
   }

   // Brings the cache state of each playlist item in line with the files on storage and the player
   final class RefreshCacheTask extends AsyncTask
   {
      Audio569399 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist playlist = activity.playlist;
         boolean changed = false;
         if (playlist != null && activity.audioCacheService != null)
         {
            String externalStorageState = Environment.getExternalStorageState();
            // Read-only storage counts as available because only the presence of cached files
            // matters here.
            boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
            boolean connected = ConnectivityChecker.isConnected();
            if (activity.audioService != null)
            {
               boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem;
               // When another playlist is active, AudioItem.none() stands for the current item, so
               // no row counts as current.
               if (playlistIsActive)
                  currentItem = activity.audioService.getCurrentItem();
               else
                  currentItem = AudioItem.none();
               int size = activity.playlist.size();
               for (int index = 0; index < size && ! isCancelled(); index++)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     String path = item.path;
                     boolean isCurrent;
                     // Rows are matched to the player's item by AudioItem.getFileName of both
                     // paths, ignoring case; a missing path on either side means not current.
                     if (currentItem != null && item.path != null && currentItem.path != null)
                        isCurrent = AudioItem.getFileName(item.path).equalsIgnoreCase(AudioItem.getFileName(currentItem.path));
                     else
                        isCurrent = false;

                     if (activity.audioCacheService.isCached(path))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        // Downloaded entries whose file is gone or storage is unavailable are made
                        // non-evictable. Entries marked DOWNLOADED but not downloaded become
                        // evictable when the file exists, or drop to NONE when it does not.
                        if (cacheItem.downloaded)
                        {
                           if (! (storageAvailable && activity.cacheFileExists(cacheItem.filePath)))
                           {
                              activity.audioCacheService.setEvictable(path, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                           if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                              activity.audioCacheService.setEvictable(path, true);
                           else
                              activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                           changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // With a connection, queued cacheable non-live items start downloading;
                        // PLAYING or STREAMING entries that are no longer the active current track
                        // are reset to STOPPED.
                        if (connected && status == CacheItem.CacheStatus.QUEUED)
                        {
                           if (item.isCacheable() && ! item.trackType.isLive())
                              activity.audioCacheService.download(item.path);
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                && (! playlistIsActive || ! isCurrent))
                        {
                           activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }

                     // The active current row mirrors the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and no change otherwise.
                     if (playlistIsActive && isCurrent)
                     {
                        CacheItem.CacheStatus playerStatus;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              playerStatus = CacheItem.CacheStatus.STREAMING;
                           else
                              playerStatus = CacheItem.CacheStatus.PLAYING;
                        }
                        else
                        {
                           if (! activity.audioService.isPaused())
                              continue;
                           playerStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        activity.audioCacheService.setStatus(path, playerStatus);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the file checks run; no row is treated as playing.
               int size = activity.playlist.size();
               for (int index = 0; index < size && ! isCancelled(); index++)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     String path = item.path;
                     if (activity.audioCacheService.isCached(path))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        if (cacheItem.downloaded)
                        {
                           if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                              continue;
                           activity.audioCacheService.setEvictable(path, false);
                        }
                        else
                        {
                           if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                              continue;
                           if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                              activity.audioCacheService.setEvictable(path, true);
                           else
                              activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         // The Boolean boxes the flag for the untyped AsyncTask result.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // Rows are redrawn only for an uncancelled run that changed something while the list
         // still exists.
         if (! isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
