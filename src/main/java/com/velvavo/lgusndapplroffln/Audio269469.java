/*
 * Runs a screen that lists a bundled audio playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. onStart binds
 * both services and registers receivers for player, ringtone and playlist-manager broadcasts, and
 * onStop undoes all of it. The playlist comes from Audio269469_PlaylistManager, either loaded from
 * a JSON file or expanded from resource arrays, and arrives through a static getter once the
 * manager broadcasts. Shuffle and repeat choices persist in a shared preferences file, and the
 * long-press menu sets tracks as system sounds, shares them, manages cache downloads or opens a
 * track info dialog.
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
import android.media.AudioManager;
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;
import com.velvavo.lgusndapplroffln.CacheItem.CacheState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistSource;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport and indicator buttons and as the playlist
 * adapter's row click and context menu listener. The playlist field and the service's playlist may
 * be one shared instance or two separate ones, and most actions first check which case holds.
 */
public class Audio269469 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * The playlist this screen shows; null until a load, an expansion or a direct build in
     * onCreate assigns it, and it may later be replaced by the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;
    private CacheSession cacheClient;

    /**
     * Started each time the cache service connects and cancelled and cleared in onStop, so at most
     * one sync started by this screen is tracked at a time.
     */
    private CacheSyncTask cacheStatusTask;
    /**
     * Both buttons are found lazily on first use and cached; only one of the two is visible at a
     * time, as chosen by updatePlayButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound from onStart or from playTrackAt; its connect callback is the only place audioService
     * is assigned a live service.
     */
    private ServiceConnection playbackConnection;

    private ServiceConnection cacheServiceConnection;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, so onStart never
     * registers a second one and onStop unregisters only what is present.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Routes player broadcasts to one handler per action, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist would otherwise move this screen's seek bar and
            // overwrite its title.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                handleStateBroadcast(intent);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                handlePositionBroadcast(intent);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                handleTrackChangeBroadcast(intent);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                handleNowPlayingTextBroadcast(intent);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                handleErrorBroadcast(intent);
            }
        }

        /**
         * Extra STATE carries an enum name and valueOf parses it, so a missing or unknown name
         * throws instead of being ignored.
         */
        private void handleStateBroadcast(Intent intent) {
            String stateCode = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
            intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

            switch (PlaybackState.valueOf(stateCode)) {
                // Preparing resets the progress display to zero, takes the title from the service
                // and already shows the pause button.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    // The time label may have been left hidden mid-blink, so stopping the timer
                    // also forces it visible.
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Pausing starts the blink so the frozen time flashes; any later state stops it
                // again.
                case Paused:
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    // onStop clears seekBar, so a Stopped broadcast after a restart finds the bar
                    // again before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is blanked unless it already shows the no-track text, which is
                    // kept as it stands.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }

                    break;
                default:
                    break;
            }

            // Every state change redraws the rows so per-track state shown by the adapter follows
            // the player.
            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The position extra is used both as seek bar progress and as the time text, so it shares
         * units with the duration used as the bar's maximum.
         */
        private void handlePositionBroadcast(Intent intent) {
            if (seekBar != null) {
                int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
        }

        private void handleTrackChangeBroadcast(Intent intent) {

        }

        /**
         * A null or empty text shows the no-track string; otherwise, while the service is stopped,
         * any title other than the no-track text is replaced by an empty one.
         */
        private void handleNowPlayingTextBroadcast(Intent intent) {
            String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
            } else if (audioService != null) {
                if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
            }
            setTrackTitle(text);
        }

        /**
         * A broadcast without a message leaves the current title untouched.
         */
        private void handleErrorBroadcast(Intent intent) {
            String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with the player's
     * state, off the main thread. The activity field must be set before execute. The Boolean
     * result says whether any record changed, and onPostExecute uses it to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsUpdated;
            boolean autoDelete;
            boolean queueDownloads;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                itemsUpdated = false;

            } else {
                // A downloaded record keeps its flag only if autoDelete is true and its file
                // exists; with autoDelete false, every record still flagged downloaded is marked
                // not downloaded.
                autoDelete = CacheSettings.isCacheEnabled();
                queueDownloads = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the loop also fixes play states; the else branch below
                // only runs the file check.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is a placeholder, and
                    // the per-item updates below need isSame as well, so no item of this list is
                    // treated as current.
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    itemsUpdated = false;
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked once per item so cancel(true) from onStop ends the loop between
                        // tracks, returning whatever was found so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (autoDelete) {
                                        if ((activity.audioCacheService != null) && itemUrl != null && itemUrl.length() > 0) {
                                            String fileName = activity.audioCacheService.getPath(itemUrl);
                                            if (new File(fileName).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                                CacheState status = cacheItem.state;
                                // A queued record is turned into a real download only when
                                // auto-download is on and the track is downloadable and not a live
                                // stream.
                                if (queueDownloads && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    if (!isSame || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The current track's status is written whether or not hasItem found a
                            // record for it, using STREAMING or PLAYING by isStreaming and PAUSED
                            // when paused. Example: three tracks, the service streams index 1 of
                            // this list and index 0's record says PLAYING; index 0 becomes
                            // STOPPED, index 1 STREAMING and the result is true.
                            if (isSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }

                } else {
                    int trackCount = activity.playlist.size();
                    itemsUpdated = false;
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (autoDelete) {
                                        if ((activity.audioCacheService != null) && itemUrl != null && itemUrl.length() > 0) {
                                            String fileName = activity.audioCacheService.getPath(itemUrl);
                                            if (new File(fileName).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // Boxed because the untyped AsyncTask passes the result as an Object; onPostExecute
            // casts it back.
            return new Boolean(itemsUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsUpdated = (Boolean) result;
            // A cancelled task never touches the adapter, even if its loop had already finished.
            if (!isCancelled()) {
                if (itemsUpdated && activity.playlistRecycler != null) {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
    @Override public void onReceive(Context context, Intent intent) {
    }
}

    /**
     * Handles results from the playlist manager: a loaded file, a missing file that triggers
     * expansion, a finished expansion and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
    @Override public void onReceive(Context context, Intent intent) {
        boolean updateService;
        Playlist expandedPlaylist;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        String action = intent.getAction();
        // updateService is decided against the old playlist, before it is replaced: true when the
        // service has no playlist or holds the same one this screen showed.
        if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            updateService = false;
            if (audioService != null) {
                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = true;
                }
            }
            repeatMode = getStoredRepeatMode();
            shuffleMode = getStoredShuffleMode();
            // The manager passes the playlist through a static holder; the stored shuffle and
            // repeat preferences override whatever modes the loaded list carried.
            Playlist playlistFromManager = Audio269469_PlaylistManager.getCurrentPlaylist();
            if (null != playlistFromManager) {
                playlist = playlistFromManager;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIndicator(getStoredShuffleMode());
                updateRepeatIndicator(getStoredRepeatMode());

                // The freshly loaded list, now carrying the stored modes, is written back to the
                // same file.
                savePlaylistToFile();

                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                updatePlaybackUi();
                // No Paused broadcast arrives for a pause that already held, so the blink is
                // started here once the loaded list turns out to be the one the paused service
                // plays.
                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved file could be loaded, so the list is rebuilt from the resource arrays,
            // which ends in PLAYLIST_EXPANDED.
            expandPlaylist();
        } else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handoff as a load, except that the list is not saved here, since the expand
            // request already asked the manager to save, and the spinner started by expandPlaylist
            // is hidden.
            updateService = false;
            if (audioService != null) {
                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = true;
                }
            }
            repeatMode = getStoredRepeatMode();
            shuffleMode = getStoredShuffleMode();
            expandedPlaylist = Audio269469_PlaylistManager.getCurrentPlaylist();
            if (null != expandedPlaylist) {
                playlist = expandedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshPlaylistView();
                updateShuffleIndicator(getStoredShuffleMode());
                updateRepeatIndicator(getStoredRepeatMode());
                if (updateService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }
            hideRefreshSpinner();
        } else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra is parsed by valueOf, so an unknown name throws; only
            // ERROR_EXPANDING has an effect, hiding the spinner.
            String statusCode = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

    public class SetRingtoneReceiver extends BroadcastReceiver{
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

    /**
     * -1 until onCreate resolves the app label resource, which share texts use when no track text
     * exists.
     */
    int appLabelRes;
    private int toolbarSwatchColor;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Mirrors the title text so handlers can compare against the no-track string and so it
     * survives recreation.
     */
    private String statusText;
    /**
     * Records that the spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows it.
     */
    private boolean refreshSpinnerActive;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that must be expanded; it selects load and
     * save through the manager over a direct build.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
     /**
      * The track info dialog's state and contents; all are saved in onSaveInstanceState and
      * restored in onCreate so an open dialog reappears with the same text and scroll offset.
      */
     boolean showingTrackInfo;
     int trackInfoScrollY;
     String trackInfoTitle;
    String trackInfoAlbum;
     String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
     String trackInfoDescription;
     /**
      * Compared against an item uri by isNewBadHtml; a live item whose uri equals it gets an empty
      * result instead of a new metadata fetch. Marked volatile so a write from any thread is seen
      * by later reads.
      */
     volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
     /**
      * The item whose info is being fetched while the progress dialog shows; it is saved as a
      * parcelable so a recreated screen knows a fetch was under way.
      */
     AudioItem pendingTrackInfoItem;
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The request code and playlist position waiting for a permission answer, both -1 when nothing
     * waits.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionPosition;
    /**
     * serviceBindRequested stops onStart from binding again while a bind started by either onStart
     * or playTrackAt has not yet connected.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private Toast toast;
    /**
     * Each flag gates one context menu entry and its handler; all start true in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Flips on every blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Tint for the main controls and a weaker tint for inactive indicators, both set by
     * applyColors.
     */
    private int primaryColor;
    private int secondaryColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType podcastPreferenceMode;
    private     BlinkTimer blinkTimer;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity, the
     * main thread.
     */
    private final Handler mainHandler;
    private int displayRotation;
    private static boolean sRetainedFlag;
    private static ParentChecker sParentHelper;

    /**
     * Fields start from their "unset" values: -1 means no app label, no pending permission
     * request or result, and no known display rotation.
     */
    public Audio269469() {
        // With playlist null, the connect callback skips the playlist handoff until a list exists.
        this.playlist = null;
        this.cacheClient = null;
        this.appLabelRes = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.audioService = null;
        this.podcastPreferenceMode = PlayerType.STREAM;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationSoundAllowed = true;
        this.alarmSoundAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;

        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The service is reached through the ServiceBinder's serviceRef rather than a
                // method on the binder.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();

                // The blink timer only starts on a Paused broadcast, so a service that is already
                // paused when the screen connects must have it started here.
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // Handoff rules: a service with no or an empty playlist is given this one without
                // auto-play; if it holds the same playlist, this screen adopts the service's
                // instance so both share the current index and state; a different playlist is left
                // playing.
                if ((null != playlist) && (null != audioService)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (refreshPending) {
                        Audio269469.this.playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // Indicators are drawn from the stored preferences, not from the service's modes.
                updateShuffleIndicator(getStoredShuffleMode());
                updateRepeatIndicator(getStoredRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last value.
                serviceBound = false;
            }
        };

        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The named cache file is selected on every connect, and a new sync task then
                // checks this playlist against it.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                audioCacheBound = true;
                audioCacheService.selectCache("Audio269469_cache.dat");
                cacheStatusTask = new CacheSyncTask();
                cacheStatusTask.activity = Audio269469.this;
                cacheStatusTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                audioCacheBound = false;
                cacheClient = null;
            }
        };

        // Each tick flips the time label's visibility, and the label ends visible whenever a
        // handler stops the timer and forces it so.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    }

    static {
        sRetainedFlag = true;
        sParentHelper = new ParentChecker();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Joins a track's title with album, artist and year in parentheses, skipping empty parts, and
     * appends the uri when showsUrl is true. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". Without a title only the uri is used, or an empty string
     * when that is empty too. The result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);

    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Takes a request code (1 ringtone, 2 notification, 3 alarm) and a playlist index. Both are
     * kept in pendingPermissionRequest and pendingPermissionPosition so the permission callback can
     * finish the job. If storage write permission is already granted, the sound is set at once and
     * both fields go back to -1.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, the system request is deferred until the user
            // confirms; answering no or cancelling clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code, not the type, goes to the system so
                                // onRequestPermissionsResult can switch on 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio269469.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Already granted: request code 3 maps to sound type 4, so only codes 1 to 3 set anything.
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the manager service to load the JSON file; maxAge is in milliseconds, and the outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoad(long maxAge) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.LOAD", null, Audio269469.this, Audio269469_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269469_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from live-stream metadata and opens dialog 2, replacing progress
     * dialog 3. The UI work is posted to mainHandler, so it runs on the main thread whatever
     * thread calls this. Task and pending item are cleared at once, before the post runs.
     */
    void showTrackInfo(final AudioItem item, final AudioResult trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // An empty result is detected by identity with AudioResult.empty(), not by
                    // content; either way only the item title is shown.
                    if (trackMetadata == null || trackMetadata == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Station" with song title "Live Set" gives "Station", two
                        // line separators, then "Live Set"; an empty song title leaves just
                        // "Station".
                        if (trackMetadata.getSongTitle().length() <= 0) {
                            trackInfoTitle = item.title;
                        } else {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text; the remaining lines list
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)
                        })).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.peakListeners)
                        })).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.maxListeners)
                        })).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(trackMetadata.bitrate)
                        }));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked because stream metadata does not fill
                    // them, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints with the primary color and keeps the current icon; every other mode
     * resets the shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and, separately, to the service's playlist, then persists
     * it as PLAYLIST_MODE, which getStoredShuffleMode reads back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
         Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the one just shuffled
            // here, so a shared instance is not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getStoredShuffleMode already sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference all receive
     * the same mode; a null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Yes and No share one click listener, so callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button replaces play only when playback is reported and the service holds this
     * playlist; otherwise play shows and pause is gone.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean showPause = false;
        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        }
        ImageButton button = Audio269469.this.playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
        }
        Audio269469.this.playButton = button;
        if (Audio269469.this.playButton != null) {
            if (showPause) {
                Audio269469.this.playButton.setVisibility(View.GONE);
            } else {
                Audio269469.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        button = Audio269469.this.pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
        }
        Audio269469.this.pauseButton = button;
        if (Audio269469.this.pauseButton != null) {
            if (showPause) {
                Audio269469.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio269469.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null) {
            return false;
        }
        return !uri.equals(Audio269469.this.lastBadHtml);
    }

    /**
     * Opens the system screen for modifying settings with request code 50; onActivityResult picks
     * up the stored request and position when the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already shares this screen's playlist instance only the
                // playback state is copied; a different instance is updated only if it describes
                // the same list, otherwise the service keeps its own and nothing changes.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the new list by item and then by
                    // uri. Example: index 2 no longer holds the playing track, which now sits at
                    // 5, so the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1, fails isValidIndex and leaves the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch text color, so the primary color comes from the toolbar
     * theme's primary text color; the secondary color is derived from that theme and the primary,
     * or equals the primary when no toolbar theme is set.
     */
    private void applyColors(int color) {
        int toolbarTheme;
        if (color != -1) {
            primaryColor = color;
        } else {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        AudioItem item = null;
        // External storage must be mounted; then the item must exist and not be a live stream, and
        // a ringtone (type 1) also needs telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || ringtoneType != 1) {
                        // The actual work goes to SetRingtoneService with the item, the playlist's
                        // folder and the type; its outcome returns as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                getTypeName(ringtoneType)
        }), Toast.LENGTH_LONG).show();
        return;
    }

    private void setTotalTimeText(String text) {

        TextView totalTimeView = Audio269469.this.timeTotalView;
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        Audio269469.this.timeTotalView = totalTimeView;
        if (Audio269469.this.timeTotalView != null) {
            Audio269469.this.timeTotalView.setText(text);
        }
    }

    /**
     * Moves this playlist's current index, hands the playlist to the service and asks it to play
     * the given index. Nothing is sent when the adapter has no item there or no service is bound,
     * but the index has moved already.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item == null || audioService == null) {
            return;
        }

        Intent intent;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached view makes updatePlaybackUi see it as null, so the title is
        // refreshed from the service.
        this.trackTitleView = null;
        // With no binding yet, the play intent also binds, and the connect callback then refreshes
        // the UI.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        TextView currentTimeView = Audio269469.this.timeCurrentView;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        Audio269469.this.timeCurrentView = currentTimeView;
        if (Audio269469.this.timeCurrentView != null) {
            Audio269469.this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and checks
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist with the stored modes, places it in the manager's static holder and
     * sends the resource array ids for files, titles, descriptions and types. The manager expands,
     * saves to the JSON file and broadcasts PLAYLIST_EXPANDED, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio269469_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio269469/playlist_752433_544913_269469";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getStoredShuffleMode();
        playlistExpander.repeatMode = getStoredRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist builtPlaylist = playlistExpander.build();
        Audio269469_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269469_track_files);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269469_track_titles);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269469_track_descriptions);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269469_track_types);
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269469_playlist.json");
        expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter, with this activity as both click and context menu
     * listener; later calls only swap the playlist. The list then scrolls to the listIndex saved
     * by saveListPosition, 0 by default.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269469));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean syncedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !syncedPlaylist)) {
                    Audio269469.this.playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name is parsed with valueOf, so an unknown name throws; the playlist, service or
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getStoredRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getStoredShuffleMode() {
        ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index.
     */
    private void saveListPosition() {
        if (playlistLayoutManager != null) {
            int firstCompletelyVisibleItemPosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist isSameAs this one, whether or not
     * it is the same instance.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission to write system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 means no telephony radio; a missing manager is counted as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The action view is expanded at once when the menu item exists; otherwise the request is
     * remembered until onCreateOptionsMenu runs.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
            return;
        }
        refreshSpinnerActive = true;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. With a track loaded it
     * takes the duration as maximum and shows position and total time, using 0:00 when either is
     * -1, and starts the one-second updater while playing. A new listener is installed on every
     * call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code (fromUser false) is ignored, so
                        // broadcasts and the updater never echo back as seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * The manager saves whatever its static holder contains, so the holder is set before the
     * service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.action.SAVE", null, Audio269469.this, Audio269469_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269469_playlist.json");
        Audio269469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing and stops once it does not;
     * updatePlaybackUi starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action as the group id and the row position as the item id, which
     * onContextItemSelected decodes. Ringtone needs a phone as well as its flag, and track info
     * (group 6) appears only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269469_activity_title);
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
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system settings screen: with the write permission granted,
     * the stored request moves on to the storage permission step; without it, the pending fields
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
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
        Intent playIntent;
        if (view != null) {
            switch (view.getId()) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, starting
                // from the stored mode.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getStoredRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    if (getStoredShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // While the service plays this playlist it skips tracks itself; otherwise only the
                // local index moves and the rows redraw.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                // Play always re-hands this playlist to the service and starts at its current
                // index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        int currentIndex = 0;
                        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and -1 goes straight to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isCurrentTrack;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        Intent intent;
        switch (groupId) {
            // Sound entries first need the permission to write system settings, then storage
            // permission, and only then setAsSound runs; each step stores the request and position
            // so a result callback can finish it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Share sends the track's built text; if that came out empty, it uses the app name in
            // the listening_to format.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = AppInfo.getAppName(this, appLabelRes);
                                nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Only stores the item and opens progress dialog 3; onPrepareDialog for that id starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 11 and 12 start a download with and without auto-play, through the bound
            // cache service or, when unbound, an intent to it; live or non-downloadable items are
            // skipped.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();

                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                        }
                    }
                }
                return true;
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16), stop (17) and restart (18) act only when the row is the current index
            // and the service holds this playlist; restart also resets the cached progress, which
            // is reset even for other rows when the cache service is bound.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            case 18:
                boolean didSomething = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        didSomething = true;
                    }
                    if (didSomething) {
                        RecyclerView.Adapter playlistAdapter = playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the controls, wires listeners and restores the track info and refresh state. If the
     * manager is already loading, only flags and the spinner are set, as the running job will
     * broadcast. Otherwise an expandable list is loaded from file, and a plain one is built from
     * the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269469_activity_title);
        ViewStub musicControlsSection = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsSection != null) {
            musicControlsSection.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            musicControlsSection.setInflatedId(-1);
            if (musicControlsSection.inflate() == null) {
                musicControlsSection.setVisibility(View.GONE);
            }
        }

        ImageButton button = Audio269469.this.playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
        }

        Audio269469.this.playButton = button;
        if (Audio269469.this.playButton != null) {
            Audio269469.this.playButton.setOnClickListener(this);
        }
        button = Audio269469.this.pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
        }
        Audio269469.this.pauseButton = button;
        if (Audio269469.this.pauseButton != null) {
            Audio269469.this.pauseButton.setOnClickListener(this);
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
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // playlistRecycler is used without null checks elsewhere, so the layout must contain the
        // recycler view.
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);
        if (Audio269469.this.appLabelRes == -1) {
            Audio269469.this.appLabelRes = AppInfo.getLabelResource(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            Audio269469.this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            Audio269469.this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Audio269469.this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (Audio269469.this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            Audio269469.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Audio269469.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Audio269469.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Audio269469.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Audio269469.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Audio269469.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            Audio269469.this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            Audio269469.this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            Audio269469.this.refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            Audio269469.this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            Audio269469.this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Audio269469.this.refreshPending = false;


        if (Audio269469_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                Audio269469.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269469_track_types, R.array.Audio269469_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269469_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            Audio269469.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269469_track_types, R.array.Audio269469_track_files);
            if (Audio269469.this.playlistExpandable) {
                Audio269469.this.needRefreshAction = true;
                // maxAge 0 is passed while a track info dialog is showing or pending; otherwise
                // 86400000 ms.
                long maxAge = 0;
                if (!(showingTrackInfo || trackInfoPending)) {
                    maxAge = 86400000;
                }
                startLoad(maxAge);
            } else {
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Audio269469/playlist_752433_544913_269469";
                playlistExpander = playlistExpander.addTracks(this,R.array.Audio269469_track_files, R.array.Audio269469_track_titles,R.array.Audio269469_track_descriptions,R.array.Audio269469_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getStoredShuffleMode();
                playlistExpander.repeatMode = getStoredRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            Audio269469.this.displayRotation = display.getRotation();
        }
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info layout and clears showingTrackInfo on OK or cancel; dialog
        // 3 is the indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, so its
                        // callback no longer replaces it with the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and refreshMenuItem is nulled
        // otherwise so the spinner methods do nothing with it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink before the references go, and cancels any fetch so its callback finds
        // nothing pending.
        this.blinkTimer.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String nowPlaying;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle choices always, and repeat choices without a playlist, return false here so
            // the superclass still sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            // With a service track, the text comes from the service's now-playing text, skipped
            // when empty or the no-track string, plus the uri when the item shows it; otherwise
            // from this playlist's current item. An empty result falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + current.uri;
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = AppInfo.getAppName(this, appLabelRes);
                    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                break;
            // The scroll position is saved before the list is rebuilt so refreshPlaylistView can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();

                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index on every pause, not only on
        // exit.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        switch (id) {
            // Fills dialog 2 from the stored fields; each section's heading, divider line and text
            // are hidden together when its value is empty, and an empty title shows a placeholder.
            case 2:
                if (this.showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted because the restored text is not laid out
                                // yet, and scrolling now would not reach trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                Audio269469.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    return;
                }

                return;
            case 3:
                // Dialog 3 starts the fetch: live items get stream metadata, skipped in favour of
                // an empty result when the uri matches lastBadHtml; assets and files get tag info.
                // No pending item posts TrackInfoErrorTask.
                if (pendingTrackInfoItem != null) {
                    item = pendingTrackInfoItem;
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, AudioResult.empty());
                        return;
                    }
                    Audio269469.this.pendingTrackInfoItem = item;
                    String path;
                    FileInfoTask fileInfoTask;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            path = item.uri;

                            // Assets are opened relative to the playlist's folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {

                            e.printStackTrace();

                            Audio269469.this.trackInfoTask = null;
                            Audio269469.this.pendingTrackInfoItem = null;

                            if (Audio269469.this.mainHandler != null) {
                                Audio269469.this.mainHandler.post(new TrackInfoSaver(this, item));
                            }
                            return;
                        }
                    }
                    fileInfoTask = new FileInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                    return;
                }
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorTask(this));
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries for the stored shuffle and repeat modes each time the menu is
        // prepared.
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        int menuItemId;
        if (shuffleSubmenuItem != null) {
            SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getStoredShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                shuffleSubmenuItem = submenu.findItem(menuItemId);
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }
        shuffleSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null) {
                menuItemId = R.id.repeat_mode_off;

                RepeatMode repeatMode = getStoredRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                shuffleSubmenuItem = submenu.findItem(menuItemId);
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match those of requestStoragePermission, with code 3 setting sound
        // type 4; the pending fields are cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status runs the expansion again and
        // a SAVED one reloads the file with an 86400000 ms maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269469_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                startLoad(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, unless a bind is already done or requested, and the cache service, then
     * registers the three receivers; each step is guarded so repeated starts do not bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null,
                    Audio269469.this, AudioService.class);
            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            // Binding with the START action and player type 0; the connect callback then performs
            // the playlist handoff.
            bindService(startIntent,
                    this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269469.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar right away, though a first bind has usually not connected yet and
        // the callback refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written to file unless the manager is already saving.
        if ((playlistExpandable) && !Audio269469_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later handlers look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls' background alone, but the text color is still
        // applied, and applyColors treats -1 as the theme default.
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout mediaControlsArea = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsArea != null) {
                mediaControlsArea.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Forwards metadata results for one item to Audio269469.
     */
    static final class MetadataResultListener implements MetadataFetchTask.ResultListener {

        /**
         * Holds the item whose metadata was requested so the result can be shown under its title.
         */
        final AudioItem item;
        final Audio269469 activity;

        MetadataResultListener(Audio269469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(AudioResult result) {
            // showTrackInfo posts its work to the main handler, so this may be called from any
            // thread.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -1 and -3 keep the message as lastBadHtml. Other error codes are ignored.
            switch (code) {
                case MetadataFetchTask.ERROR_BAD_HTML: 
                case MetadataFetchTask.ERROR_HTTP:
                    activity.lastBadHtml = html;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives tag info for an asset or file and opens dialog 2 directly, with artist, album and
     * year from the result, or blank when the result is null.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final AudioItem item;
        final Audio269469 activity;

        TrackInfoCallback(Audio269469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioResult trackInfo) {
            // The progress dialog is removed first so only the info dialog remains.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackInfoItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Fallback when an asset cannot be opened: shows dialog 2 with the item's title and
     * description and every tag section blank.
     */
    static final class TrackInfoSaver implements Runnable {

        final AudioItem item;
        final Audio269469 activity;

        TrackInfoSaver(Audio269469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
}
