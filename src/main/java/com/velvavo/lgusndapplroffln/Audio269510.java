/*
 * Runs a music-playlist screen. It builds or loads a Playlist from track resource arrays, shows it
 * in a RecyclerView, and drives playback by binding to AudioService and sending it action intents.
 * onStart binds the playback and cache services and registers three broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so those links exist only between the
 * two calls. A playlist manager service loads, expands and saves the list in the background and
 * reports back by broadcast; the activity then swaps in the new Playlist and hands it to the audio
 * service. Context-menu actions set a track as a sound through a chain of write-settings and
 * storage permission requests, share a text label, manage cached downloads, or fetch track
 * metadata for a two-step dialog, while shuffle and repeat modes live in shared preferences and
 * are reread whenever an indicator or menu is refreshed.
 */
package com.velvavo.lgusndapplroffln;

import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button wired in onCreate, and is passed to
 * PlaylistAdapter in refreshPlaylistView as both its item-click listener and its context-menu
 * listener, so row taps and long presses come back to onItemClick and onCreateItemContextMenu
 * below.
 */
public class Audio269510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  private static final String EVENT_CATEGORY = "Audio";  // DO NOT LOCALIZE

  // Constants
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;  // one day
  /**
   * These three ids serve both as runtime permission request codes and as values of
   * pendingPermissionRequest; requestStoragePermission and onRequestPermissionsResult map 1, 2 and
   * 3 to RingtoneManager's ringtone, notification and alarm types.
   */
  private static final int PERMISSION_REQUEST_ID_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ID_SET_ALARM_SOUND = 3;
  /**
   * Managed dialog ids for showDialog and onCreateDialog: the progress dialog appears first while
   * metadata is fetched, then showTrackInfo swaps it for the info dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code of the system write-settings screen; onActivityResult matches it to resume the
   * ringtone permission chain.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Delay in milliseconds between progressUpdater runs while the service reports it is playing.
   */
  private static final int UPDATE_POSITION_FREQUENCY_MILLISECS = 1000;

  // Properties
  private static boolean firstRun = true;
  /**
   * Static, so a single helper is shared by every instance of this screen; isParentReachable
   * consults it.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set when the playback connection reports the service; onServiceDisconnected only clears
   * serviceBound, and the reference is dropped in onDestroy.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection; read from the background CacheSyncTask as well as from the main
   * thread.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop, so its background loop
   * stops when the screen leaves the foreground.
   */
  private CacheSyncTask cacheSyncTask;
  private android.view.View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied in
   * onPrepareDialog after recreation.
   */
  int trackInfoScrollY;
  /**
   * These texts fill the info dialog's sections; fillTrackInfo writes them and onSaveInstanceState
   * carries them across recreation, and an empty or null value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as the parcelable "GettingTrackInfo", so a
   * recreated activity restarts the fetch when the progress dialog is prepared again;
   * showTrackInfo, a cancel or an asset open failure clears it.
   */
  AudioItem pendingTrackItem;
  /**
   * Whichever of MetadataFetchTask, AssetInfoTask or FileInfoTask is running, kept so that
   * cancelling the progress dialog or onDestroy can stop it.
   */
  TrackInfoTask metadataTask;
  /**
   * Volatile because it is read from the main thread while task callbacks may run elsewhere;
   * differsFromLastError compares a live stream URI against it, and the saved state carries it
   * under the key "LastBad7Html".
   */
  volatile String lastErrorHtml;
  /**
   * True when the track arrays must be expanded by the playlist manager service; only then is the
   * playlist loaded from, and saved to, the json file.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are ready; onServiceConnected
   * and refreshPlaylistView consume it and reset it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * Set while the activity hands over a retained instance during recreation and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  protected android.support.v7.widget.RecyclerView recyclerView;
  protected android.support.v7.widget.LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, null until onCreateOptionsMenu runs or when that menu drops the item.
   */
  private android.view.MenuItem refreshItem;
  /**
   * Remembers a startRefreshAnimation call that arrived before refreshItem existed, so
   * onCreateOptionsMenu can start the animation late; it is saved across recreation.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog's OK button or a cancel; it is saved so the
   * dialog content is refilled after recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession cacheCallbacks;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo, and share texts use it to get the
   * app name.
   */
  int appLabelRes = -1;
  /**
   * -1 means no ringtone request is in progress. This field holds one of the three permission ids,
   * and pendingRingtoneType holds the playlist index of the chosen track, not a RingtoneManager
   * type; both are set together and reset together to -1 when the chain ends.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;

  /**
   * Replaced in onStart with the player type stored in PodcastPreferences.
   */
  private PlayerType streamType = PlayerType.STREAM;

  // UI resources
  private android.widget.SeekBar seekBar;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing behind it.
   */
  private android.widget.Toast toast = null;
  private android.widget.TextView currentTimeView;
  private android.widget.TextView totalTimeView;
  private android.widget.TextView trackTitleView;

  /**
   * Tint colors for the control icons; applyThemeColors replaces both from the toolbar theme or
   * the palette swatch, and the shuffle and repeat indicators switch between them to show on and
   * off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
   */
  private android.widget.ImageButton playButton;
  private android.widget.ImageButton pauseButton;

  // Service binding state
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop unbinds, so onStart does not issue a
   * second bind while the first is still pending.
   */
  private boolean serviceBinding = false;
  /**
   * Switches for the context-menu entries; onCreateItemContextMenu and onContextItemSelected both
   * check them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Next visibility the blink runnable applies; it flips on each run.
   */
  private boolean blinkVisible = false;

  // Helpers
  private final android.os.Handler handler = new android.os.Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  // Event handlers
  private android.content.ServiceConnection playbackConnection = new android.content.ServiceConnection() {
    @Override
    public final void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
      // The binder is expected to be a ServiceBinder whose serviceRef leads to the AudioService
      // instance.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // A paused service means the current time should flash, matching what AudioServiceReceiver
      // does on a Paused broadcast.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null) blinkController.start();
      }

      if (playlist != null && audioService != null) {
        Playlist s = audioService.getPlaylist();
        // A service with no playlist or an empty one takes this screen's list; startIndex 0 and
        // auto-play off mean nothing starts until the user asks.
        if (s == null || s.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else
        if (playlist.isSameAs(s)) {
          playlist = s;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(s);
        }
        // A pending auto-play request starts track 0 now that the service can receive the play
        // intent.
        if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators are drawn from the stored preferences, not from the service's playlist.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(android.content.ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, it selects this screen's cache file and starts a
   * CacheSyncTask to match each playlist item's cache state with the player and the files on disk.
   */
  private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
    @Override
    public final void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectCache("Audio269510_cache.dat");
      // Bring the cache states of the playlist's items in line with the selected cache
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity through this field in doInBackground, so it must be set before
      // execute.
      cacheSyncTask.activity = Audio269510.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(android.content.ComponentName name) {
      cacheServiceBound = false;
      cacheCallbacks = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinkController = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(android.view.View.VISIBLE);
            } else {
              currentTimeView.setVisibility(android.view.View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;  // alternate between visible and invisible states
          }
        }
      }
  );

  /**
   * Reads the service position and reposts itself every 1000 ms only while the service reports
   * playing, so the loop ends by itself once playback pauses or stops; updateSeekBar starts it
   * again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, so the time text shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, UPDATE_POSITION_FREQUENCY_MILLISECS);
          }
        }
      }
    }
  };

  /**
   * Builds the share or display label for an item, wrapped in the listening_to string. With title
   * "Intro", no artist, album "Live" and year "1999" the inner label is "Intro (Live, 1999)"; if
   * showsUrl is true, " " and the URI follow. With no title it falls back to the URI, and with
   * neither it formats an empty label.
   */
  private String buildTrackLabel(AudioItem item) {
    String label;
    if (item != null && item.title != null && item.title.length() > 0) {
      label = item.title;
      String artist = item.artist;
      String album  = item.album;
      String year   = item.year;

      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum  = (album  != null && album.length() > 0);
      boolean hasYear   = (year   != null && year.length() > 0);

      // Only the parts present are joined with ", "; with artist "A" and year "1980" alone the
      // suffix is " (A, 1980)".
      if (hasArtist || hasAlbum || hasYear) {
        // Add something like: " (AC/DC, Back In Black, 1980)"
        label = label + " (";
        if (hasArtist) {
          label = label + artist;
          if (hasAlbum) {
            label = label + ", " + album;
          }
          if (hasYear) {
            label = label + ", " + year;
          }
        } else if (hasAlbum) {
          label = label + album;
          if (hasYear) {
            label = label + ", " + year;
          }
        } else if (hasYear) {
          label = label + year;
        }
        label = label + ")";
      }

      if (item.showsUrl()) {
        // Also add the URL
        if (label.length() > 0) {
          label = label + " ";
        }
        label = label + item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      label = item.uri;
    } else {
      label = "";
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Routes control buttons by view id. Play hands this playlist to the service and asks it to play
   * the current index; pause and stop send bare intents; previous and next go to the service only
   * when it plays this playlist, otherwise they move the local cursor and redraw the list; shuffle
   * toggles and repeat cycles.
   */
  @Override
  public void onClick(android.view.View view) {
    if (view != null) {
      int itemId = view.getId();
      if (itemId == R.id.play) {
        if (audioService != null) {
          // The playlist must be given to the service before the play intent, so the TRACK_INDEX
          // extra refers to this list; a null playlist sends index 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          android.content.Intent i = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          startService(i);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (itemId == R.id.pause) {
        if (audioService != null) {
          android.content.Intent i = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      } else if (itemId == R.id.stop) {
        if (audioService != null) {
          android.content.Intent i = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      } else if (itemId == R.id.prev) {
        // isPlayingCurrentPlaylist also guarantees audioService is non-null for the intent below.
        if (isPlayingCurrentPlaylist()) {
          android.content.Intent i = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.previous();
          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          android.content.Intent i = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (itemId == R.id.indicator_shuffle) {
        // Toggles between the two modes using the stored setting, not the playlist's field, as the
        // current state.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (itemId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = loadRepeatMode();
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new mode.
        switch (mode) {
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
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and that a ringtone is only set on a device with phone service;
   * each failure shows its own toast. Success starts SetRingtoneService with the item, the
   * playlist folder and the type, and SetRingtoneReceiver gets its reply.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType) {
    String folder = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(folder)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!(hasPhoneService() || ringtoneType != 1)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            android.content.Intent intent =
                new android.content.Intent(this, SetRingtoneService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their labels; any other value throws, and
   * startSetRingtone is only called with those three types.
   */
  private String getTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Returns true when no TelephonyManager is available, so only a device that reports
   * PHONE_TYPE_NONE counts as having no phone service.
   */
  private boolean hasPhoneService() {
    android.telephony.TelephonyManager telephonyService =
        (android.telephony.TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
    return (telephonyService == null ||
        telephonyService.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Negative positions are ignored, which covers RecyclerView's NO_POSITION of -1.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(android.view.ContextMenu menu, int pos) {
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled) menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled) menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled) menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1: {
          // Set ringtone
          if (ringtoneEnabled) {
            // Writable system settings lead straight to the storage permission step; otherwise the
            // write-settings screen comes first and onActivityResult resumes with the storage
            // step.
            if (canWriteSettings()) {
              // Still have to check for storage permission...
              requestStoragePermission(PERMISSION_REQUEST_ID_SET_RINGTONE, itemId);
            } else {
              // ... and the settings permission
              requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_RINGTONE, itemId);
            }
          }
          break;
        }
        case 2: {
          // Set notification sound
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              // Still have to check for storage permission...
              requestStoragePermission(PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND, itemId);
            } else {
              // ... and the settings permission
              requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND, itemId);
            }
          }
          break;
        }
        case 3: {
          // Set alarm sound
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              // Still have to check for storage permission...
              requestStoragePermission(PERMISSION_REQUEST_ID_SET_ALARM_SOUND, itemId);
            } else {
              // ... and the settings permission
              requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_ALARM_SOUND, itemId);
            }
          }
          break;
        }
        case 4: {
          // Share
          if (shareEnabled) {
            android.content.Intent shareIntent = null;
            if (playlist != null) {
              // A text/plain ACTION_SEND with the item's label; if the label comes out empty the
              // app name is used instead.
              AudioItem selectedItem = playlist.getItem(itemId);
              if (selectedItem != null) {
                String label = buildTrackLabel(selectedItem);
                if (label.length() == 0) {
                  label = getString(R.string.listening_to,
                      AppInfo.getAppName(this, appLabelRes));
                }
                shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");  // DO NOT LOCALIZE
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6:
          // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Only remote, non-live items are downloaded. With the cache service bound the call is
        // direct; otherwise an explicit DOWNLOAD intent with AUTOPLAY true reaches the same
        // service.
        case 11:
          // Download and play
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              if (selected.isRemote() && !selected.type.isLive()) {
                if (cacheService != null) {
                  cacheService.download(selected.uri, false, true);
                } else {
                  // Not connected to the cache service, so start the download with an explicit request.
                  android.content.Intent intent =
                      new android.content.Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                  intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                  startService(intent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        // Same checks as group 11, with auto-play off in both the direct call and the intent.
        case 12:
          // Download without playing
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              if (selected.isRemote() && !selected.type.isLive()) {
                if (cacheService != null) {
                  cacheService.download(selected.uri, false, false);
                } else {
                  // Not connected to the cache service, so start the download with an explicit request.
                  android.content.Intent intent =
                      new android.content.Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                  intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; without one this action does nothing.
        case 13:
          // Cancel download
          if (playlist != null && cacheService != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              cacheService.cancelDownload(selected.uri);
            }
          }
          break;
        // Groups 14 and 15 both start playback at the selected index through playTrackAt.
        case 14:
          // Play selected track
          playTrackAt(itemId);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          // Start playing from selected track
          playTrackAt(itemId);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause, stop and seek act on the service only when the selected row is the service's
        // current track in this same playlist.
        case 16:
          // Pause
          if (audioService != null && playlist != null) {
            boolean isCurrent =
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              android.content.Intent i = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        case 17:
          // Stop
          if (audioService != null && playlist != null) {
            boolean isCurrent =
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              android.content.Intent i = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        // For the current track the player seeks to 0 and the cached progress is reset; for
        // another track only the stored cache progress is reset, which needs the cache service.
        // The list redraws when either happened.
        case 18:
          // Seek to beginning
          if (audioService != null && playlist != null) {
            boolean seeked = false;
            boolean isCurrent =
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemId), 0);
              }
              seeked = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemId), 0);
                seeked = true;
              }
            }
            if (seeked) {
              android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes through the bound cache service, or through an explicit DELETE intent when it is
        // not bound.
        case 19:
          // Delete cached file
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(selected.uri);
              } else {
                // Not connected to the cache service, so delete the file with an explicit request.
                android.content.Intent intent =
                    new android.content.Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Before API 23 (M) the WRITE_SETTINGS check does not apply, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = android.provider.Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Records the pending request and track index, then asks for confirmation. Yes opens the system
   * write-settings screen for this package and onActivityResult continues; No, any other button,
   * or cancelling the dialog clears both pending fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // From Android 6 on, setting a sound also needs the WRITE_SETTINGS permission,
    // which is granted on a system settings screen.
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new android.content.DialogInterface.OnClickListener() {
          @Override
          public final void onClick(android.content.DialogInterface dialog, int which) {
            switch (which) {
              case android.content.DialogInterface.BUTTON_POSITIVE: {
                android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI is a fixed string, so it has to match the application id for the
                // settings screen to show this app.
                intent.setData(android.net.Uri.parse("package:com.velvavo.lgusndapplroffln"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;
              }
              case android.content.DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        },
        new android.content.DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(android.content.DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  /**
   * The write-settings screen's result code is not used; canWriteSettings is checked again
   * instead. If it is granted and both pending fields are set, the chain goes on to the storage
   * permission with the same pair; otherwise they are cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        // Continue with the storage permission for the pending request
        if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Records the pending pair, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
   * dialog or a direct request follows and onRequestPermissionsResult finishes the job. If it is
   * granted, the request id maps straight to a type, e.g. id 2 with index 5 calls
   * startSetRingtone(5, TYPE_NOTIFICATION), and the pending fields are cleared.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new android.content.DialogInterface.OnClickListener() {
              @Override
              public final void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                  case android.content.DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio269510.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionRequest);
                    break;
                  case android.content.DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            },
            new android.content.DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(android.content.DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Just go ahead
      switch (requestCode) {
        case PERMISSION_REQUEST_ID_SET_RINGTONE:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ID_SET_ALARM_SOUND:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * The same listener is attached to both buttons and tells them apart by the which argument;
   * dismissing without a button goes to cancelListener instead.
   */
  private void showConfirmDialog(
      String message,
      android.content.DialogInterface.OnClickListener listener,
      android.content.DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Inflates the control bar, wires the buttons, sets up the list, restores saved state, then gets
   * a playlist in one of three ways: ask the manager to load or expand it, build it at once from
   * resource arrays, or reattach to a manager that is already loading.
   */
  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio269510_activity_title);

    // Inflate the controls
    android.view.ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
      stub.setInflatedId(-1);
      android.view.View stubInflated = stub.inflate();
      // A null inflation result hides the stub so it takes no space.
      if (stubInflated == null) {
        stub.setVisibility(android.view.View.GONE);
      }
    }
    // Initialize the control handlers
    if (playButton == null) playButton = (android.widget.ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    android.widget.ImageButton prevButton = (android.widget.ImageButton)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    android.widget.ImageButton nextButton = (android.widget.ImageButton)findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    android.widget.ImageButton shuffleIndicator =
        (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
    android.widget.ImageButton repeatIndicator =
        (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

    // The layout must contain R.id.recycler; the next line dereferences it without a null check.
    recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelRes == -1) {
      appLabelRes = AppInfo.getLabelResource(this);
    }

    // Restore if needed
    boolean restoringTrackInfo;
    // Keys read here must match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info counts as restoring when a fetch was pending or the info dialog was showing.
      restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
      trackInfoTitle =      savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =      savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =     savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =       savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =    savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    pendingAutoPlay = false;
    long maxAge;
    // Only when the manager is not already loading does this screen decide how to get the
    // playlist; otherwise the manager's broadcast will deliver it.
    if (!Audio269510_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio269510_track_types,
          R.array.Audio269510_track_files);
      if (playlistExpandable) {
        // Always attempt to load the local playlist first.
        needRefreshAction = true;
        // 0 is passed instead of one day whenever track info is showing or being restored.
        maxAge = !showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L;
        loadPlaylist(maxAge);
      } else {
        // Create a complete playlist from the track resource arrays.
        Playlist.PlaylistExpander expander, localExpander;
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269510/playlist_752433_544913_269510";  // DO NOT LOCALIZE
        localExpander = expander.addTracks(
            this,
            R.array.Audio269510_track_files,
            R.array.Audio269510_track_titles,
            R.array.Audio269510_track_descriptions,
            R.array.Audio269510_track_types);
        localExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the stored preferences so the new list matches the indicators.
        localExpander.shuffleMode = loadShuffleMode();
        localExpander.repeatMode = loadRepeatMode();
        localExpander.className = getClass().getName();
        playlist = localExpander.build();
        refreshPlaylistView();
      }
    } else {
      // Reconnect to the playlist expander service that is already running in the background.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio269510_track_types,
            R.array.Audio269510_track_files);
      }
      // The manager is still expanding, so the refresh spinner is shown, or queued until the menu
      // exists.
      if (Audio269510_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the current rotation as it was when the activity was created.
    android.view.Display defaultDisplay =
        ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyThemeColors take colors from the toolbar theme until a palette swatch arrives.
    applyThemeColors(-1);
  }

  /**
   * Asks the playlist manager to read the saved json playlist if it is no older than maxAgeMillis.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    android.content.Intent managerIntent = new android.content.Intent(
        "com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.LOAD",
        null, // data
        this,  // context
        Audio269510_PlaylistManager.class);  // target
    managerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269510_playlist.json");
    managerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(managerIntent);
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist; switching on shuffles the
   * local list, and shuffles the service's list only when it is not the same list by isSameAs.
   * Then the indicator and the stored setting are updated and a non-empty message is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist s = audioService != null ? audioService.getPlaylist() : null;
    if (s != null) {
      s.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !s.isSameAs(playlist))) {
        s.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    saveShuffleModeSetting(mode);
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * SHUFFLE keeps the current icon and takes the active tint; the other modes restore the shuffle
   * icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    android.widget.ImageButton indicator =
        (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Stores the enum name under PLAYLIST_MODE in a private preferences file; commit writes it
   * before returning.
   */
  private void saveShuffleModeSetting(Playlist.ShuffleMode shuffleMode) {
    String PLS_MODE = "com.velvavo.lgusndapplroffln.AudioActivity";
    android.content.SharedPreferences pref = getSharedPreferences(PLS_MODE, MODE_PRIVATE);
    if (pref != null) {
      android.content.SharedPreferences.Editor e = pref.edit();
      if (e != null) {
        e.putString("PLAYLIST_MODE", shuffleMode.name());
        e.commit();
      }
    }
  }

  /**
   * Reads the stored name, defaulting to SEQUENTIAL when none is saved. Names are written with
   * name() in saveShuffleModeSetting, so valueOf gets a constant back; a name it does not know
   * would make it throw.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    String PLS_MODE = "com.velvavo.lgusndapplroffln.AudioActivity";
    android.content.SharedPreferences pref = getSharedPreferences(PLS_MODE, MODE_PRIVATE);
    if (pref != null) {
      String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * The service is updated before the local playlist, and the stored setting is written so later
   * loadRepeatMode calls see the change.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    saveRepeatModeSetting(mode);
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Stored under REPEAT_MODE in the same preferences file as the shuffle mode.
   */
  private void saveRepeatModeSetting(Playlist.RepeatMode repeatMode) {
    String PLS_MODE = "com.velvavo.lgusndapplroffln.AudioActivity";
    android.content.SharedPreferences pref = getSharedPreferences(PLS_MODE, MODE_PRIVATE);
    if (pref != null) {
      android.content.SharedPreferences.Editor e = pref.edit();
      if (e != null) {
        e.putString("REPEAT_MODE", repeatMode.name());
        e.commit();
      }
    }
  }

  /**
   * Defaults to OFF when nothing is stored; the stored value comes from name() in
   * saveRepeatModeSetting.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    String PLS_MODE = "com.velvavo.lgusndapplroffln.AudioActivity";
    android.content.SharedPreferences pref = getSharedPreferences(PLS_MODE, MODE_PRIVATE);
    if (pref != null) {
      String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
   * tint; OFF and any other value get the plain icon in the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    android.widget.ImageView indicator =
        (android.widget.ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed to the manager through
   * its static setter before the start request.
   */
  private void savePlaylist() {
    android.content.Intent managerIntent = new android.content.Intent(
        "com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.SAVE",
        null, // data
        this,  // context
        Audio269510_PlaylistManager.class);  // target
    managerIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269510_playlist.json");
    Audio269510_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static ParentChecker with the "material" key.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onRestoreInstanceState(android.os.Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * A null value counts as unchanged; any other string that differs from lastErrorHtml counts as
   * different.
   */
  private boolean differsFromLastError(String html) {
    return (html != null && !html.equals(lastErrorHtml));
  }

  /**
   * False when the cache service is unbound or the URL is null or empty; otherwise it checks for a
   * file at the path the cache service gives for that URL.
   */
  private boolean isCachedFilePresent(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getPath(url)).exists();
  }

  /**
   * Receives the playlist manager's results; it is registered in onStart and unregistered in
   * onStop.
   */
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      // Playlist manager service calls this when the service finishes loading, saving or expanding the playlist

      boolean isCurrent;

      String action = intent.getAction();
      if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced, because the check must compare the service's
        // list with the old local one; a service with no playlist counts as current too.
        isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // Stored modes override the modes saved with the playlist, so the list matches the
        // indicators.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist s = Audio269510_PlaylistManager.getCurrentPlaylist();
        if (s != null) {
          playlist = s;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylistUpdates runs before refreshPlaylistView, so the adapter gets the list
          // with its current index already moved to the playing track.
          applyPlaylistUpdates(playlist);
          refreshPlaylistView();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // A loaded list is saved again right away through the manager.
          savePlaylist();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // The time blinks when the service has paused this playlist, as it does after a bind.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start refreshing the list immediately
        expandPlaylist();
      } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Apply the changes to the display
        isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist s = Audio269510_PlaylistManager.getCurrentPlaylist();
        if (s != null) {
          playlist = s;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistUpdates(playlist);
          refreshPlaylistView();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant, since valueOf throws otherwise;
        // only ERROR_EXPANDING changes the UI, by stopping the spinner.
        String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves a new playlist into the service while keeping its place. If the service's list is not
   * our current instance and does not match the new one by isSameAs, the service is left alone. If
   * it matches, the new list's current index is set to the service's track, its playback state
   * copied, and the new list handed over; a service with no list just receives it.
   */
  private void applyPlaylistUpdates(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist s = audioService.getPlaylist();
      if (s != null) {
        Playlist.prepare();
        if (!s.isSameInstance(playlist)) {
          if (!s.isSameAs(newPlaylist)) {
            return;
          }
          // Find the index of the track the service is playing in the new playlist
          int contenderIndex = s.getCurrentIndex();
          if (contenderIndex == -1 || !AudioItem.areSame(s.getItem(contenderIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              contenderIndex = newPlaylist.indexOf(item);
              if (contenderIndex == -1) {
                contenderIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              contenderIndex = -1;
            }
          }
          // An index of -1 or one outside the new list leaves its current index unchanged.
          if (newPlaylist.isValidIndex(contenderIndex)) {
            newPlaylist.setCurrentIndex(contenderIndex);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Registered in onStart so SetRingtoneService's broadcasts are received; both result actions are
   * deliberately ignored here.
   */
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls, but only while the service plays this
   * screen's playlist; broadcasts about any other list are dropped.
   */
  public class AudioServiceReceiver extends android.content.BroadcastReceiver {

    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      // Status codes
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
          String stateText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
          intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws on null or
          // unknown names.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
          switch (state) {
            case Stopped:
              // onStop nulls seekBar, so it is looked up again before being reset.
              if (seekBar == null) {
                seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkController != null && currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(android.view.View.VISIBLE);
              }
              // The title is cleared on stop unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Preparing:
              if (audioService != null) {
                // While preparing, the title shows the service's now-playing text, the pause
                // button is shown and the time resets to 0:00.
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkController != null && currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(android.view.View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              // updateSeekBar sets the duration and restarts progressUpdater, which only reposts
              // itself while playing.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkController != null && currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(android.view.View.VISIBLE);  // don't blink while playing
              }
              break;
            case Paused:
              // Paused shows the play button and starts the time blinking; the Stopped, Preparing
              // and Playing cases stop it and force the time visible.
              updatePlayPauseButtons(false);
              if (blinkController != null) {
                blinkController.start();
              }
              break;
            default:
              break;
          }
          // Every state change redraws the list so row indicators follow the player.
          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty text becomes the no_track string. A non-empty text is blanked when the
          // service is stopped and the title is not already no_track, so a stopped player shows no
          // leftover title.
          String msg = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
          if (msg == null || msg.length() == 0) {
            msg = getString(R.string.no_track);
          } else
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            msg = "";
          }
          setTrackTitle(msg);
        } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
          // A null message leaves the current title as it is.
          String msg = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
          if (msg != null) {
            setTrackTitle(msg);
          }
        }
      }
    }
  }

  /**
   * Looks up the seek bar each time, because onStop clears it. It is enabled only when the service
   * plays this playlist; then max becomes the track duration, position and both time texts are
   * set, progressUpdater starts if playing, and a listener is installed for user seeks. Otherwise
   * the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // trackTitleView is null after onStop or playTrackAt, so the title is set from the
          // service only on the first update after those calls.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Set the time texts
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int totalSeekPosition = audioService.getDuration();
          // A duration of -1 shows "0:00" as the total time.
          if (totalSeekPosition != -1) {
            setTotalTimeText(TimeFormatter.format(totalSeekPosition));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, UPDATE_POSITION_FREQUENCY_MILLISECS);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this playlist is playing; the time text follows
            // the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            // Nothing to do
          }

          @Override
          public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            // Nothing to do
          }
        });

        // audioService is non-null here, since this branch required it.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Inflates the menu, pins the share action with its icon or removes it, and keeps the refresh
   * action only when a refresh is needed. A refresh requested before the menu existed starts its
   * animation here, now that refreshItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    android.view.MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      android.view.MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    android.view.MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      android.view.SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        boolean sequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
        android.view.MenuItem selectedItem = shuffleSubMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    android.view.MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      android.view.SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int id;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        android.view.MenuItem selectedItem = repeatSubMenu.findItem(id);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh: {
        // The scroll position is saved before expanding, so refreshPlaylistView can scroll back to
        // it when the new list arrives.
        saveListState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String label = "";
        // With a service track, the label is the now-playing text (unless it is no_track) plus the
        // URL for items that show one; otherwise the local current item's label is used, and an
        // empty label falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            label = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (label.length() > 0) {
              label = label + " ";
            }
            label = label + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          label = buildTrackLabel(playlist.getCurrentItem());
        }
        String shareText = label.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : label;
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");  // DO NOT LOCALIZE
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected android.app.Dialog onCreateDialog(int id) {
    android.app.Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = android.view.LayoutInflater.from(this).inflate(
            R.layout.audio_track_info,
            null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
              @Override
              public final void onClick(android.content.DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(android.content.DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(android.content.DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              // removeDialog, unlike dismiss, discards the managed dialog, so onPrepareDialog
              // cannot re-run a fetch for a dialog that no longer exists.
              Audio269510.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, android.app.Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        android.widget.TextView textView;
        android.view.View separatorView;

        // Title
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Artist
        android.view.View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
        separatorView = trackInfoView.findViewById(R.id.artist_line);
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingLayout != null) artistHeadingLayout.setVisibility(android.view.View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (artistHeadingLayout != null) artistHeadingLayout.setVisibility(android.view.View.GONE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.GONE);
          if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        // Album
        android.view.View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingLayout != null) albumHeadingLayout.setVisibility(android.view.View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (albumHeadingLayout != null) albumHeadingLayout.setVisibility(android.view.View.GONE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.GONE);
          if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        // Year
        android.view.View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingLayout != null) yearHeadingLayout.setVisibility(android.view.View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (yearHeadingLayout != null) yearHeadingLayout.setVisibility(android.view.View.GONE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.GONE);
          if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        // Shoutcast
        android.view.View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingLayout != null) shoutcastHeadingLayout.setVisibility(android.view.View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingLayout != null) shoutcastHeadingLayout.setVisibility(android.view.View.GONE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.GONE);
          if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        // Description
        android.view.View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        textView = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingLayout != null) descriptionHeadingLayout.setVisibility(android.view.View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(android.view.View.VISIBLE);

            // The scroll is posted so it runs after the dialog lays out its new text; scrolling
            // earlier would be limited by the old content height.
            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingLayout != null) descriptionHeadingLayout.setVisibility(android.view.View.GONE);
          if (separatorView != null) separatorView.setVisibility(android.view.View.GONE);
          if (textView != null) textView.setVisibility(android.view.View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Each time this progress dialog is prepared, a fetch starts for pendingTrackItem. Live
      // streams use MetadataFetchTask, assets use AssetInfoTask and other items use
      // FileInfoTask. Every path ends in showTrackInfo.
      final AudioItem itemToUse = pendingTrackItem;
      if (itemToUse != null) {
        if (itemToUse.type.isLive()) {
          // A live stream whose URI equals lastErrorHtml skips the fetch and shows the info dialog
          // with an empty result.
          if (differsFromLastError(itemToUse.uri)) {
            pendingTrackItem = itemToUse;
            MetadataFetchTask.ResultListener resultListener =
                new MetadataFetchTask.ResultListener() {
                  @Override
                  public final void onError(String html, int code) {
                  }

                  @Override
                  public final void onResult(AudioResult result) {
                    showTrackInfo(itemToUse, result);
                  }
                };
            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultListener);
            metadataTask = metadataFetchTask;  // so we can use metadataTask.cancel()
            metadataFetchTask.execute(itemToUse.uri);
          } else {
            showTrackInfo(itemToUse, AudioResult.empty());
          }
        } else {
          pendingTrackItem = itemToUse;
          TrackInfoListener resultListener =
              new TrackInfoListener() {
                @Override
                public final void onTrackInfo(AudioResult result) {
                  showTrackInfo(itemToUse, result);
                }
              };
          // Asset paths are joined with the playlist folder when it is set; folder "audio" and URI
          // "a.mp3" give "audio/a.mp3".
          if (itemToUse.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
            metadataTask = assetInfoTask;  // so we can use metadataTask.cancel()
            try {
              String assetPath = itemToUse.uri;
              String prefix = playlist != null ? playlist.folder : null;
              boolean hasAudioPrefix = (prefix != null && !"".equals(prefix));
              if (hasAudioPrefix) {
                assetPath = prefix + "/" + itemToUse.uri;
              }
              assetInfoTask.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(itemToUse, AudioResult.empty());
                  }
                });
              }
            }
          } else {
            FileInfoTask remoteMetadataInfoTask = new FileInfoTask(resultListener);
            metadataTask = remoteMetadataInfoTask;  // so we can use metadataTask.cancel()
            remoteMetadataInfoTask.execute(itemToUse.uri);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio269510.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * A non-empty result puts the stream's song title under the item title after a blank line, e.g.
   * "Radio X" and "Tune" give "Radio X", an empty line, then "Tune", and builds the status lines
   * (online state, listeners, peak, max, bitrate). Otherwise only the item title is used and the
   * shoutcast text is empty. Artist, album and year are emptied, so their sections are hidden.
   */
  private void fillTrackInfo(AudioItem item, AudioResult result) {
    if (result != null && result != AudioResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(result.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task fields at once on the calling thread, then on the UI handler removes the
   * progress dialog, fills the texts, resets the scroll and shows the info dialog.
   */
  void showTrackInfo(final AudioItem item, final AudioResult result) {
    // Called by a separate task; posts to the handler to show the track info.
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastError(item.uri);
        }
      });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      // Bind to the audio service
      serviceBinding = true;
      android.content.Intent serviceIntent =
          new android.content.Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE extra
      // travel with the bind intent.
      bindService(serviceIntent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
    }
    // Bind to the audio cache service
    if (!cacheServiceBound) {
      bindService(new android.content.Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    android.content.IntentFilter filter;

    // Set up a broadcast receiver for AudioService's status messages
    if (audioServiceReceiver == null) {
      filter = new android.content.IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
      filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
      filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
      filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
    }

    // Set up a broadcast receiver to handle SetRingtoneService's status messages
    if (ringtoneReceiver == null) {
      filter = new android.content.IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
    }

    // Set up a broadcast receiver for PlaylistManager's status messages
    if (playlistReceiver == null) {
      filter = new android.content.IntentFilter("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
    }

    // Get the current playback position, which was kept by the service.
    updateSeekBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus listStatus = Audio269510_PlaylistManager.readStatus(this);
      if (listStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (listStatus == PlaylistStatus.SAVED) {
        loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio269510_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing the cached views makes the next updateSeekBar and state broadcast look them up
    // again and reset the title.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinkController.stop();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(android.os.Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      android.view.View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle",  trackInfoTitle);
    outState.putString("TrackInfoAlbum",  trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear",   trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio269510_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_CATEGORY;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Compares lists with isSameAs, not identity, so a reloaded copy of the same playlist still
   * counts as current.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * themeColor -1 takes the active color from the toolbar theme's primary text color; any other
   * value is used directly. The inactive color is the theme's secondary text color based on the
   * active one, or the active color if no toolbar theme is set. Playback controls and time texts
   * get the active color and the shuffle and repeat indicators the inactive one, until their
   * update methods retint them.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    android.widget.ImageView iv;
    iv = (android.widget.ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (android.widget.ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    android.widget.TextView tv;
    tv = (android.widget.TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (android.widget.TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    iv = (android.widget.ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (android.widget.ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (android.widget.TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout ln =
          (LinearLayout) findViewById(R.id.music_controls);
      if (ln != null) {
        ln.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleColor);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_ID_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ID_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Seeds the manager with an empty playlist carrying this screen's id, source, class name and
   * stored modes, then sends the resource array ids and the file name with SAVE_AFTER_EXPANDING
   * set. The spinner starts now and stops on the EXPANDED or ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    android.content.Intent expanderIntent =
        new android.content.Intent("com.velvavo.lgusndapplroffln.Audio269510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269510_PlaylistManager.class);
    Playlist.PlaylistExpander expanderBuilder;
    expanderBuilder = new Playlist.PlaylistExpander(this);
    expanderBuilder.id = "Audio269510/playlist_752433_544913_269510";  // DO NOT LOCALIZE
    expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    expanderBuilder.shuffleMode = loadShuffleMode();
    expanderBuilder.repeatMode = loadRepeatMode();
    expanderBuilder.className = getClass().getName();
    Audio269510_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269510_track_files);
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269510_track_titles);
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269510_track_descriptions);
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269510_track_types);
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269510_playlist.json");
    expanderIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time and later only swaps its playlist. It scrolls to the
   * position saved by saveListState (0 if none) and handles a pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269510));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      android.content.SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        int listIndex = pref.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingAutoPlay && playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: playback starts when the service is stopped, or when it is
        // paused on a different playlist; a pause on this same list is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrackAt(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Stores the first fully visible row (NO_POSITION becomes 0), and, when there is a playlist, its
   * playback state name and current index in the activity's own preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == android.support.v7.widget.RecyclerView.NO_POSITION) listIndex = 0;
      android.content.SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        android.content.SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Sets the local index, then takes the item from the adapter, whose positions match playlist
   * indexes. With an item and a service it hands over the playlist and starts the service with
   * TRACK_INDEX. If the service is not bound, the same intent is used to bind, and
   * onServiceConnected refreshes the controls; otherwise updateSeekBar does it now.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      android.content.Intent i = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
      startService(i);

      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(i, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * The refresh item's action view shows progress while expanded. Before the menu exists the
   * request is kept in refreshProgressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshProgressPending = false;
  }

  /**
   * statusText keeps the text for the saved state and for the no_track comparisons in
   * AudioServiceReceiver; the view is looked up lazily.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Shows pause only when playing and this playlist is the service's; otherwise play is shown, so
   * exactly one of the two buttons is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (android.widget.ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(android.view.View.GONE);
      } else {
        playButton.setVisibility(android.view.View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(android.view.View.VISIBLE);
      } else {
        pauseButton.setVisibility(android.view.View.GONE);
      }
    }
  }

  /**
   * Lower-cases the category and appends a suffix: "Audio" gives "audio_event".
   */
  private static String buildEventName() {
    return EVENT_CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Empty or null messages are skipped; otherwise the one Toast is reused, its text replaced, and
   * shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the player and the files on disk
  final class CacheSyncTask extends AsyncTask {
    Audio269510 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When this playlist is not the service's, isPlayingItem does not matter, because every
          // check that uses it also requires isCurrent.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is tested on each pass, so cancel(true) from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isPlayingItem = item.matches(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A downloaded flag survives only if caching is enabled and the file exists; e.g.
                // caching on but the file missing clears the flag.
                if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFilePresent(url))) {
                  activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLive()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrent || !isPlayingItem)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING when playing, PAUSED when
              // paused, and is left as it is otherwise.
              if (isCurrent && isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                  && !(cacheAvailable && activity.isCachedFilePresent(url))) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
