/*
 * Runs a music player screen for one playlist. It builds or loads the playlist, shows it in a
 * RecyclerView and drives playback by sending intents to a bound AudioService, while the seek bar,
 * time labels, title and play/pause buttons mirror that service's state. Loading, saving and
 * expanding the playlist go through Audio269654_PlaylistManager, which answers with broadcasts and
 * hands the resulting Playlist over through its static current-playlist slot. A second bound
 * service, AudioCacheService, keeps per-track download state, and CacheSyncTask reconciles that
 * state with the playlist and the now-playing item after each bind. Both services are bound and
 * the receivers registered in onStart and released in onStop, so most service calls are guarded by
 * null checks; shuffle and repeat modes persist in a shared-preferences file and are pushed to
 * both the local and the service playlist.
 */
package com.velvavo.lgusndapplroffln;

import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * The activity passes itself into the adapter built in setupPlaylistRecycler as the handler for
 * row clicks and row context menus. Many view fields below are looked up lazily with findViewById
 * and set back to null in onStop, so the next use looks them up again against the current layout.
 */
public class Audio269654 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   private static boolean sRetainedFlag = true;
   /**
    * One checker shared by every instance of this activity; isParentReachable delegates to it.
    */
   private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
   private int toolbarSwatchColor;
   /**
    * Holds the last text passed to setTrackTitle. onSaveInstanceState saves it and onCreate
    * reapplies it, and the Stopped handling compares it with the no_track string before blanking
    * the title.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * Each receiver field is non-null only between registration and unregistration: onStart creates
    * and registers it when null, and onStop unregisters it and sets it back to null.
    */
   private Audio269654.AudioServiceReceiver audioServiceReceiver;
   private boolean audioCacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private Audio269654.PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Started each time the cache service connects, and cancelled and dropped in onStop.
    */
   private Audio269654.CacheSyncTask cacheStatusTask;
   /**
    * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled by
    * onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState
    * while the dialog shows, reapplied after the description is laid out, and reset to 0 for each
    * newly fetched track.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the track info dialog; a null or empty value hides that section's heading,
    * separator line and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is up. It is saved across recreation
    * so onCreate can tell that a fetch was underway, and it is cleared on cancel, on failure or
    * when the result is delivered.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata, asset or file info task; kept so that cancelling dialog 3 or onDestroy
    * can stop it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last live stream whose metadata fetch reported an error; a later request for the
    * same URI skips the network fetch and shows empty metadata. Volatile makes a write from any
    * thread visible to the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True when Playlist.isExpandable reports that the resource track list must go through the
    * playlist manager. It decides between manager-based loading and building the playlist directly
    * in onCreate, and it gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When set, onServiceConnected or setupPlaylistRecycler starts track 0 and then clears it.
    */
   private boolean refreshPending;
   private boolean retainingInstance;
   protected RecyclerView playlistRecycler;
   protected LinearLayoutManager playlistLayoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made while the refresh menu item did not exist yet;
    * onCreateOptionsMenu expands the item once it finds the flag set.
    */
   private boolean refreshSpinnerActive;
   /**
    * Decides whether the options menu keeps the refresh item; it is set when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
    * only when it is set, and both the OK button and cancelling clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheSession cacheClient;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   int appLabelRes = -1;
   /**
    * Request type (1 ringtone, 2 notification, 3 alarm) and playlist position kept while a
    * permission flow runs; -1 means none. They carry the request through the system settings
    * screen or the runtime permission prompt, whose results arrive in onActivityResult or
    * onRequestPermissionsResult.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionPosition = -1;
   private PlayerType podcastPreferenceMode = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast.
    */
   private Toast toast = null;
   /**
    * applyColorTheme replaces these initial values when the toolbar theme or a swatch color
    * supplies one.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBindRequested is set when bindService is called and serviceBound when the connection
    * arrives. onStart checks both so it does not bind a second time while the first bind is still
    * pending, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * These flags gate the ringtone, notification, alarm and share entries of the row context menu
    * and their handlers in onContextItemSelected.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationSoundAllowed = true;
   private boolean alarmSoundAllowed = true;
   private boolean shareAllowed = true;
   /**
    * Gates the share item of the options menu.
    */
   private boolean shareMenuVisible = true;
   /**
    * Flipped on every blink tick to alternate the current-time label.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity. Dialog changes are posted to it so they
    * run after the current callback returns.
    */
   private final Handler mainHandler = new Handler();
   private int displayRotation = -1;
   /**
    * Connection for the playback service. On connect it caches the service, refreshes the controls
    * and starts blinking if playback is paused. It then reconciles playlists: the activity adopts
    * the service's instance when both hold the same content, or hands its own playlist over when
    * the service has none.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
         ServiceBinder asb = (ServiceBinder)binder;
         Audio269654.this.audioService = (AudioService)asb.serviceRef.get();
         Audio269654.this.serviceBound = true;
         Audio269654.this.updatePlaybackControls();
         // A paused service makes the current-time label blink, matching what the Paused broadcast
         // does.
         if(Audio269654.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if(Audio269654.this.BlinkTask != null) {
               Audio269654.this.BlinkTask.start();
            }
         }

         if(Audio269654.this.playlist != null && Audio269654.this.audioService != null) {
            Playlist servicePlaylist = Audio269654.this.audioService.getPlaylist();
            // If the service already holds tracks, the activity adopts the service's instance only
            // when isSameAs matches. A different non-empty playlist is left alone on both sides.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio269654.this.playlist.isSameAs(servicePlaylist)) {
                  // From here on, isSameAs and isSameInstance checks elsewhere compare against this
                  // shared instance.
                  Audio269654.this.playlist = servicePlaylist;
                  Audio269654.this.audioService.startIndex = 0;
                  Audio269654.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio269654.this.playlistRecycler.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // An absent or empty service playlist is replaced with the activity's, so Play and
               // the row actions work on this list.
               Audio269654.this.audioService.setPlaylist(Audio269654.this.playlist);
               Audio269654.this.audioService.startIndex = 0;
               Audio269654.this.audioService.setAutoPlay(false);
            }

            // A pending refresh starts the first track once the service is available.
            if(Audio269654.this.refreshPending) {
               Audio269654.this.playTrackAt(0);
               Audio269654.this.refreshPending = false;
            }
         }

         // The indicators are drawn from the saved preferences rather than from the service, so
         // they show the stored choice.
         Playlist.ShuffleMode savedShuffle = Audio269654.this.getSavedShuffleMode();
         Audio269654.this.updateShuffleIndicator(savedShuffle);
         Playlist.RepeatMode savedRepeat = Audio269654.this.getSavedRepeatMode();
         Audio269654.this.updateRepeatIndicator(savedRepeat);
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
         // Clearing serviceBound lets the next onStart or playTrackAt bind again; the audioService
         // reference itself is cleared only in onDestroy.
         Audio269654.this.serviceBound = false;
      }
   };
   /**
    * Connection for the cache service. Each connect selects this screen's cache file and starts a
    * new CacheSyncTask.
    */
   private ServiceConnection ServiceBinding = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
         ServiceBinder asb = (ServiceBinder)binder;
         Audio269654.this.audioCacheService = (AudioCacheService)asb.serviceRef.get();
         Audio269654.this.audioCacheBound = true;
         // Every cache query in the sync task works against this selected cache, so the selection
         // has to happen before the task starts.
         Audio269654.this.audioCacheService.selectCache("Audio269654_cache.dat");
         // Bring the cache states of the playlist's items in line with the selected cache
         Audio269654.this.cacheStatusTask = new Audio269654.CacheSyncTask();
         // The task reads the playlist and both services through this field, so it must be set
         // before execute.
         Audio269654.this.cacheStatusTask.activity = Audio269654.this;
         Audio269654.this.cacheStatusTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
         Audio269654.this.audioCacheBound = false;
         Audio269654.this.cacheClient = null;
      }
   };
   /**
    * Tick action for the blink timer used while paused; it alternates the current-time label
    * between visible and invisible. blinkVisible starts false, so the first tick hides the label,
    * the second shows it, and so on. Because the timer can stop in either phase, every stop path
    * sets the label back to VISIBLE itself.
    */
   private BlinkTimer BlinkTask = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio269654.this.timeCurrentView != null) {
            if(Audio269654.this.blinkVisible) {
               Audio269654.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Audio269654.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            Audio269654.this.blinkVisible = !Audio269654.this.blinkVisible;
         }

      }
   });
   /**
    * Polls the service position and reschedules itself on the seek bar every 1000 ms, but only
    * while isPlaying holds, so a pause or stop ends the loop; updatePlaybackControls starts it
    * again. A position of -1 is passed to the bar unchanged while the label shows 0:00.
    */
   private Runnable seekUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio269654.this.audioService != null) {
            if(Audio269654.this.seekBar != null) {
               int currentPosition = Audio269654.this.audioService.getPosition();
               if(currentPosition != -1) {
                  Audio269654.this.seekBar.setProgress(currentPosition);
                  Audio269654.this.setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  Audio269654.this.seekBar.setProgress(currentPosition);
                  Audio269654.this.setCurrentTime("0:00");
               }

               if(Audio269654.this.audioService.isPlaying()) {
                  Audio269654.this.seekBar.postDelayed(Audio269654.this.seekUpdater, 1000L);
               }
            }

         }
      }
   };

   /**
    * Wires up the controls, then takes one of three playlist paths. It waits for a load already
    * running in the playlist manager, asks the manager to load the saved file for an expandable
    * playlist, or builds the playlist directly from resource arrays and binds it at once. Saved
    * state restores the track-info and refresh-menu flags before these paths run.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio269654_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because updatePlayButtons toggles them often; the
      // other buttons only need this activity as their click listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.playlistRecycler = (RecyclerView)this.findViewById(R.id.recycler);
      this.playlistRecycler.setHasFixedSize(true);
      this.playlistLayoutManager = new LinearLayoutManager(this);
      this.playlistRecycler.setLayoutManager(this.playlistLayoutManager);
      if(this.appLabelRes == -1) {
         this.appLabelRes = AppInfo.getLabelResource(this);
      }

      boolean showTrackInfo;
      // Keys match those written by onSaveInstanceState; missing keys read as null, false or 0.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was still running counts as showing track info; further down this makes
         // the playlist load pass a max age of 0.
         showTrackInfo = this.showingTrackInfo || this.pendingTrackInfoItem != null;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            // Reapplying the title through setTrackTitle also writes it back into statusText.
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         showTrackInfo = false;
      }

      // refreshPending always starts false here, before the branches below can reach
      // setupPlaylistRecycler, which reads it.
      this.refreshPending = false;
      // A load or expansion already running in the manager, for example after a rotation, is not
      // restarted; its result arrives as a broadcast. On a fresh start the expandable flag is
      // computed here, and otherwise it comes from the saved state.
      if(Audio269654_PlaylistManager.isLoading(this)) {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269654_track_types, R.array.Audio269654_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio269654_PlaylistManager.isExpanding(this)) {
            this.showRefreshSpinner();
         }
      } else {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269654_track_types, R.array.Audio269654_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A normal start passes a max age of 86400000, which is 24 hours in the milliseconds
            // the extra's key names. When track info is showing or pending, 0 is passed instead.
            long maxAge = !this.showingTrackInfo && !showTrackInfo?86400000L:0L;
            this.loadPlaylistFromFile(maxAge);
         } else {
            // A playlist that is not expandable is built synchronously from the four resource
            // arrays with the saved modes, so the list is ready without waiting for any broadcast.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio269654/playlist_752433_544913_269654";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio269654_track_files, R.array.Audio269654_track_titles, R.array.Audio269654_track_descriptions, R.array.Audio269654_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.getSavedShuffleMode();
            resourceExpander.repeatMode = this.getSavedRepeatMode();
            resourceExpander.className = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.setupPlaylistRecycler();
         }
      }

      this.setVolumeControlStream(3);
      LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.attach(this, adLayout);
      WindowManager wm = (WindowManager)this.getSystemService("window");
      Display disp = wm.getDefaultDisplay();
      if(disp != null) {
         this.displayRotation = disp.getRotation();
      }

      // -1 makes applyColorTheme derive colors from the toolbar theme; onToolbarSwatchReady later
      // calls it again with the swatch's text color.
      this.applyColorTheme(-1);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the list scroll position and the playlist's state and index each time the screen
      // loses focus.
      this.savePlaylistPosition();
      this.retainingInstance = false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
      // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
      // access is now granted, the flow continues with the storage permission step using the saved
      // type and position; otherwise the pending request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
               this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionPosition);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, resultIntent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog while the info
    * loads. Cancelling dialog 3 cancels the running task and removes the dialog, so the next
    * showDialog(3) builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen the
         // dialog.
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
               Audio269654.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               Audio269654.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Removal only happens when a task is still registered; showTrackInfoFor clears the task
         // first and removes the dialog itself.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               if(Audio269654.this.trackInfoTask != null) {
                  Audio269654.this.trackInfoTask.cancel(true);
                  Audio269654.this.trackInfoTask = null;
                  Audio269654.this.pendingTrackInfoItem = null;
                  Audio269654.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * For dialog 2 it copies the trackInfo fields into the views and hides each section whose text
    * is null or empty. For dialog 3 it starts the fetch for pendingTrackInfoItem, so each
    * showDialog(3) triggers one fetch. With no pending item it posts the dialog's removal.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // The views are filled only while showingTrackInfo is true; showTrackInfoFor sets it
         // before calling showDialog(2).
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty title falls back to the track_has_no_title string rather than hiding the
               // title.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, status and description each follow the same pattern: show the
            // heading, the line and the text when the value is non-empty, otherwise set all three
            // to GONE.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new description text has been laid
                  // out.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio269654.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // A live item fetches server metadata by URI, an asset is read through an
         // AssetFileDescriptor, and any other item is read from its URI as a file. All three
         // routes end in showTrackInfoFor.
         final AudioItem item = this.pendingTrackInfoItem;
         if(item != null) {
            // A live stream whose URI failed on the previous attempt skips the fetch and gets
            // empty metadata straight away; isNewBadHtml also returns false for a null URI.
            if(item.type.isLive()) {
               if(this.isNewBadHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  MetadataFetchTask.ResultListener trackInfoHandler = new MetadataFetchTask.ResultListener() {
                     // Records the failing URI so that the next request for the same stream skips
                     // the network.
                     public final void onError(String html, int code) {
                        Audio269654.this.lastBadHtml = item.uri;
                     }

                     public final void onResult(AudioResult meta) {
                        Audio269654.this.showTrackInfoFor(item, meta);
                     }
                  };
                  MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoHandler);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfoFor(item, AudioResult.empty());
               }
            } else {
               this.pendingTrackInfoItem = item;
               TrackInfoListener trackInfoListener = new TrackInfoListener() {
                  public void onTrackInfo(AudioResult metadata) {
                     Audio269654.this.showTrackInfoFor(item, metadata);
                  }
               };
               // The asset path is prefixed with the playlist's folder when the folder is
               // non-empty: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
               // folder leaves "a.mp3".
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String url = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path = folder != null && !"".equals(folder)?folder + "/" + url:url;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio269654.this.removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                  this.trackInfoTask = fileTask;
                  fileTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio269654.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Removes share when shareMenuVisible is false and refresh when needRefreshAction is false.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareMenuVisible) {
         shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // When the refresh item is kept it is cached so showRefreshSpinner can expand it, and a
      // spinner requested before the menu existed is shown now.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinnerActive) {
            this.showRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Returns true for handled items, except the two shuffle entries, which report false and so
    * also reach the base class through the final call.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      Intent intent;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;
      // Refresh saves the scroll position first and then asks the manager to expand the playlist
      // again, which shows the spinner.
      case R.id.refresh:
         this.savePlaylistPosition();
         this.startPlaylistExpand();
         getEventName();
         this.getActivityTitleForAnalytics();
         result = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            result = true;
         } else {
            result = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            result = true;
         } else {
            result = false;
         }
         break;
      // The share text prefers the service's now-playing text, skipped when it equals the no_track
      // string. The item's URI is appended after a space when the item shows its URL. For example,
      // now-playing "Song" with URI U gives the listening_to text for "Song" followed by " U".
      case R.id.share:
         String shareText = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.showsUrl()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem track = this.playlist.getCurrentItem();
            shareText = this.buildNowPlayingText(track);
         }

         // If nothing else produced text, the app name is shared through the same listening_to
         // format.
         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
         }

         intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         result = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         result = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         result = false;
         break;
      // Stop is delivered to the service as its stop action through startService and is ignored
      // when no service is cached.
      case R.id.stop:
         if(this.audioService != null) {
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }

         result = true;
         break;
      default:
         result = false;
         break;
      }

      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Each time the menu opens, it checks the shuffle and repeat submenu entries that match the
    * saved preferences, so the menu stays in step with changes made through the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if(shuffleSubMenu != null) {
            int shuffleResId = this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
            MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleResId);
            if(shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            int repeatModeResId;
            switch(repeatMode) {
            case OFF:
               repeatModeResId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               repeatModeResId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatModeResId = R.id.repeat_mode_all;
               break;
            default:
               repeatModeResId = R.id.repeat_mode_off;
               break;
            }

            MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeResId);
            if(repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    * the item id carries the playlist position; onContextItemSelected decodes both. An invalid
    * position produces an empty menu, and a null item still gets the sound and share entries but
    * no info entry.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also requires telephony, as judged by hasTelephony.
         if(this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Reads the playlist position from the item id and dispatches on the group id. Besides the
    * groups built in onCreateItemContextMenu, it handles groups 11 to 19 for download, cancelling
    * a download, play, pause, stop, progress reset and deleting cached files.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();
      // An item id of -1 carries no position and goes to the base class.
      if(position == -1) {
         return super.onContextItemSelected(menuItem);
      }

      AudioItem itemUrl;
      switch(menuItem.getGroupId()) {
      case 1:
         // Setting a sound needs write-settings access first, requested through the system screen
         // when missing, and then the storage permission; both steps carry the type and position
         // along.
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(1, position);
            } else {
               this.requestWriteSettingsPermission(1, position);
            }
         }
         break;
      case 2:
         if(this.notificationSoundAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(2, position);
            } else {
               this.requestWriteSettingsPermission(2, position);
            }
         }
         break;
      case 3:
         if(this.alarmSoundAllowed) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(3, position);
            } else {
               this.requestWriteSettingsPermission(3, position);
            }
         }
         break;
      case 4:
         if(this.shareAllowed) {
            // shareIntent stays null when the playlist or the item is missing, so only the toast
            // appears.
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem sharedItem = this.playlist.getItem(position);
               if(sharedItem != null) {
                  String shareText = this.buildNowPlayingText(sharedItem);
                  if(shareText.length() == 0) {
                     shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Info is requested by storing the item and opening progress dialog 3; preparing that dialog
      // starts the fetch.
      case 6:
         if(this.playlist != null) {
            itemUrl = this.playlist.getItem(position);
            if(itemUrl != null) {
               itemUrl.type.isLive();
               this.pendingTrackInfoItem = itemUrl;
               this.showDialog(3);
            }
         }
         break;
      // Only downloadable, non-live items are downloaded. With the cache service bound the call is
      // direct, otherwise a DOWNLOAD intent starts the service with the URI. The last argument of
      // the direct call matches the AUTOPLAY extra of the fallback intent: true here and false in
      // group 12.
      case 11:
         if(this.playlist != null) {
            itemUrl = this.playlist.getItem(position);
            if(itemUrl != null && itemUrl.isDownloadable() && !itemUrl.type.isLive()) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.download(itemUrl.uri, false, true);
               } else {
                  Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemUrl.uri);
                  downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                  this.startService(downloadIntent);
               }

               getEventName();
               this.getActivityTitleForAnalytics();
            }
         }
         break;
      case 12:
         if(this.playlist != null) {
            itemUrl = this.playlist.getItem(position);
            if(itemUrl != null && itemUrl.isDownloadable() && !itemUrl.type.isLive()) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.download(itemUrl.uri, false, false);
               } else {
                  Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemUrl.uri);
                  downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               }
            }
         }
         break;
      // Cancelling needs the bound cache service; without it the selection does nothing.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            itemUrl = this.playlist.getItem(position);
            if(itemUrl != null) {
               this.audioCacheService.cancelDownload(itemUrl.uri);
            }
         }
         break;
      case 14:
         this.playTrackAt(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         break;
      case 15:
         this.playTrackAt(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         break;
      // Pause and stop act only when the service plays this very playlist and the position is
      // valid. The intents carry no position, so they affect whatever track the service has
      // current.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }
         break;
      // Resets saved progress for a track. When the service plays this playlist it also seeks to
      // 0, and the cache service stores progress 0 for the track's URI. The rows are redrawn only
      // if one of these steps ran.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean progressReset;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
               }

               progressReset = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
               progressReset = true;
            } else {
               progressReset = false;
            }

            if(progressReset) {
               RecyclerView.Adapter activeAdapter = this.playlistRecycler.getAdapter();
               if(activeAdapter != null) {
                  activeAdapter.notifyDataSetChanged();
               }
            }
         }
         break;
      case 19:
         if(this.playlist != null) {
            itemUrl = this.playlist.getItem(position);
            if(itemUrl != null) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(itemUrl.uri);
               } else {
                  Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemUrl.uri);
                  this.startService(deleteIntent);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * The request codes are the pending types 1 to 3 passed by requestStoragePermission, and type 3
    * maps to sound type 4 for setAsSound. The pending state is cleared whatever the outcome,
    * including for codes handed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPermissionPosition, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPermissionPosition, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingPermissionPosition, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingPermissionPosition = -1;
   }

   /**
    * Reads the player type preference, binds both services, registers the three receivers and
    * refreshes the controls.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
      // The playback service is bound with a START action and player type 0 in the intent. The
      // request flag stops a second bind from being issued before onServiceConnected arrives.
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, 1);
      }

      if(!this.audioCacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.ServiceBinding, 1);
      }

      // Each receiver is registered only while its field is null, so a repeated onStart without
      // onStop does not register it twice.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
         filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
         filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
         filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio269654.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio269654.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updatePlaybackControls();
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels the
    * cache sync, stops blinking with the label left visible, unbinds both services and unregisters
    * the receivers. The title view and seek bar are dropped so they are looked up again on return,
    * and the spinner is collapsed.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // The playlist reaches the manager through its static slot in savePlaylistFile; skipping
      // this while isSaving is true avoids starting a second save.
      if(this.playlistExpandable && !Audio269654_PlaylistManager.isSaving(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      if(this.BlinkTask != null) {
         this.BlinkTask.stop();
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      if(this.audioCacheBound) {
         this.unbindService(this.ServiceBinding);
         this.audioCacheBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Nulling trackTitleView also makes the next updatePlaybackControls rewrite the title from
      // the service.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshSpinner();
   }

   /**
    * Cancels an unfinished track info task and drops the service reference, since no later
    * callback may use this activity.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
   }

   /**
    * Only expandable playlists are refreshed, and the manager's last status decides how. After an
    * expansion it expands again; after a save it reloads the file with the 24 hour max age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio269654_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFromFile(86400000L);
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
    * only while it shows; otherwise the key is omitted and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      View scrollView;
      if(this.showingTrackInfo && this.trackInfoView != null) {
         scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * A status bar color of -1 means no swatch; any other value becomes the controls bar
    * background. The text color is always passed on, and -1 there makes applyColorTheme derive its
    * colors from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int statusBarColor, int textColor) {
      if(statusBarColor != -1) {
         this.toolbarSwatchColor = statusBarColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarSwatchColor);
         }
      }

      this.applyColorTheme(textColor);
   }

   /**
    * Routes the transport buttons to the service as action intents and toggles the shuffle and
    * repeat modes locally. Clicks with a null view are ignored.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            // Play hands this activity's playlist to the service and asks it to play the
            // playlist's current index, or index 0 when there is no playlist.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
               playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            // When the service is not playing this list, previous and next only move the local
            // cursor and redraw the rows, leaving playback untouched.
            if(this.isPlayingThisPlaylist()) {
               Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            String msg;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if(id == R.id.indicator_shuffle) {
               Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
               if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  msg = this.getString(R.string.audio_shuffle_is_on);
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
               } else {
                  msg = this.getString(R.string.audio_shuffle_is_off);
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
               }
            } else if(id == R.id.indicator_repeat) {
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
               // each step.
               Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
               switch(repeatMode) {
               case OFF:
                  msg = this.getString(R.string.repeating_current_song);
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                  break;
               case ONE_TRACK:
                  msg = this.getString(R.string.repeating_all_songs);
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                  break;
               case ALL_TRACKS:
                  msg = this.getString(R.string.repeat_is_off);
                  this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Negative positions are ignored; any other position starts that track.
    */
   @Override
   public void onItemClick(int position) {
      if(position >= 0) {
         this.playTrackAt(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Asks the playlist manager service to load the JSON file. The answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and the latter triggers an
    * expansion. maxAge is forwarded as given.
    */
   private void loadPlaylistFromFile(long maxAge) {
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.LOAD", null, this, Audio269654_PlaylistManager.class);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269654_playlist.json");
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * The playlist travels through the manager's static current-playlist slot rather than the
    * intent, so it is stored before the service is started.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.SAVE", null, this, Audio269654_PlaylistManager.class);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269654_playlist.json");
      Playlist temp = this.playlist;
      Audio269654_PlaylistManager.setCurrentPlaylist(temp);
      this.startService(intent);
   }

   /**
    * Seeds the manager with a playlist built without any tracks added, carrying this activity's
    * id, modes and class name, and passes the resource array ids to expand from.
    * SAVE_AFTER_EXPANDING asks the manager to write the file as well. The spinner stays until
    * PLAYLIST_EXPANDED arrives, or an ERROR with status ERROR_EXPANDING.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269654_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio269654/playlist_752433_544913_269654";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getSavedShuffleMode();
      expander.repeatMode = this.getSavedRepeatMode();
      expander.className = this.getClass().getName();
      Playlist playlist = expander.build();
      Audio269654_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269654_track_files);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269654_track_titles);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269654_track_descriptions);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269654_track_types);
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269654_playlist.json");
      intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshSpinner();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, so the recycler
    * keeps its state. It scrolls to the listIndex stored by savePlaylistPosition, with 0 when none
    * is stored.
    */
   private void setupPlaylistRecycler() {
      if(this.playlistRecycler != null) {
         PlaylistAdapter adapter;
         if(this.playlistRecycler.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269654);
            this.playlistRecycler.setAdapter(adapter);
         } else {
            adapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences state = this.getPreferences(0);
         if(state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if(this.playlistLayoutManager != null) {
               this.playlistLayoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending refresh starts track 0 when the service is stopped, or paused on a different
         // playlist, because && binds tighter than ||. The flag is cleared either way.
         if(this.refreshPending && this.playlist != null && this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean isSamePlaylist = this.playlist.isSameAs(servicePlaylist);
            if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
               this.playTrackAt(0);
            }

            this.refreshPending = false;
         }
      }

   }

   /**
    * Reads PLAYLIST_MODE from the shared preference file, defaulting to SEQUENTIAL. valueOf either
    * returns a constant or throws, for example IllegalArgumentException for an unknown stored
    * name, so the fallbacks to the playlist, the service and SEQUENTIAL only run when the
    * preferences object is null.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
      if(prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Same scheme as getSavedShuffleMode for REPEAT_MODE, defaulting to OFF.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
      if(prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Stores in this activity's private preferences the first fully visible row, with -1 (no such
    * row) turned into 0, plus the playlist's playback state name and current index. commit writes
    * synchronously, so the values are stored before the caller continues.
    */
   private void savePlaylistPosition() {
      if(this.playlistLayoutManager != null) {
         int listIndex = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
               prefsEdit.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  prefsEdit.putString("playerState", this.playlist.playbackState.name());
                  prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEdit.commit();
            }
         }
      }

   }

   /**
    * Compares content through isSameAs, not identity; most updates driven by the service,
    * including the receiver, are gated on it.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * True for a non-null URI other than the last one whose metadata fetch failed. A null URI never
    * counts as new, so a live item without a URI gets empty metadata.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   /**
    * True only with the cache service bound, a non-empty URL and a file present at the cache path
    * the service reports for it.
    */
   private boolean checkCachedItemExists(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
   }

   /**
    * Final step of a track info fetch. It clears the task state at once, then on the main handler
    * closes progress dialog 3, fills the text fields and resets the scroll. showingTrackInfo is
    * set before showDialog(2) because onPrepareDialog fills the dialog only when that flag is set.
    */
   void showTrackInfoFor(final AudioItem item, final AudioResult metadata) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio269654.this.removeDialog(3);
               Audio269654.this.showTrackInfo(item, metadata);
               Audio269654.this.trackInfoScrollY = 0;
               Audio269654.this.showingTrackInfo = true;
               Audio269654.this.showDialog(2);
               Audio269654.this.isNewBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * With real metadata, a non-empty song title is appended after a blank line: item "Radio One"
    * and song "Tune" give "Radio One", two line separators, then "Tune". The status block puts
    * online state, current and unique listeners, peak, maximum and bitrate on separate lines.
    * Artist, album and year are always emptied, so those sections stay hidden, and the description
    * comes from the item.
    */
   private void showTrackInfo(AudioItem item, AudioResult metadata) {
      // The reference check against AudioResult.empty() depends on empty() returning a shared
      // instance. A separately built empty value would take the first branch.
      if(metadata != null && metadata != AudioResult.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         // status is treated as a flag: any nonzero value reads as online.
         this.trackInfoShoutcast = (metadata.status != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
      } else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service or a new playlist. When the service holds no playlist, the
      // new one is handed over without any index matching.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service already holds this exact instance its index is already right, so only
            // the playback state is copied. Otherwise the service must hold equal content, or the
            // method returns and leaves the service's playlist in place.
            if(!servicePlaylist.isSameInstance(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Keeps the service playlist's index when it points at the service's current item;
               // otherwise it searches the new playlist for that item, first by item and then by
               // URI. For example, with a service index of -1 and the playing item at position 5
               // of the new list, 5 becomes the new current index.
               int serviceIndex = servicePlaylist.getCurrentIndex();
               if(serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                  AudioItem serviceItem = this.audioService.getCurrentItem();
                  if(serviceItem != null) {
                     serviceIndex = newPlaylist.indexOf(serviceItem);
                     if(serviceIndex == -1) {
                        serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     serviceIndex = -1;
                  }
               }

               if(newPlaylist.isValidIndex(serviceIndex)) {
                  newPlaylist.setCurrentIndex(serviceIndex);
               }
            }

            // Copying the service's playback state lets the rows show whether the current track is
            // playing or paused.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * Moves the cursor, then starts the service on this playlist at index. trackTitleView is
    * cleared so the next updatePlaybackControls rewrites the title. If the service is not bound
    * yet, it binds with the same play intent, and the controls refresh on connect.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // The item is looked up through the adapter, so nothing plays before setupPlaylistRecycler
      // has installed one; an index with no item also plays nothing.
      PlaylistAdapter plAdapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
      AudioItem item = null;
      if(plAdapter != null) {
         item = plAdapter.getItem(index);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
         this.startService(playIntent);
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(playIntent, this.audioServiceConnection, 1);
         } else {
            this.updatePlaybackControls();
         }
      }

   }

   /**
    * Syncs the seek bar, times, title and buttons with the service. The bar is disabled unless the
    * service plays this playlist. With a loaded track it sets the maximum to the duration and
    * starts the polling loop while playing; without one, progress goes to 0. The seek listener is
    * installed again on each call.
    */
   private void updatePlaybackControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               // A position or duration of -1 means none is known yet; the bar and labels fall
               // back to 0 and 0:00.
               int progress = this.audioService.getPosition();
               if(progress != -1) {
                  this.seekBar.setProgress(progress);
                  this.setCurrentTime(TimeFormatter.format(progress));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // User drags seek the service only while it plays this playlist; the current-time
            // label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio269654.this.audioService != null) {
                     if(Audio269654.this.isPlayingThisPlaylist()) {
                        Audio269654.this.audioService.seekTo(progress);
                     }

                     Audio269654.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Stores the text in statusText even when the view is missing, so onSaveInstanceState still
    * keeps it.
    */
   private void setTrackTitle(String trackTitle) {
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   /**
    * The time labels are found lazily; timeCurrentView is also the view the blink tick toggles.
    */
   private void setCurrentTime(String currentTime) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(currentTime);
      }

   }

   private void setTotalTime(String totalTime) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(totalTime);
      }

   }

   /**
    * Exactly one of play and pause ends up visible when both exist: pause only when isPlaying is
    * passed and the service plays this playlist, otherwise play.
    */
   private void updatePlayButtons(boolean isPlaying) {
      boolean isPlayingThisPlaylist = isPlaying && this.isPlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(isPlayingThisPlaylist) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(isPlayingThisPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Applies the mode to the local playlist, shuffling it when SHUFFLE, and then to the service's
    * playlist. The mode is persisted as PLAYLIST_MODE for getSavedShuffleMode and announced by
    * toast when msg is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's playlist is reshuffled only when its order differs from the local one, or
         // when there is no local playlist.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if(prefsEdit != null) {
            prefsEdit.putString("PLAYLIST_MODE", mode.name());
            prefsEdit.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * Pushes the mode to the service and the local playlist, updates the indicator and persists it
    * as REPEAT_MODE for getSavedRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if(prefsEdit != null) {
            prefsEdit.putString("REPEAT_MODE", mode.name());
            prefsEdit.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * SEQUENTIAL and any other mode reset the icon and use the secondary color. SHUFFLE only
    * retints with the primary color and keeps the current drawable.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(indicatorShuffle != null) {
         switch(mode) {
         case SEQUENTIAL:
            indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicatorShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one icon and the other modes use the plain icon. Active
    * modes take the primary color and OFF the secondary. In ALL_TRACKS the second setColorFilter
    * call replaces the first.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicatorRepeat != null) {
         switch(repeatMode) {
         case OFF:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicatorRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicatorRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The checks run in order: external storage must report "mounted", the playlist must exist, the
    * index must be valid with a non-null item, the track must not be live, and a ringtone (type 1)
    * needs telephony. Only then does it start SetRingtoneService with the item, the playlist
    * folder and the type, and SetRingtoneReceiver listens for its broadcasts.
    */
   private void setAsSound(int index, int soundType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            }

            if(item == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.type.isLive()) {
               String soundTypeName = this.getSoundTypeName(soundType);
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
            } else if(!this.hasTelephony() && soundType == 1) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(ringtoneIntent);
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String soundTypeName = this.getSoundTypeName(soundType);
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Stores the pending request. With WRITE_EXTERNAL_STORAGE already granted it sets the sound at
    * once, mapping type 3 to sound type 4, and clears the pending state. Otherwise the permission
    * is requested with the type as request code, so onRequestPermissionsResult can finish the job.
    */
   private void requestStoragePermission(int type, int item) {
      this.pendingPermissionRequest = type;
      this.pendingPermissionPosition = item;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
         switch(type) {
         case 1:
            this.setAsSound(item, 1);
            break;
         case 2:
            this.setAsSound(item, 2);
            break;
         case 3:
            this.setAsSound(item, 4);
            break;
         default:
            break;
         }

         this.pendingPermissionRequest = -1;
         this.pendingPermissionPosition = -1;
      } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
         String message = this.getString(R.string.file_save_permission_request);
         this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio269654.this.pendingPermissionRequest = -1;
                  Audio269654.this.pendingPermissionPosition = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio269654.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269654.this.pendingPermissionRequest);
                  break;
               default:
                  Audio269654.this.pendingPermissionRequest = -1;
                  Audio269654.this.pendingPermissionPosition = -1;
               }

            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio269654.this.pendingPermissionRequest = -1;
               Audio269654.this.pendingPermissionPosition = -1;
            }
         });
      } else {
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }

   }

   /**
    * Explains the need first. Yes opens the system write-settings screen for this package with
    * request code 50, which onActivityResult picks up; No or cancel drops the pending request.
    */
   private void requestWriteSettingsPermission(int type, int item) {
      this.pendingPermissionRequest = type;
      this.pendingPermissionPosition = item;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio269654.this.pendingPermissionRequest = -1;
               Audio269654.this.pendingPermissionPosition = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
               Audio269654.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio269654.this.pendingPermissionRequest = -1;
               Audio269654.this.pendingPermissionPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio269654.this.pendingPermissionRequest = -1;
            Audio269654.this.pendingPermissionPosition = -1;
         }
      });
   }

   /**
    * Yes and No share one listener, which tells them apart by its which argument.
    */
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Reuses one Toast, so quick successive mode changes update the text being shown instead of
    * queueing several toasts. Empty text shows nothing.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * A color of -1 derives primaryColor from the toolbar theme's primary text color, left
    * unchanged when the theme attribute resolves to 0; any other value is used directly.
    * secondaryColor starts as the primary and is replaced by the theme's secondary text color
    * derived from it. Transport buttons and labels get the primary color, and the shuffle and
    * repeat indicators the secondary until their update methods retint them.
    */
   private void applyColorTheme(int toolbarColor) {
      if(toolbarColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.primaryColor = toolbarColor;
      }

      this.secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeView != null) {
         currentTimeView.setTextColor(this.primaryColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeView != null) {
         totalTimeView.setTextColor(this.primaryColor);
      }

   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Parent class names come from a resource array, and isParentReachable asks the shared static
    * checker.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return sParentHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Expands the refresh item's action view when the menu exists. Otherwise it records the request
    * in refreshSpinnerActive, which onCreateOptionsMenu honors once the item is found.
    */
   private void showRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinnerActive = false;
      } else {
         this.refreshSpinnerActive = true;
      }

   }

   /**
    * Collapses the item if present and always clears the deferred request, so a later menu
    * creation shows no spinner.
    */
   private void hideRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshSpinnerActive = false;
   }

   /**
    * Below M there is no runtime write-settings grant, so the result is true; from M on it asks
    * Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean result;
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         result = true;
      } else {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Assumes telephony when the manager is unavailable; only a phone type of 0 gives false.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      boolean result = true;
      if(tm != null && tm.getPhoneType() == 0) {
         result = false;
      }

      return result;
   }

   /**
    * Always yields "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio269654_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Maps the sound types used by setAsSound (1, 2 and 4) to display names; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      String name;
      switch(type) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   // Builds "title (artist, album, year)" plus the URL when the item shows it.
   private String buildNowPlayingText(AudioItem item) {
      String streamTitle;
      if(item != null) {
         streamTitle = item.title;
         if(streamTitle != null && streamTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)";
            // with only a year it is "Song (1999)", and with no extra fields the title stays bare.
            if(hasArtist || hasAlbum || hasYear) {
               String s = streamTitle + " (";
               if(hasArtist) {
                  s = s + artist;
                  if(hasAlbum) {
                     s = s + ", " + album;
                  }

                  if(hasYear) {
                     s = s + ", " + year;
                  }
               } else if(hasAlbum) {
                  s = s + album;
                  if(hasYear) {
                     s = s + ", " + year;
                  }
               } else if(hasYear) {
                  s = s + year;
               }

               streamTitle = s + ")";
            }

            if(item.showsUrl()) {
               if(streamTitle.length() > 0) {
                  streamTitle = streamTitle + " ";
               }

               streamTitle = streamTitle + item.uri;
            }
         } else {
            // Without a title the URI stands in, or an empty string when the URI is empty too; in
            // every case the result passes through the listening_to format.
            String url = item.uri;
            if(url != null && url.length() > 0) {
               streamTitle = item.uri;
            } else {
               streamTitle = "";
            }
         }
      } else {
         streamTitle = "";
      }

      return this.getString(R.string.listening_to, streamTitle);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies results from the playlist manager. For LOADED and EXPANDED it first decides whether
    * the service should take the new playlist, then adopts the manager's current playlist with the
    * saved modes, syncs it into the service and rebinds the list. NOT_LOADED starts an expansion,
    * SAVED is ignored, and ERROR hides the spinner when its status is ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean isPlaying = true;
         String action = intent.getAction();
         if("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist field is replaced, so it compares the service with the
            // old playlist. The service takes the new one when it exists and holds no playlist or
            // an equal one.
            if(Audio269654.this.audioService == null || Audio269654.this.audioService.getPlaylist() != null && !Audio269654.this.audioService.getPlaylist().isSameAs(Audio269654.this.playlist)) {
               isPlaying = false;
            }

            Playlist.RepeatMode savedRepeatMode = Audio269654.this.getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio269654.this.getSavedShuffleMode();
            Playlist loadedPlaylist = Audio269654_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio269654.this.playlist = loadedPlaylist;
               Audio269654.this.playlist.repeatMode = savedRepeatMode;
               Audio269654.this.playlist.shuffleMode = savedShuffleMode;
               Audio269654.this.syncServicePlaylist(Audio269654.this.playlist);
               Audio269654.this.setupPlaylistRecycler();
               Audio269654.this.updateShuffleIndicator(Audio269654.this.getSavedShuffleMode());
               Audio269654.this.updateRepeatIndicator(Audio269654.this.getSavedRepeatMode());
               // Only the LOADED path writes the adopted playlist back to the file and refreshes
               // the controls below.
               Audio269654.this.savePlaylistFile();
               if(isPlaying) {
                  Audio269654.this.audioService.setPlaylist(Audio269654.this.playlist);
                  Audio269654.this.audioService.startIndex = 0;
               }

               Audio269654.this.updatePlaybackControls();
               // After a load, a paused service playing this playlist makes the time label blink,
               // as it does on connect.
               if(Audio269654.this.audioService != null && Audio269654.this.isPlayingThisPlaylist() && Audio269654.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if(Audio269654.this.BlinkTask != null) {
                     Audio269654.this.BlinkTask.start();
                  }
               }
            }
         } else if("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is built again from the resource arrays
            // through the manager.
            Audio269654.this.startPlaylistExpand();
         } else if("com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio269654.this.audioService == null || Audio269654.this.audioService.getPlaylist() != null && !Audio269654.this.audioService.getPlaylist().isSameAs(Audio269654.this.playlist)) {
               isPlaying = false;
            }

            Playlist.RepeatMode savedRepeatMode = Audio269654.this.getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio269654.this.getSavedShuffleMode();
            Playlist loadedPlaylist = Audio269654_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio269654.this.playlist = loadedPlaylist;
               Audio269654.this.playlist.repeatMode = savedRepeatMode;
               Audio269654.this.playlist.shuffleMode = savedShuffleMode;
               Audio269654.this.syncServicePlaylist(Audio269654.this.playlist);
               Audio269654.this.setupPlaylistRecycler();
               Audio269654.this.updateShuffleIndicator(Audio269654.this.getSavedShuffleMode());
               Audio269654.this.updateRepeatIndicator(Audio269654.this.getSavedRepeatMode());
               if(isPlaying) {
                  Audio269654.this.audioService.setPlaylist(Audio269654.this.playlist);
                  Audio269654.this.audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when the manager returned no playlist.
            Audio269654.this.hideRefreshSpinner();
         } else if(!"com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velvavo.lgusndapplroffln.Audio269654.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
            // unknown names; a missing extra is ignored.
            String playlistState = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
            if(playlistState != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio269654.this.hideRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Reacts to playback service broadcasts only while the service plays this playlist; otherwise
    * every action is ignored. STATE_CHANGED updates buttons, seek bar and blinking for each state
    * and then redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
    * title, ERROR shows its message as the title, and TRACK_CHANGED changes nothing here.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio269654.this.isPlayingThisPlaylist()) {
            if("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
               intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
               // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
               // or unknown name.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
               switch(playbackState) {
               // While a new track prepares, pause is shown early, any blinking stops and progress
               // is zeroed.
               case Preparing:
                  if(Audio269654.this.audioService != null) {
                     Audio269654.this.setTrackTitle(Audio269654.this.audioService.getNowPlayingText());
                  }

                  Audio269654.this.updatePlayButtons(true);
                  if(Audio269654.this.BlinkTask != null && Audio269654.this.timeCurrentView != null) {
                     Audio269654.this.BlinkTask.stop();
                     Audio269654.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if(Audio269654.this.seekBar != null) {
                     Audio269654.this.seekBar.setProgress(0);
                  }

                  Audio269654.this.setCurrentTime("0:00");
                  break;
               // The seek bar may have been dropped in onStop, so it is looked up again. The title
               // is blanked unless it already reads the no_track text.
               case Stopped:
                  if(Audio269654.this.seekBar == null) {
                     Audio269654.this.seekBar = (SeekBar)Audio269654.this.findViewById(R.id.seekbar);
                  }

                  if(Audio269654.this.seekBar != null) {
                     Audio269654.this.seekBar.setProgress(0);
                  }

                  Audio269654.this.setCurrentTime("0:00");
                  Audio269654.this.updatePlayButtons(false);
                  if(Audio269654.this.BlinkTask != null && Audio269654.this.timeCurrentView != null) {
                     Audio269654.this.BlinkTask.stop();
                     Audio269654.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if(Audio269654.this.statusText != null && !Audio269654.this.statusText.equals(Audio269654.this.getString(R.string.no_track))) {
                     Audio269654.this.setTrackTitle("");
                  }
                  break;
               // updatePlaybackControls reads the duration again and restarts the position polling
               // loop.
               case Playing:
                  Audio269654.this.updatePlaybackControls();
                  Audio269654.this.updatePlayButtons(true);
                  if(Audio269654.this.BlinkTask != null && Audio269654.this.timeCurrentView != null) {
                     Audio269654.this.BlinkTask.stop();
                     Audio269654.this.timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               // A paused state shows play and makes the current-time label blink until playback
               // resumes or stops.
               case Paused:
                  Audio269654.this.updatePlayButtons(false);
                  if(Audio269654.this.BlinkTask != null) {
                     Audio269654.this.BlinkTask.start();
                  }
                  break;
               default:
                  break;
               }

               // Rows are redrawn after every state change so each row's playing or paused marker
               // follows the service.
               RecyclerView.Adapter adapter = Audio269654.this.playlistRecycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
               // The seek position extra defaults to 0 when absent.
               if(Audio269654.this.seekBar != null) {
                  int seekTo = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                  Audio269654.this.seekBar.setProgress(seekTo);
                  Audio269654.this.setCurrentTime(TimeFormatter.format(seekTo));
               }
            } else if("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text becomes the no_track string. A non-empty one is blanked while the
               // service is stopped and the title does not already read no_track, matching the
               // Stopped case.
               String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
               if(nowPlayingText != null && nowPlayingText.length() != 0) {
                  if(Audio269654.this.audioService != null && Audio269654.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio269654.this.statusText != null && !Audio269654.this.statusText.equals(Audio269654.this.getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               } else {
                  nowPlayingText = Audio269654.this.getString(R.string.no_track);
               }

               Audio269654.this.setTrackTitle(nowPlayingText);
            } else if(!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
               if("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                  String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                  if(errorMessage != null) {
                     Audio269654.this.setTrackTitle(errorMessage);
                  }
               }
            }
         }

      }
   }

   /**
    * Background pass that brings the cache entries of the playlist in line with the files on disk
    * and with the service's current item, returning whether anything changed. The activity field
    * must be set before execute. The loops check isCancelled, so the cancel in onStop ends them
    * early.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio269654 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         boolean modified;
         if(activity.playlist != null && activity.audioCacheService != null) {
            // A downloaded flag survives only while caching is enabled and the cached file exists;
            // with caching off or the file gone, setDownloaded(false) is called and the pass
            // counts as modified.
            boolean deleteStaleFiles = CacheSettings.isCacheEnabled();
            boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               boolean containingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is the comparison
               // value, and the active-item updates below are skipped anyway because
               // containingPlaylist is false.
               AudioItem activeItem = containingPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
               int n = activity.playlist.size();
               modified = false;
               for(int i = 0; i < n && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     boolean isActiveItem = item.matches(activeItem);
                     if(activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if(cacheItem.downloaded && !(deleteStaleFiles && activity.checkCachedItemExists(url))) {
                           activity.audioCacheService.setDownloaded(url, false);
                           modified = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are downloaded when auto-download is on, but only
                        // downloadable, non-live items. Entries marked PLAYING or STREAMING that
                        // are not the service's current item are set to STOPPED.
                        if(autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLive()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!containingPlaylist || !isActiveItem)) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           modified = true;
                        }
                     }

                     // The current item's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. A stopped service leaves the entry unchanged.
                     if(containingPlaylist && isActiveItem) {
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              modified = true;
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              modified = true;
                           }
                        } else if(activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service, only the downloaded flags are checked.
               int n = activity.playlist.size();
               modified = false;
               for(int i = 0; i < n && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String url = item.uri;
                     if(activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded && !(deleteStaleFiles && activity.checkCachedItemExists(url))) {
                        activity.audioCacheService.setDownloaded(url, false);
                        modified = true;
                     }
                  }
               }
            }
         } else {
            modified = false;
         }

         return new Boolean(modified);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object obj) {
         Boolean modified = (Boolean)obj;
         // The rows are redrawn only when the pass was not cancelled and changed something.
         if(!this.isCancelled() && modified && activity.playlistRecycler != null) {
            RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
