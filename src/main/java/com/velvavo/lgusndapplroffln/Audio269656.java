/*
 * Runs an audio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, sends
 * playback requests to AudioService as start intents, and mirrors the service's broadcasts on a
 * seek bar, time labels, play/pause buttons and shuffle/repeat indicators. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes each step,
 * so most methods check the service fields for null first. The playlist field is shared with the
 * service and with Audio269656_PlaylistManager, whose load, expand and save replies arrive through
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences, which take
 * priority over the playlist's own mode fields.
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
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the control buttons and as the item-click and item-context-menu
 * listener for the PlaylistAdapter rows, which is why the adapter is built with this activity
 * passed in several times.
 */
public class Audio269656 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reflects AudioService broadcasts on screen, but only while this activity's playlist isSameAs
   * the one the service holds; broadcasts about any other playlist are dropped by the first test.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio269656.this.isCurrentPlaylistPlaying()) {
        if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
          intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          // valueOf needs the STATE extra to be an exact PlaybackState name; a missing extra makes
          // Enum.valueOf throw NullPointerException and an unknown name throws
          // IllegalArgumentException.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing takes the title from the service, shows the pause button, and resets
            // position and label to zero, because a new track starts from its beginning.
            case Preparing:
              if (Audio269656.this.audioService != null) {
                Audio269656.this.setTrackTitle(Audio269656.this.audioService.getNowPlayingText());
              }
              Audio269656.this.updatePlayPauseButtons(true);
              // The blink runnable may have left the label INVISIBLE mid-cycle, so stopping the
              // blinker alone is not enough; the label is forced visible as well.
              if (!(Audio269656.this.blinker == null || Audio269656.this.currentTimeView == null)) {
                Audio269656.this.blinker.stop();
                Audio269656.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              if (Audio269656.this.seekBar != null) {
                Audio269656.this.seekBar.setProgress(0);
              }
              Audio269656.this.setCurrentTimeText("0:00");
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again here before being reset to 0.
              if (Audio269656.this.seekBar == null) {
                Audio269656.this.seekBar = (SeekBar) Audio269656.this.findViewById(R.id.seekbar);
              }
              if (Audio269656.this.seekBar != null) {
                Audio269656.this.seekBar.setProgress(0);
              }
              Audio269656.this.setCurrentTimeText("0:00");
              Audio269656.this.updatePlayPauseButtons(false);
              if (!(Audio269656.this.blinker == null || Audio269656.this.currentTimeView == null)) {
                Audio269656.this.blinker.stop();
                Audio269656.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is blanked only when statusText is non-null and differs from the
              // no-track text, so a no-track message stays on screen after a stop.
              if (!(Audio269656.this.statusText == null || Audio269656.this.statusText.equals(Audio269656.this.getString(R.string.no_track)))) {
                Audio269656.this.setTrackTitle("");
              }
              break;
            // Playing re-runs updateSeekBar, which reads duration and position from the service
            // and starts the 1000 ms progressUpdater loop.
            case Playing:
              Audio269656.this.updateSeekBar();
              Audio269656.this.updatePlayPauseButtons(true);
              if (!(Audio269656.this.blinker == null || Audio269656.this.currentTimeView == null)) {
                Audio269656.this.blinker.stop();
                Audio269656.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused is the only state that starts the blinker; Preparing, Stopped and Playing all
            // stop it and restore the label.
            case Paused:
              Audio269656.this.updatePlayPauseButtons(false);
              if (Audio269656.this.blinker != null) {
                Audio269656.this.blinker.start();
              }
              break;
            default:
              break;
          }
          // Every STATE_CHANGED broadcast, whatever its state, ends with a full adapter refresh;
          // recyclerView must therefore be set, which onCreate does before any receiver is
          // registered.
          RecyclerView.Adapter adapter = Audio269656.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio269656.this.seekBar != null) {
            // SEEK_POSITION defaults to 0 when missing, which moves the bar to the start and shows
            // the formatted zero position.
            int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
            Audio269656.this.seekBar.setProgress(seekPosition);
            Audio269656.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
          // A missing or empty text becomes the no-track string. A real text is replaced by ""
          // when the service is Stopped and the title already shows something other than no-track,
          // so a stopped player does not show a stale song name.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = Audio269656.this.getString(R.string.no_track);
          } else if (Audio269656.this.audioService != null && Audio269656.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio269656.this.statusText != null && !Audio269656.this.statusText.equals(Audio269656.this.getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          Audio269656.this.setTrackTitle(nowPlayingText);
        } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action) && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio269656.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Unlike AudioServiceReceiver, this one has no isCurrentPlaylistPlaying gate, so the list
   * updates even while the service plays a different playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service is bound and holds
        // either no playlist or one isSameAs the current field. Example: service holds playlist B
        // unlike the field's A, so false, and the service keeps B.
        boolean canPushToService = !(Audio269656.this.audioService == null || (Audio269656.this.audioService.getPlaylist() != null && !Audio269656.this.audioService.getPlaylist().isSameAs(Audio269656.this.playlist)));
        // Modes are read from preferences and copied onto the loaded playlist, so the saved user
        // settings override the modes the loaded playlist arrived with.
        Playlist.RepeatMode repeatMode = Audio269656.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio269656.this.getShuffleMode();
        // Reads the manager's static playlist slot, the same one savePlaylist and expandPlaylist
        // fill; when it is null, nothing in this branch is applied.
        Playlist currentPlaylist = Audio269656_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Audio269656.this.playlist = currentPlaylist;
          Audio269656.this.playlist.repeatMode = repeatMode;
          Audio269656.this.playlist.shuffleMode = shuffleMode;
          // syncPlaylistWithService runs before the list refresh so the loaded playlist already
          // carries the service's current index and playback state when the adapter draws it.
          Audio269656.this.syncPlaylistWithService(Audio269656.this.playlist);
          Audio269656.this.refreshList();
          Audio269656.this.updateShuffleIndicator(Audio269656.this.getShuffleMode());
          Audio269656.this.updateRepeatIndicator(Audio269656.this.getRepeatMode());
          // The loaded playlist is saved straight back; the EXPANDED branch below skips this
          // because expandPlaylist asks the manager to save after expanding.
          Audio269656.this.savePlaylist();
          if (canPushToService) {
            Audio269656.this.audioService.setPlaylist(Audio269656.this.playlist);
            Audio269656.this.audioService.startIndex = 0;
          }
          Audio269656.this.updateSeekBar();
          // A freshly loaded list does not restart the blink, so it is started here when the
          // service is paused on this same playlist.
          if (Audio269656.this.audioService != null && Audio269656.this.isCurrentPlaylistPlaying() && Audio269656.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio269656.this.blinker != null) {
            Audio269656.this.blinker.start();
          }
        }
      } else if ("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports that no saved playlist was loaded, the playlist is rebuilt from
        // the resource arrays through expandPlaylist.
        Audio269656.this.expandPlaylist();
      } else if ("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except that no save is requested, because the expand
        // request already asked for saving after expansion.
        boolean canPushToService = !(Audio269656.this.audioService == null || (Audio269656.this.audioService.getPlaylist() != null && !Audio269656.this.audioService.getPlaylist().isSameAs(Audio269656.this.playlist)));
        Playlist.RepeatMode repeatMode = Audio269656.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio269656.this.getShuffleMode();
        Playlist currentPlaylist = Audio269656_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Audio269656.this.playlist = currentPlaylist;
          Audio269656.this.playlist.repeatMode = repeatMode;
          Audio269656.this.playlist.shuffleMode = shuffleMode;
          Audio269656.this.syncPlaylistWithService(Audio269656.this.playlist);
          Audio269656.this.refreshList();
          Audio269656.this.updateShuffleIndicator(Audio269656.this.getShuffleMode());
          Audio269656.this.updateRepeatIndicator(Audio269656.this.getRepeatMode());
          if (canPushToService) {
            Audio269656.this.audioService.setPlaylist(Audio269656.this.playlist);
            Audio269656.this.audioService.startIndex = 0;
          }
        }
        // Runs even when the slot is null, so the refresh spinner is collapsed on every EXPANDED
        // reply.
        Audio269656.this.hideRefreshAction();
      } else if (!"com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Audio269656.this.hideRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Background pass over every playlist item that brings the AudioCacheService records in line
   * with the cache settings, the files on disk and the service's current track. It returns a
   * Boolean that says whether any record changed. The activity field must be set before execute,
   * as the cache connection does.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio269656 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Every path of doInBackground returns a Boolean, so the cast and unboxing have a value to
      // work on.
      boolean changed = ((Boolean) result).booleanValue();
      // A cancelled task skips the refresh; onStop cancels the task and nulls the field when the
      // activity stops.
      if (!isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a playlist or a bound cache service nothing is checked and the result is false.
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean isCacheEnabled = CacheSettings.isCacheEnabled();
        boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          AudioItem audioItem;
          // Only when this playlist isSameAs the service's does the service's current item count;
          // otherwise AudioItem.empty() is compared with each row instead.
          boolean isSameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          if (isSameAs) {
            audioItem = this.activity.audioService.getCurrentItem();
          } else {
            audioItem = AudioItem.empty();
          }
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked before each item, so a cancel from onStop ends the pass between
          // items rather than after the whole list.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSameTrack = item.matches(audioItem);
              if (this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A record marked downloaded is cleared when caching is off or when its file
                // no longer exists on disk.
                if (cacheItem.downloaded && (!isCacheEnabled || !isCached(this.activity, uri))) {
                  // The record is un-marked rather than removed, so later checks still find it
                  // through hasItem.
                  this.activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED items start downloading only with auto-download on, and only if they are
                // downloadable and not live. The false, false flags match the group 12
                // context-menu download, which also runs without autoplay.
                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    this.activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameAs || !isSameTrack)) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is then set to STREAMING, PLAYING or PAUSED to match
              // the service; a stopped service leaves its record as it is.
              if (isSameAs && isSameTrack) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no audio service bound, only the downloaded flags are checked; play states are
          // left untouched.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && (!isCacheEnabled || !isCached(this.activity, uri))) {
                this.activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService audioCacheService = this.activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
  }

  private static boolean enabledByDefault = true;
  /**
   * Static, so one ParentChecker is shared by every instance; isParentReachable asks it about the
   * "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Last swatch colour passed to onToolbarSwatchReady, used as the background of the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Last text put in the title view; it is saved and restored with the instance state and compared
   * with the no-track string by the receivers.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it, and onStop unregisters it and sets it to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheUpdateTask cacheUpdateTask;
  /**
   * View inflated for dialog 2; onPrepareDialog fills its fields and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2, filled by setTrackInfo, TrackInfoCallback or ShowItemRunnable and
   * carried across recreation through the saved bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog 3 is currently loading, or null when none is; it is saved as the
   * GettingTrackInfo parcelable.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last metadata fetch that failed with the HTTP or bad-HTML error; isNewStatus
   * refuses to fetch that URL again.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList call starts track 0 and then clears the
   * flag.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh spinner requested while no refresh menu item existed; onCreateOptionsMenu
   * starts it once the item is found.
   */
  private boolean showRefreshProgress;
  /**
   * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; OK or cancel clears it, and onCreate uses it to
   * choose the playlist load age.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession cacheHelper;
  /**
   * These view references are looked up lazily with findViewById; onStop nulls trackTitleView and
   * seekBar so that they are fetched again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int appLabelRes;
  /**
   * Holds a sound-setting request across the write-settings screen and the permission dialogs; -1
   * in either field means no request is pending.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  private PlayerType playerType;
  /**
   * A single Toast that showToast creates once and then reuses, replacing its text on each call.
   */
  private Toast toast;
  /**
   * Tints for the controls: activeColor for play, pause, skip and time labels and for enabled
   * modes, inactiveColor for modes that are off.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceBindRequested keeps onStart from binding again while an earlier bind has not yet
   * connected; onStop clears both flags when it unbinds.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * These flags are set true in the constructor and not changed anywhere in this class; they gate
   * the context-menu entries and actions.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareActionVisible;
  private boolean blinkVisible;
  /**
   * Created during construction, so it posts to the looper of the thread that builds the activity,
   * which for an Android activity is the main thread.
   */
  private final Handler handler;
  private int lastRotation;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Toggles the current-time label on each tick while playback is paused.
   */
  private BlinkTimer blinker;
  /**
   * Refreshes the seek bar and time label once a second while the service plays.
   */
  private Runnable progressUpdater;

  /**
   * The sentinel -1 in appLabelRes, pendingRequestCode, pendingTrackIndex and lastRotation means "not
   * set yet".
   */
  public Audio269656() {
    this.appLabelRes = -1;
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBindRequested = false;
    this.ringtoneMenuEnabled = true;
    this.notificationMenuEnabled = true;
    this.alarmMenuEnabled = true;
    this.shareMenuEnabled = true;
    this.shareActionVisible = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.lastRotation = -1;
    // Used by the binds in onStart and playTrackAt; on connection it brings the service and the
    // list into agreement.
    this.audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Audio269656.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
        Audio269656.this.serviceBound = true;
        Audio269656.this.updateSeekBar();
        if (Audio269656.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (Audio269656.this.blinker != null) {
            Audio269656.this.blinker.start();
          }
        }
        // A service with no playlist or an empty one receives this playlist without autoplay. A
        // service holding an equal playlist keeps its own instance, which this activity and the
        // adapter then adopt so that both sides share one object. A service holding a different
        // playlist is left alone.
        if (!(Audio269656.this.playlist == null || Audio269656.this.audioService == null)) {
          Playlist servicePlaylist = Audio269656.this.audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            Audio269656.this.audioService.setPlaylist(Audio269656.this.playlist);
            Audio269656.this.audioService.startIndex = 0;
            Audio269656.this.audioService.setAutoPlay(false);
          } else if (Audio269656.this.playlist.isSameAs(servicePlaylist)) {
            Audio269656.this.playlist = servicePlaylist;
            Audio269656.this.audioService.startIndex = 0;
            Audio269656.this.audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio269656.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
          // A refresh that was waiting for the service starts track 0 now that the service is
          // bound.
          if (Audio269656.this.pendingRefresh) {
            Audio269656.this.playTrackAt(0);
            Audio269656.this.pendingRefresh = false;
          }
        }
        // The indicators are redrawn from preferences on each connection.
        Audio269656.this.updateShuffleIndicator(Audio269656.this.getShuffleMode());
        Audio269656.this.updateRepeatIndicator(Audio269656.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag drops here; audioService keeps its last value until onDestroy clears it.
        Audio269656.this.serviceBound = false;
      }
    };
    this.cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Audio269656.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
        Audio269656.this.cacheServiceBound = true;
        // The cache index is selected before the reconciliation task starts, because the task
        // reads records from whichever cache is selected.
        Audio269656.this.audioCacheService.selectCache("Audio269656_cache.dat");
        // Bring the cache records of the playlist's items in line with the loaded index.
        Audio269656.this.cacheUpdateTask = new CacheUpdateTask();
        Audio269656.this.cacheUpdateTask.activity = Audio269656.this;
        Audio269656.this.cacheUpdateTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
        Audio269656.this.cacheServiceBound = false;
        Audio269656.this.cacheHelper = null;
      }
    };
    this.blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        // Each tick applies blinkVisible and then flips it. Example: false hides the label and
        // sets true, and the next tick shows it and sets false again, so the label blinks until
        // blinker.stop().
        boolean nextVisible = false;
        if (Audio269656.this.currentTimeView != null) {
          if (Audio269656.this.blinkVisible) {
            Audio269656.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Audio269656.this.currentTimeView.setVisibility(View.INVISIBLE);
          }
          if (!Audio269656.this.blinkVisible) {
            nextVisible = true;
          }
          Audio269656.this.blinkVisible = nextVisible;
        }
      }
    });
    // Stops reposting itself once the service is not playing or the seek bar has been nulled by
    // onStop, so the loop ends on its own after a pause, a stop or an activity stop.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Audio269656.this.audioService != null && Audio269656.this.seekBar != null) {
          int position = Audio269656.this.audioService.getPosition();
          // A position of -1 is still passed to the seek bar as it is, but the label shows 0:00
          // instead of a formatted negative time.
          if (position != -1) {
            Audio269656.this.seekBar.setProgress(position);
            Audio269656.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio269656.this.seekBar.setProgress(position);
            Audio269656.this.setCurrentTimeText("0:00");
          }
          if (Audio269656.this.audioService.isPlaying()) {
            Audio269656.this.seekBar.postDelayed(Audio269656.this.progressUpdater, 1000);
          }
        }
      }
    };
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio269656_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
   * is still missing, the pending request is dropped; otherwise the storage permission step runs
   * for the saved request and track. Every code still reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        if (!canWriteSettings()) {
          this.pendingRequestCode = -1;
          this.pendingTrackIndex = -1;
          break;
        } else if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
          requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
          break;
        }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play hands the whole playlist to the service each time and asks it to start at the
          // list's current index, or at 0 when there is no playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, previous and next are sent to the service;
        // otherwise only the local current index moves and the list redraws, with no sound
        // started.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes and announces the new mode with a
        // toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
        // each step.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled;
    boolean rewound = true;
    int itemId = menuItem.getItemId();
    // The item id is used as a playlist index below, so an item id of -1 is passed to super
    // untouched.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    // The group id is the action and the item id is the playlist index, both set in
    // onCreateItemContextMenu or by the list rows.
    switch (menuItem.getGroupId()) {
      // Groups 1 to 3 (ringtone, notification, alarm) first need the write-settings grant, then
      // the storage permission, and end in setAsSound with sound types 1, 2 and 4.
      case 1:
        if (this.ringtoneMenuEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(1, itemId);
          } else {
            requestStoragePermission(1, itemId);
          }
        }
        handled = true;
        break;
      case 2:
        if (this.notificationMenuEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(2, itemId);
          } else {
            requestStoragePermission(2, itemId);
          }
        }
        handled = true;
        break;
      case 3:
        if (this.alarmMenuEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(3, itemId);
          } else {
            requestStoragePermission(3, itemId);
          }
        }
        handled = true;
        break;
      case 4:
        // Builds an ACTION_SEND plain-text intent from the row's display text; a missing playlist
        // or item shows a toast instead, and no activity starts.
        if (this.shareMenuEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              String trackDisplayText = getTrackDisplayText(item);
              if (trackDisplayText.length() == 0) {
                trackDisplayText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", trackDisplayText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        handled = true;
        break;
      // Stores the row's item and shows progress dialog 3; onPrepareDialog for dialog 3 then
      // starts the info lookup for pendingTrackItem.
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            item.type.isLive();
            this.pendingTrackItem = item;
            showDialog(3);
          }
        }
        handled = true;
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          // Download with autoplay: it goes through the bound cache service when there is one,
          // otherwise through a DOWNLOAD intent that starts the service. Live or non-downloadable
          // items are ignored but still count as handled.
          if (item != null && item.isDownloadable() && !item.type.isLive()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, true);
            } else {
              Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
          }
        }
        handled = true;
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLive()) {
            // Same as group 11 except that autoplay is off, both in the direct call and in the
            // intent extra.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, false);
            } else {
              Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            handled = true;
            break;
          }
        }
        handled = true;
        break;
      case 13:
        // Cancelling needs a bound cache service; with none, the item does nothing but is still
        // reported as handled.
        if (!(this.playlist == null || this.audioCacheService == null)) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.uri);
            handled = true;
            break;
          }
        }
        handled = true;
        break;
      case 14:
        // Groups 14 and 15 both play the row at itemId.
        playTrackAt(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case 15:
        playTrackAt(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Groups 16 and 17 act only on the current track when this list is the service's list, and
      // then pause or stop the service. Group 18 also rewinds to 0.
      case 16:
        if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      case 17:
        if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      case 18:
        // If the row is the service's current track, playback seeks to 0 and its cached progress
        // is cleared; otherwise only the cached progress is cleared. rewound turns false only when
        // neither is possible, and then the list is not redrawn.
        if (!(this.audioService == null || this.playlist == null)) {
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          } else {
            rewound = false;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            if (this.audioCacheService != null) {
              // The bound service deletes the file directly; without it a DELETE intent starts the
              // cache service with the item's uri.
              this.audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
            handled = true;
            break;
          }
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Unknown groups report false, so super gets a chance to handle them.
    return handled || super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreate(Bundle bundle) {
    boolean restoringTrackInfo;
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio269656_activity_title);
    // The controls are inflated from a ViewStub; if inflation returns null, the stub is hidden
    // instead.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // recyclerView is used without a null check here and throughout, so the layout must contain
    // R.id.recycler.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // The app label resource is resolved once and reused for share texts.
    if (this.appLabelRes == -1) {
      this.appLabelRes = AppInfo.getLabelResource(this);
    }
    // restoringTrackInfo records whether a track-info dialog was open or loading when the state was saved; it
    // forces a fresh playlist load below.
    if (bundle != null) {
      restoringTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      // Restores the URL of the last failed metadata fetch so a failing stream is still skipped
      // after recreation.
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    // Cleared on every create; only a later code path can request a refresh start.
    this.pendingRefresh = false;
    // While the manager is already loading or expanding, no new request is sent; the
    // PlaylistManagerReceiver registered in onStart picks up the reply.
    if (!Audio269656_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269656_track_types, R.array.Audio269656_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A normal start accepts a saved playlist up to 86400000 ms old; when track info was
        // showing or loading before recreation, a maximum age of 0 is passed instead.
        startPlaylistLoad((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000 : 0);
      } else {
        // A playlist that is not expandable is built straight from the resource arrays, with no
        // round trip through the manager.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio269656/playlist_752433_544913_269656";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio269656_track_files, R.array.Audio269656_track_titles, R.array.Audio269656_track_descriptions, R.array.Audio269656_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // On a fresh start with the manager busy, the expandable flags are computed now; after
      // recreation they come from the bundle.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269656_track_types, R.array.Audio269656_track_files);
      }
      if (Audio269656_PlaylistManager.isExpanding(this)) {
        // In onCreate the menu usually does not exist yet, so this mostly records
        // showRefreshProgress for onCreateOptionsMenu.
        showRefreshAction();
      }
    }
    setVolumeControlStream(3);
    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 tells applyToolbarColors to take the button colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so the saved state
      // stops recording the dialog as open.
      case 2:
        // The view is kept so that onPrepareDialog can refill it on each show and
        // onSaveInstanceState can read its scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Audio269656.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio269656.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling dialog 3 cancels the running lookup and removes the dialog, so the next
        // showDialog(3) creates a fresh one; with no task running, the cancel does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Audio269656.this.trackInfoTask != null) {
              Audio269656.this.trackInfoTask.cancel(true);
              Audio269656.this.trackInfoTask = null;
              Audio269656.this.pendingTrackItem = null;
              Audio269656.this.removeDialog(3);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the toolbar with a share icon, or removed when the share
    // action is hidden.
    if (this.shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefreshAction is set; a spinner requested before the
    // menu existed is started here.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.showRefreshProgress) {
        showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Stops blinking and cancels any info lookup; unbinding already happened in onStop, so
   * audioService is only dropped here.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.blinker.stop();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    switch (menuItem.getItemId()) {
      // Repeat items need a playlist to count as handled. Shuffle items work without one but leave
      // handled false, so super also receives them.
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.refresh:
        // Refresh first stores scroll position and playback state, then rebuilds the playlist
        // through the manager and shows the spinner.
        savePlaylistState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // The share text prefers the service's now-playing text followed by the URL when the item
        // shows it, then the local current item, then the app name. Example: now-playing "Song A"
        // with uri "a.mp3" and showsUrl true gives the listening_to text for "Song A" followed by
        // " a.mp3".
        String shareText = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String nowPlayingText = this.audioService.getNowPlayingText();
          if (!(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
          shareText = getTrackDisplayText(this.playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      // goto_current_track only shows a toast here.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Every pause stores the first visible row, playback state and current track in the activity's
    // private preferences.
    savePlaylistState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional field of dialog 2 (artist, album, year, shoutcast, description) hides its
    // heading, line and text when empty and shows them otherwise.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title falls back to the track_has_no_title string.
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(this.trackInfoTitle);
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
            return;
          }
          return;
        }
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll restore is posted so it runs after the dialog is laid out, once the
          // description text has a height to scroll within.
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audio269656.this.trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == 3) {
      // Live items fetch stream metadata unless their URL is the last one that failed; then the
      // dialog opens with an empty result. Other items read their tags from an asset or from a
      // file.
      AudioItem audioItem = this.pendingTrackItem;
      if (audioItem != null) {
        if (audioItem.type.isLive()) {
          if (isNewStatus(audioItem.uri)) {
            this.pendingTrackItem = audioItem;
            ItemLoadCallback itemLoadCallback = new ItemLoadCallback(this, audioItem);
            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(itemLoadCallback);
            this.trackInfoTask = metadataFetchTask;
            metadataFetchTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, AudioResult.empty());
          }
        } else {
          this.pendingTrackItem = audioItem;
          TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
            this.trackInfoTask = assetInfoTask;
            try {
              String assetPath = audioItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or empty
              // folder uses the uri alone.
              if (!(folder == null || "".equals(folder))) {
                assetPath = folder + "/" + assetPath;
              }
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null) {
                this.handler.post(new ShowItemRunnable(this, audioItem));
              }
            }
          } else {
            FileInfoTask remoteInfoTask = new FileInfoTask(trackInfoCallback);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audioItem.uri});
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    SubMenu subMenu;
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        // The submenus are checked from the preference-backed modes each time the menu is shown,
        // so they follow changes made with the indicator buttons.
        MenuItem selectedShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedShuffleItem != null) {
          selectedShuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        int selectedRepeatId;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            selectedRepeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedRepeatId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            selectedRepeatId = R.id.repeat_mode_off;
            break;
        }
        MenuItem selectedRepeatItem = subMenu.findItem(selectedRepeatId);
        if (selectedRepeatItem != null) {
          selectedRepeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 map to sound types 1, 2 and 4, as in requestStoragePermission; example:
    // request 3 granted calls setAsSound(pendingTrackIndex, 4). The pending state is cleared
    // whatever the result.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // After a restart, an expandable playlist is re-expanded when the manager's last status is
    // EXPANDED or reloaded when it is SAVED; any other status does nothing.
    if (this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio269656_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause resets the
    // flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The item is written only while a lookup is pending, so onCreate's null test tells whether
    // one was in progress.
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll position is read only while dialog 2 is showing; otherwise the key is absent and
    // onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is reread from PodcastPreferences on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds only when neither bound nor already requested; the bind intent carries the START
    // action and player type 0.
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, 1);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
    }
    // Each receiver is created and registered at most once per start; the null checks pair with
    // the unregister and null-out in onStop.
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    // Refreshes the seek bar now, because the service may already be connected from an earlier
    // bind.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding; the expand request saves
    // its own result.
    if (this.playlistExpandable && !Audio269656_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancelling here ends the cache pass between items and suppresses its list refresh.
    if (this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }
    // Unbinding also resets serviceBindRequested, so the next onStart binds again.
    if (this.serviceBound) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // These views are dropped so they are looked up again after a restart.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
    // A swatch of -1 leaves the controls background unchanged; the button colour is applied in
    // either case.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(buttonColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True only when the cache service is bound, uri is non-empty and a file exists at the path the
   * service gives for that uri.
   */
  private static boolean isCached(Audio269656 activity, String uri) {
    return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
  }

  // Hands the given playlist to the service, carrying over the service's current track and state.
  private void syncPlaylistWithService(Playlist playlist) {
    // Nothing happens without a bound service or a playlist; a service holding no playlist skips
    // the matching step and simply receives this one.
    if (this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Callers pass the playlist field, so this compares the service's playlist with the
        // argument itself. The same instance needs no index copy; an equal but distinct list gets
        // the service's current index.
        if (!servicePlaylist.isSameInstance(this.playlist)) {
          // A service playing a different playlist is left untouched: the method returns before
          // setPlaylist.
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // If the service's index does not point at its current item, that item is searched in
          // the new list, first with indexOf and then by uri. Example: the item moved from index 4
          // to 2 after a reload, so index 2 is used; -1 or any invalid index leaves the list's
          // index unchanged.
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = playlist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the service's playback state, which savePlaylistState later
        // stores.
        playlist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * With a metadata result, the title gets the stream's song title after a blank line and the
   * shoutcast block lists status, listener counts and bitrate, one per line. Without one, only the
   * item title is used and the block is empty. Example: title "Radio" and song "Tune" give
   * "Radio", two line separators, then "Tune".
   */
  private void setTrackInfo(AudioItem audioItem, AudioResult result) {
    if (result != null && result != AudioResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        this.trackInfoTitle = audioItem.title;
      }
      // A status of 0 is shown as offline and any other value as online.
      this.trackInfoShoutcast = new StringBuilder()
          .append(result.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      this.trackInfoTitle = audioItem.title;
      this.trackInfoShoutcast = "";
    }
    // Artist, album and year are blanked here, since this path serves live stream metadata.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * The pending state is cleared at once; the dialog swap is posted to the handler so dialog 3 is
   * removed and dialog 2 shown on the handler's thread.
   */
  private void showTrackInfo(final AudioItem audioItem, final AudioResult result) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio269656.this.removeDialog(3);
          Audio269656.this.setTrackInfo(audioItem, result);
          Audio269656.this.trackInfoScrollY = 0;
          Audio269656.this.showingTrackInfo = true;
          Audio269656.this.showDialog(2);
          Audio269656.this.isNewStatus(audioItem.uri);
        }
      });
    }
  }

  private void savePlaylistState() {
    if (this.layoutManager != null) {
      // Stores the first completely visible row, or 0 when no row is completely visible, under
      // listIndex; refreshList reads it back to scroll.
      int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstVisiblePosition);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before onPause returns.
          edit.commit();
        }
      }
    }
  }

  /**
   * soundType must be 1, 2 or 4, because getSoundTypeName throws for any other value on the toast
   * paths. Only the ringtone type requires telephony, and live streams are refused for all types.
   */
  private void setAsSound(int trackIndex, int soundType) {
    // Nothing is set unless external storage is mounted; the toast then names the sound type that
    // could not be set.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem audioItem;
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  private void applyToolbarColors(int buttonColor) {
    // -1 means take the primary text colour of the toolbar theme; if the theme attribute is unset,
    // activeColor keeps its previous value.
    if (buttonColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
      }
    } else {
      this.activeColor = buttonColor;
    }
    // inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
    // derived from it when the toolbar theme is set.
    this.inactiveColor = this.activeColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
    // updateRepeatIndicator switch them to active when a mode is on.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
  }

  private void playTrackAt(int trackIndex) {
    if (this.playlist != null) {
      // The local index moves even when no playback follows, so the list shows the chosen row as
      // current.
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    // The service is asked to play only when the adapter has an item at trackIndex and a service
    // instance exists. trackTitleView is nulled so updateSeekBar refetches the title; if the
    // service is not bound, the play intent is reused to bind it.
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      this.trackTitleView = null;
      if (this.serviceBound) {
        updateSeekBar();
      } else {
        this.serviceBindRequested = true;
        bindService(intent, this.audioServiceConnection, 1);
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Shuffling reorders the local list; the service's list is shuffled too unless it already has
    // the same order as the local one. Turning shuffle off only changes the mode fields and does
    // not restore an order here.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
    // getShuffleMode reads first.
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private boolean isCurrentPlaylistPlaying() {
    // True only when the service is bound and its playlist isSameAs the local one; used throughout
    // to decide whether controls act on the service or only on the local list.
    return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      // Because getString returns the SEQUENTIAL name when nothing is stored, shuffleMode is
      // non-null whenever preferences exist, so the playlist and service fallbacks apply only
      // without them. A stored name that is not a ShuffleMode makes valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (this.playlist != null) {
      return this.playlist.shuffleMode;
    }
    return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so the text is still saved and
    // restored.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      // Same lookup order as getShuffleMode, with OFF as the default name stored under
      // REPEAT_MODE.
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode != null) {
      return repeatMode;
    }
    if (this.playlist != null) {
      return this.playlist.repeatMode;
    }
    return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode is applied to the service and to the local playlist separately, since they can be
    // different objects, then stored under REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE keeps whatever drawable is set and only switches to the active tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView == null) {
      return;
    }
    // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
    // and differ only in tint.
    switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing is true and the service holds this playlist; in every case
    // exactly one of the two buttons is visible.
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private String getTrackDisplayText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      // An untitled item shows its uri alone, with no details and no second uri. A titled one gets
      // album, artist and year in parentheses, skipping empty parts. Example: title "Song", artist
      // "Band", no album or year gives "Song (Band)".
      if (audioItem.title == null || audioItem.title.length() <= 0) {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          text = audioItem.uri;
        }
      } else if (audioItem != null) {
        text = audioItem.title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          text = text + " (";
          if (hasAlbum) {
            text = text + album;
            if (hasArtist) {
              text = text + ", " + artist;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasArtist) {
            text = text + artist;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasYear) {
            text = text + year;
          }
          text = text + ")";
        }
        // Items that show their URL have it appended after a space, so a titled item can read
        // "Song (Band) a.mp3".
        if (audioItem.showsUrl()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      }
    }
    // The result is always wrapped in the "listening to" text, even if text is empty, so callers
    // never get an empty string back.
    return getString(R.string.listening_to, new Object[]{text});
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private void savePlaylist() {
    // The playlist is put in the manager's static slot before the SAVE service starts, so it is
    // already there when the service runs.
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.SAVE", null, this, Audio269656_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269656_playlist.json");
    Audio269656_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void showToast(String message) {
    // Null or empty messages are ignored, so callers can pass a null message to mean no toast.
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0
    // does.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private boolean canWriteSettings() {
    // Before API 23 no runtime grant is needed to write system settings, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void hideRefreshAction() {
    // Collapsing the action view ends the spinner; the pending flag is cleared so
    // onCreateOptionsMenu does not start it again.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.showRefreshProgress = false;
  }

  private void showRefreshAction() {
    // With a menu item the spinner starts now; without one, showRefreshProgress defers it to
    // onCreateOptionsMenu.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.showRefreshProgress = false;
      return;
    }
    this.showRefreshProgress = true;
  }

  private void updateSeekBar() {
    // The seek bar is looked up again on every call; it is disabled unless the service holds this
    // playlist.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService == null || !isCurrentPlaylistPlaying()) {
        this.seekBar.setEnabled(false);
        return;
      }
      this.seekBar.setEnabled(true);
      // With a track, the bar's max is the duration, then the position and both time labels are
      // set; -1 from either getter shows 0:00. The one-second updater is started only while
      // playing.
      if (this.audioService.hasTrack()) {
        this.seekBar.setMax(this.audioService.getDuration());
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        if (position != -1) {
          this.seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = this.audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000);
        }
      } else {
        this.seekBar.setProgress(0);
      }
      // The listener is reinstalled on each call. Only user drags seek, and only on this playlist;
      // the time label follows the thumb in either case.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && Audio269656.this.audioService != null) {
            if (Audio269656.this.isCurrentPlaylistPlaying()) {
              Audio269656.this.audioService.seekTo(progress);
            }
            Audio269656.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Runs only on the enabled path, so the buttons match the service whether or not a track is
      // loaded.
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  private void refreshList() {
    if (this.recyclerView != null) {
      // The adapter is created on first use; later calls only swap its playlist.
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269656));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        // Scrolls to the row stored by savePlaylistState, or to the top when nothing is stored.
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or when it is paused on
      // another playlist; a service paused on this playlist is left paused.
      if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
        boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
          playTrackAt(0);
        }
        this.pendingRefresh = false;
      }
    }
  }

  private void startPlaylistLoad(long maxAgeMillis) {
    // Asks the manager to load the saved JSON file; PlaylistManagerReceiver handles the
    // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.LOAD", null, this, Audio269656_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269656_playlist.json");
    // maxAgeMillis is the maximum age of the saved playlist file in ms; 0 is the smallest age limit.
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void requestStoragePermission(int requestCode, int trackIndex) {
    int soundType;
    // The request is recorded first, so the rationale dialog and onRequestPermissionsResult can
    // finish it later.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio269656.this.pendingRequestCode = -1;
                Audio269656.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode doubles as the permission request code, so
                // onRequestPermissionsResult switches on the same values 1 to 3.
                ActivityCompat.requestPermissions(Audio269656.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269656.this.pendingRequestCode);
                return;
              default:
                Audio269656.this.pendingRequestCode = -1;
                Audio269656.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio269656.this.pendingRequestCode = -1;
            Audio269656.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // With storage already granted, request 1 maps to sound type 1, 2 to 2 and 3 to 4, and
      // setAsSound runs at once; any other code does nothing.
      switch (requestCode) {
        case 1:
          soundType = 1;
          break;
        case 2:
          soundType = 2;
          break;
        case 3:
          soundType = 4;
          break;
        default:
          soundType = -1;
          break;
      }
      if (soundType != -1) {
        setAsSound(trackIndex, soundType);
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for anything else.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons, so callers switch on which to tell yes from no.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Yes opens the system write-settings screen for this package with request code 50, which
    // onActivityResult handles; no or cancel drops the pending request.
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio269656.this.pendingRequestCode = -1;
            Audio269656.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
            Audio269656.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio269656.this.pendingRequestCode = -1;
            Audio269656.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio269656.this.pendingRequestCode = -1;
        Audio269656.this.pendingTrackIndex = -1;
      }
    });
  }

  private boolean isNewStatus(String uri) {
    // False for a null uri or for the URL that last failed, so a failing stream is not fetched
    // again until a different URL fails.
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored, so only real rows start playback.
    if (position >= 0) {
      playTrackAt(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // The group id is the action and the item id the row index, as onContextItemSelected expects.
    // Ringtone also needs telephony. The download, rewind, play and delete groups are not added by
    // this method.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private void expandPlaylist() {
    // A playlist built from an expander with no tracks added goes into the manager's slot. The
    // manager then expands the resource arrays and saves the result, which arrives as
    // PLAYLIST_EXPANDED; the spinner shows until then.
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269656_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio269656/playlist_752433_544913_269656";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.className = getClass().getName();
    Audio269656_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269656_track_files);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269656_track_titles);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269656_track_descriptions);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269656_track_types);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269656_playlist.json");
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Fills outer's track info fields from the loaded info and shows dialog 2, after removing dialog 3
   * and clearing the track info task.
   */
  static final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio269656 outer;

    TrackInfoCallback(Audio269656 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    /**
     * Unlike showTrackInfo, nothing here is posted to the handler; the fields and dialogs change
     * in the same call.
     */
    @Override
    public final void onTrackInfo(AudioResult info) {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.trackInfoTitle = item.title;
      // If no track info, we will display an empty dialog.

      if (info != null) {
        outer.trackInfoArtist = info.artist;
        outer.trackInfoAlbum = info.album;
        outer.trackInfoYear = info.year;
      } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.pendingTrackItem = null;
      outer.showDialog(2);
    }
  }

  /**
   * Processes the TrackMetadata
   *
   */
  static final class ItemLoadCallback
      implements MetadataFetchTask.ResultListener {

    /**
     * Callback that passes the loaded AudioResult for one AudioItem to outer.
     */
    final Audio269656 outer;
    final AudioItem item;

    ItemLoadCallback(Audio269656 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
      // The result path goes through showTrackInfo, which clears the pending state and posts the
      // dialog swap.
      outer.showTrackInfo(item, result);
    }

    // On the error codes -3 and -1, remember the URL that failed.
    @Override
    public final void onError(String url, int error) {
      // Other error codes leave lastBadHtml unchanged, so those URLs can still be fetched again.
      switch (error) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_HTML:
        outer.lastBadHtml = url;
        break;

      default:
        break;
      }
    }
  }

  /**
   * Shows the track info dialog for an item, with only its title and description.
   *
   */
  static final class ShowItemRunnable implements Runnable {
    final AudioItem item;
    final Audio269656 outer;

    /**
     * Runs the same steps as TrackInfoCallback with null info, but clears the pending item
     * before the fields are set.
     */
    ShowItemRunnable(Audio269656 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.pendingTrackItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
}
