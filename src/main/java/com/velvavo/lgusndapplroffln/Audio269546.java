/*
 * Presents a list of audio tracks with transport controls, a seek bar with elapsed and total time,
 * and shuffle and repeat indicators, driving playback through a bound AudioService and download
 * state through a bound AudioCacheService. onStart binds both services and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so service references and cached
 * views are refreshed between those calls. The playlist is either built at once from four track
 * resource arrays or loaded and expanded in the background by Audio269546_PlaylistManager, whose
 * broadcasts replace the list and hand it to the player. Player broadcasts drive the buttons, seek
 * bar and title, while the row context menu sets a track as ringtone, notification or alarm sound
 * after permission steps, shares it, manages its cached file, or opens a track info dialog.
 * Shuffle and repeat modes persist in a shared preferences file that getShuffleMode and
 * getRepeatMode read back.
 */
package com.velvavo.lgusndapplroffln;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio269546 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and it is compared with the no_track string to decide
     * whether a stop blanks the title.
     */
    private String statusText;
    private static boolean sEnabled = true;
    /**
     * Label resource of the app, -1 until onCreate looks it up; the share actions use it for the
     * fallback text that names the app.
     */
    int appLabelRes = -1;
    /**
     * Toolbar background colour received in onToolbarSwatchReady and applied to the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Request code of a ringtone flow that is waiting on a permission step: 1 ringtone, 2
     * notification sound, 3 alarm sound, -1 none. It is set together with pendingItemIndex and
     * reset to -1 when the flow finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending ringtone flow applies to, -1 when nothing is pending;
     * onRequestPermissionsResult and onActivityResult read it after the user answers.
     */
    private int pendingItemIndex = -1;
    /**
     * Cache service obtained in cacheConnection; CacheStateTask and the download, cancel and
     * delete menu actions use it when it is set, and several of those actions fall back to start
     * intents when it is not.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    /**
     * Playlist this screen shows. After the player connects it may be the very instance the
     * service holds, so index and state changes made through it are seen by both.
     */
    private Playlist playlist;
    /**
     * Player service set when playerConnection connects and cleared in onDestroy; a disconnect
     * clears only serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Looked up again by setupSeekBar and nulled in onStop, which also ends the progressUpdater
     * loop because that loop stops once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily and then kept; updatePlayPauseButtons keeps exactly one of the play and
     * pause buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message replaces the previous text instead of
     * creating a new toast.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls, the title and both times; this starting value holds until
     * applyTheme computes one from the toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyTheme derives it
     * from accentColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time before the connection
     * arrives; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen; showShareAction decides whether the toolbar share
     * action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility applied to the current time on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; showTrackInfo and the track info
     * fallbacks post their UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Task started whenever the cache service connects and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;

    // Display rotation recorded when the activity is created.
    private int displayRotation = -1;

    /**
     * On connect this adopts the service and reconciles playlists: an empty service playlist
     * receives this screen's list without autoplay, a matching one replaces this screen's list so
     * both share one instance, and a different one is left with the service untouched. A paused
     * player restarts the time blink.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef refers to the
            // AudioService; any other binder type throws ClassCastException here.
            final ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned, because setupSeekBar enables the bar only when
            // a service is present and the playlist is active.
            setupSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Empty or missing service playlist: the service starts from this screen's list
                // but waits for an explicit play request.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that asked for playback starts track 0 now that the service exists,
                // then clears the request so a later reconnect does not start it again.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder b = (ServiceBinder) binder;
            // Same ServiceBinder pattern as the player connection.
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;

            // Select the cache.
            audioCacheService.selectCache("Audio269546_cache.dat");
            // Bring the cache states of the playlist's items in line with the selected cache
            cacheStateTask = new CacheStateTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute; doInBackground dereferences it at once.
            cacheStateTask.activity = Audio269546.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending cache session is dropped together with the flag, while audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    // This timer makes the "Current Time" blink when the player is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Flips the current time between shown and hidden on each tick, applying blinkVisible
            // first and then inverting it; nothing happens while the view has not been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track info fields shown by dialog 2. They are filled by setTrackInfoFromMetadata,
     * TrackInfoLoadedCallback or TrackInfoFallbackTask, read in onPrepareDialog, and saved and
     * restored with the instance state; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Page text kept by TrackInfoCallback.onError for HTTP and bad-HTML errors. Before fetching
     * live metadata, onPrepareDialog compares the item's uri with it through isNewBadHtml and, on
     * a match, shows the dialog without fetching. volatile makes a write from another thread
     * visible here.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be filled; OK or cancel on the dialog clears it, and onCreate
     * uses it to pick a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; dialog 3 reads it to choose a fetcher, and it is saved
     * as a parcelable so a recreated activity still holds it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in progress for the track info dialog, cancelled when the wait dialog is cancelled and
     * in onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Requests that track 0 play once the list or the service is ready; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Refresh action of the options menu, null until the menu is built and when the refresh action
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * shows it then; it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that is expanded in the background; it
     * selects loading over building in onCreate and controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCache;

    /**
     * Returns "audio_event", built from the activity type in lower case.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text used when sharing a track.
     *
     * @param item A {@link AudioItem} to construct the string from.
     * @return A String describing the track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)",
        // and a remote item then adds a space and its uri. The third detail in the parentheses is
        // the item's year.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String shoutcast = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                // Parentheses appear only when at least one detail exists, and the details join
                // with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasShoutcast) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasShoutcast) {
                            nowPlayingText += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlayingText += shoutcast;
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their uri appended after a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title the uri is the whole description, and a null or empty uri leaves
                // the text empty.
                String fileName = item.uri;

                if ((fileName != null) && (fileName.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The listening_to format wraps the result even when it is empty, so callers receive the
        // formatted sentence in every case.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five player actions and applied only while isPlaylistActive holds,
     * so broadcasts about another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException when the state extra is missing.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: the title, the pause button and 0:00 are shown at once,
                        // before position broadcasts for the new track arrive.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Paused: the play button returns and the current time starts blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Playing: {
                            // Playing: setupSeekBar rereads duration and position and restarts
                            // progressUpdater.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Stopped: {
                            // onStop nulls seekBar, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A real title is blanked on stop, while the no_track placeholder is
                            // left as it is.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the per-row play state follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum taken from
                        // getDuration.
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Missing text shows the no_track placeholder; with the player stopped, a real
                    // title is blanked unless the current text is already the placeholder,
                    // matching the Stopped case.
                    if ((title == null) || (title.length() == 0)) {
                        title = Audio269546.this.getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    String details = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (details != null) {
                        setTrackTitle(details);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the player and the cache files.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Owner whose playlist and services doInBackground reads; cacheConnection sets it before
         * execute.
         */
        Audio269546 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final int size;

            // Without a playlist or a cache service nothing is examined and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run.
                final boolean persistent = CacheSettings.isCacheEnabled();
                final boolean cacheAutomatically = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, leftover playing states are also corrected and the
                // current item is marked.
                if (activity.audioService != null) {
                    // The current item counts only when this list matches the player's; otherwise
                    // AudioItem.empty() is compared against each row.
                    final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag survives only while caching is enabled and
                                // the file exists. Example: the flag is true but the file was
                                // removed, so setDownloaded(uri, false) runs and changed becomes
                                // true.
                                final boolean isDownloaded = cacheItem.downloaded && (persistent && activity.isCachedFile(uri));

                                if (cacheItem.downloaded && !isDownloaded) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                final CacheItem.CacheState last = cacheItem.state;

                                // With automatic caching on, a queued item restarts its download
                                // unless it is not downloadable or is a live stream.
                                if (cacheAutomatically && (last == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((last == CacheItem.CacheState.PLAYING) || (last == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this item is current, set the state depending on if it's playing/paused and streaming or not.
                            if (currentPlaylist && isCurrent) {
                                // Each branch sets the status and marks a change even if the state
                                // was already the same, so a current row that plays or is paused
                                // triggers an adapter refresh unless the task is cancelled.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flag is corrected.
                    size = activity.playlist.size();
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                final boolean isDownloaded = cacheItem.downloaded && (persistent && activity.isCachedFile(uri));

                                if (cacheItem.downloaded && !isDownloaded) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Returned boxed so onPostExecute can read it as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            final Boolean changed = (Boolean) obj;

            // A task cancelled by onStop skips the UI work; otherwise rows are redrawn only when
            // some cache state changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Storage permission step of the ringtone flow. The code and position are stored first so a
     * later permission result or dialog answer can resume the flow. With the permission granted,
     * codes 1 to 3 map to the ringtone, notification and alarm types and the pending pair is
     * cleared; another code only clears the pair.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(Audio269546.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a yes/no dialog comes first; yes requests the
            // permission, and no or cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269546.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio269546.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads pendingItemIndex.
                ActivityCompat.requestPermissions(Audio269546.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio269546_PlaylistManager to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.LOAD", null,
                this, Audio269546_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269546_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // This method is called from the PlaylistAdapter object.
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    // This method is called from the PlaylistAdapter object.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item ID of each entry is the playlist position and the group ID names the action,
        // and onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share. An invalid position gets no entries.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Sets ringtone/notification sound/alarm.
    private void setRingtoneOrSound(int itemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, non-live
        // item, and for ringtones a phone radio. Each failure shows a long toast, and success
        // starts SetRingtoneService with the item, the playlist folder and the type.
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio269546.this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio269546.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio269546.this, SetRingtoneService.class);

                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio269546.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio269546.this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return A human-readable label for a sound type.
     */
    private String typeLabel(int type) {
        // Throws IllegalArgumentException for a type other than the three RingtoneManager
        // constants; setRingtoneOrSound is called only with those.
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * statusText is updated even when the view is missing, so saved state still carries the text.
     * The view is looked up once and cached; playTrackAt and onStop clear the cache to force a
     * fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up lazily and cached like the title view; the blink timer toggles the same view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Looked up lazily; unlike the title view, this cache is not cleared in onStop.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means derive the accent from the primary text colour of the toolbar theme, and any other
     * value is used as is. If the theme cannot be resolved for -1, the previous accent stays.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        // inactiveColor starts equal to the accent and becomes the theme's secondary text colour,
        // computed from the accent, when the toolbar theme resolves.
        inactiveColor = accentColor;

        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Play, pause, prev, next, the title and both times take the accent; shuffle and repeat
        // take the inactive tint until their update methods retint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (Audio269546.this.toast == null) {
                Audio269546.this.toast = Toast.makeText(Audio269546.this, "", Toast.LENGTH_SHORT);
            }
            if (Audio269546.this.toast != null) {
                Audio269546.this.toast.setText(text);
                Audio269546.this.toast.show();
            }
        }
    }

    /**
     * Settings permission step of the ringtone flow, run before the storage step when
     * canWriteSettings is false. Yes opens the system screen for this package with request code
     * 50, and onActivityResult then resumes or drops the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));

                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Registers a new playlist descriptor with the manager, then asks it to expand the list from
     * the four track resource arrays and save it as JSON. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269546_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio269546/playlist_752433_544913_269546";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The descriptor is handed over before startService, carrying the current shuffle and
        // repeat modes and this class name.
        Audio269546_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269546_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269546_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269546_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269546_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269546_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, restores the
     * row saved as listIndex, and serves a pending refresh request. Example: a saved listIndex of
     * 12 scrolls row 12 into view.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio269546));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position if necessary.
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean identical = playlist.isSameAs(audioService.getPlaylist());

                // A pending refresh starts track 0 when the player is stopped or paused on a
                // different playlist; a player that is playing, or paused on this same list, is
                // left alone. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playback
     * state name and current index of the playlist. commit writes synchronously, and nothing is
     * stored before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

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
     * The preference wins, defaulting to OFF. Enum.valueOf never returns null, so the playlist and
     * service fallbacks run only when preferences is null, and a stored name that is not a
     * RepeatMode throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Marks the position current on this list; then, when the adapter has an item there and the
     * service exists, hands the list to the service and starts a play request for that index.
     * Without the service only the current index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already be set, which onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            // Set up to play the appropriate track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio269546.this, audioService.getClass());

            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            startService(intent);

            // Drop the cached track title view so it is looked up again.
            trackTitleView = null;

            // Finally, make sure the player service is bound.
            if (!serviceBound) {
                final Context context = Audio269546.this;

                bindRequested = true;
                // The bind uses the play intent; bindRequested keeps onStart from binding again
                // while this connection is pending.
                context.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }


    /**
     * @return <code>true</code> if we have a valid playlist and it corresponds to what's in the Service; <code>false</code> otherwise.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return <code>true</code> if we were given WRITE_SETTINGS Settings permission; <code>false</code> otherwise.
     */
    private boolean canWriteSettings() {
        // Permission is only relevant on M and higher.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(Audio269546.this);
    }

    /**
     * @return <code>true</code> if we have a phone radio; <code>false</code> otherwise.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a radio, so the ringtone option stays
        // available.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshSpinner() {
        // With the menu item present the action view expands now; otherwise the flag defers it to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared so a later menu build does not show the spinner again.
        refreshSpinnerActive = false;
    }

    /**
     * Publishes this playlist to the manager, then requests a SAVE to the same JSON file that load
     * and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.action.SAVE", null,
                this, Audio269546_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269546_playlist.json");
        Audio269546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Fills the track info fields from a stream metadata result.
    private void setTrackInfoFromMetadata(AudioItem item, AudioResult result) {
        // A null result, or the object AudioResult.empty() returns, counts as no metadata.
        // Example: item "Radio X" with song "Tune" gives the title "Radio X", two line separators,
        // then "Tune"; a nonzero status selects the online line, followed by listener counts,
        // peak, maximum and bitrate on separate lines.
        if ((result != null) && (result != AudioResult.empty())) {
            String breakStr = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + breakStr + breakStr + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            final StringBuilder builder = new StringBuilder((result.status != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(breakStr)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(breakStr)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(breakStr)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(breakStr)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate));

            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Metadata results carry no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to handler, so a
     * callback arriving on another thread still updates the dialogs on the handler's thread;
     * dialog 3 is removed before dialog 2 shows.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the "please wait" progress dialog if it's still around.
                    removeDialog(3);

                    setTrackInfoFromMetadata(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; with no page recorded, any
     * non-null string counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * True only with the cache service present, a non-empty uri, and an existing file at the path
     * the service maps the uri to.
     */
    private boolean isCachedFile(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the given playlist to the Service, keeping its current track when the Service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison.
                Playlist.prepare();

                // This branch runs only when the Service holds a playlist that does not match this
                // activity's current one. If the Service's playlist is not the same list as the
                // new one, the method returns early, so the Service keeps its own playlist and
                // startIndex is left unchanged.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is used only if it points at the item the service
                    // reports as current; otherwise the item is searched in newPlaylist first as
                    // an item, then by its uri, and a missing current item gives -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Finally, put the playlist we selected back into the Service.
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 on this handover, as in the other handovers in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to this list and to the service's, updates the indicator, persists it under
     * PLAYLIST_MODE and shows the optional confirmation. Choosing SEQUENTIAL only changes the mode
     * field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String confirmation) {
        // Update our playlist...
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // ...and the Service's...
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from this list's after
            // this list was shuffled, or when this screen has no list.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // ...and the indicator...
        updateShuffleIndicator(mode);

        // ...and the saved mode preference...
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // ...and possibly display a message.
        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    // This method will ensure that the indicator matches the shuffle/sequential mode.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and
            // other modes reset the drawable and tint it as inactive.
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on this list, updates the indicator, persists it under
     * REPEAT_MODE and shows the optional confirmation.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        // Update the Service...
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // ...and its playlist...
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // ...and the indicator...
        updateRepeatIndicator(mode);

        // ...and the saved mode preference...
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // ...and possibly display a message.
        if ((confirmation != null) && (confirmation.length() > 0)) {
            showToast(confirmation);
        }
    }

    // This method will ensure that the indicator matches the repeat mode.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS shows it in the
            // accent, and ONE_TRACK swaps to the repeat-one icon in the accent; for ALL_TRACKS the
            // last setColorFilter call decides the tint.
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; cancelling the dialog
        // reaches the cancel listener instead. The dialog is shown immediately.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // This method will ensure that the correct play/pause button is visible.
    private void updatePlayPauseButtons(boolean isPlaying) {
        View imageButton;
        // The pause button shows only when playing and this list is the service's, so a player
        // busy with another playlist leaves the play button here; exactly one of the two is
        // visible.
        boolean showPauseButton = isPlaying && isPlaylistActive();

        imageButton = (playButton != null) ? playButton : (playButton = (ImageButton) findViewById(R.id.play));
        if (imageButton != null) {
            if (showPauseButton) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }
        imageButton = (pauseButton != null) ? pauseButton : (pauseButton = (ImageButton) findViewById(R.id.pause));
        if (imageButton != null) {
            if (showPauseButton) {
                imageButton.setVisibility(View.VISIBLE);
            } else {
                imageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method is called when the seek bar is made available or is refreshed.
     * This method seeks to set the values of both the current and total time, as well as the current
     * track and its running time.
     */
    private void setupSeekBar() {
        // Looked up afresh on each call because onStop nulls the field. The bar is enabled only
        // with a service and an active playlist; a position of -1 shows 0:00, a duration of -1
        // shows 0:00 as the total, and while playing progressUpdater is scheduled after 1000 ms.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units that
                    // POSITION_CHANGED and getPosition use.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is active; the time label follows
                // the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(value);
                                }
                                setCurrentTime(TimeFormatter.format(value));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because of the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates position and time every 1000 ms and reschedules itself only while the service
     * reports playing; it stops once seekBar is nulled or playback ends, and setupSeekBar starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title reported for analytics.
        return getString(R.string.Audio269546_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. With the setting now
        // granted and both pending values set, the flow continues into the storage permission
        // step; without it the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list; pause
     * and stop send service actions. Prev and next go through the service when this list is
     * active, otherwise they move the selection locally and redraw rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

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
     * The item ID is the playlist position and the group ID selects the action; -1 and unknown
     * groups go to the superclass. Example: choosing notification on row 4 without the settings
     * permission calls requestWriteSettingsPermission(2, 4); after the settings screen,
     * onActivityResult calls setRingtoneWithPermission(2, 4), which ends in setRingtoneOrSound(4,
     * TYPE_NOTIFICATION).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The settings permission is checked here; the storage permission is
                        // handled inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);

                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // buildNowPlayingText wraps its result in listening_to, so the app
                                // name fallback applies only if that text comes out empty.
                                String shareText = (text.length() == 0)
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
                                        : text;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {
                            selected.type.isLive();
                            // The chosen item is stored and dialog 3 shown; onPrepareDialog for
                            // dialog 3 starts the fetch.
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads a downloadable, non-live item with autoplay, through the cache
                    // service when bound or by starting it with a DOWNLOAD intent whose AUTOPLAY
                    // is true.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Same as the previous group but without autoplay.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if ((selected != null) && selected.isDownloadable() && !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14: {
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAt(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause applies only when the row is the current track of the list the service
                    // is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop follows the same rule as pause.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        // For the current track of the active list, playback seeks to 0 and the
                        // cached progress resets; for another row only the cached progress resets,
                        // which needs the cache service. Rows redraw after either change.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {
                            // Deletes through the bound cache service, or starts the service with
                            // a DELETE intent when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports true, even when its checks let nothing happen.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269546_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, prev, next, shuffle and repeat all report clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        boolean restoringTrackInfo;

        // The keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a fetch was pending or the dialog was showing.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file with a maximum age of 86,400,000 ms, one day, or 0 while track info is shown or
        // restored; a fixed playlist is built at once from the four track arrays and displayed.
        if (!Audio269546_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269546_track_types,
                    R.array.Audio269546_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio269546/playlist_752433_544913_269546";
                Playlist.PlaylistExpander filled = builder.addTracks(this, R.array.Audio269546_track_files,
                        R.array.Audio269546_track_titles,
                        R.array.Audio269546_track_descriptions,
                        R.array.Audio269546_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the list is expandable,
            // a recreated one keeps its saved flags, and the spinner shows if expansion is
            // running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269546_track_types, R.array.Audio269546_track_files);
            }
            if (Audio269546_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the colour from the toolbar theme; onToolbarSwatchReady may apply another
        // later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info through trackInfoView; dialog 3 is the indeterminate wait
        // shown while a fetch runs.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                        // requires before filling the view.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the fetch with interruption and removes dialog
                        // 3 so the next request builds a new one; without a running task nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action as an always-visible icon when showShareAction is set, keeps
        // refresh only when needRefreshAction is set, and starts a deferred spinner now that the
        // refresh item exists. The base class receives the inflater and menu with false.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens in onStop; here the blink stops, any fetch is cancelled with
        // interruption, and the service reference is dropped.
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Refresh saves list position and playback state before expanding again. Share prefers the
        // service's now-playing text plus a remote item's uri, then the playlist's current item,
        // then the app name. The shuffle items return false, so the superclass also receives them,
        // and repeat items without a playlist fall through the same way.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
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
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, and configRetained goes back to false.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills each section and hides its heading, line and text when the value is
        // empty, with track_has_no_title for a missing title; dialog 3 starts the fetch for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream metadata unless isNewBadHtml rejects the uri, in which case
            // the dialog shows at once with AudioResult.empty(), filling only title and
            // description. Asset items are read through an AssetFileDescriptor and other items by
            // uri. Without a pending item a runnable is posted to the handler instead.
            AudioItem item = this.pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio269546$16 callback = new Audio269546$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio269546$17 callback = new Audio269546$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and a runnable for the item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio269546$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio269546$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the stored modes, with an
        // unexpected repeat mode marked as off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                MenuItem checked = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);

                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and continue only when the first result
        // is a grant. The pending pair is cleared afterwards for every code, including ones passed
        // to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio269546_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is written only while the dialog is showing, so onCreate otherwise
        // restores 0; the keys match those read in onCreate, including LastBad7Html.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onStart() {
        // Binding is skipped while bound or while a bind is pending, and the player bind carries
        // the START action and player type 0. Receivers are created only when null, so an onStart
        // without a matching onStop does not register twice. setupSeekBar then refreshes the bar
        // from whatever service reference exists.
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services and unregisters the three receivers. The cached title and
        // seek bar views are dropped so the next start looks them up again, which also ends
        // progressUpdater.
        super.onStop();
        if (playlistExpandable && !Audio269546_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Handles playlist manager results: LOADED and EXPANDED replace this list, NOT_LOADED falls
     * back to expansion, SAVED is ignored, and ERROR reads a status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the list
                // shown before the load: true when the service has no list or one matching the old
                // list.
                boolean servicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio269546_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save our playlist state.
                    savePlaylist();

                    // syncServicePlaylist may keep the service's own list; when the service held
                    // nothing or the old list, it gets the loaded list here regardless.
                    if (servicePlaying) {
                        //noinspection ConstantConditions
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and the blink are brought in line with the new list.
                    setupSeekBar();

                    // Resume blinking if the active playlist is paused.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio269546_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaying) {
                        //noinspection ConstantConditions
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner hides after expansion whether or not a list came back.
                hideRefreshSpinner();
            } else if (!"com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING is acted on.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives stream metadata results: a result is forwarded to showTrackInfo, which posts the
     * dialog work to the handler, while an error only records the page.
     */
    static final class TrackInfoCallback implements MetadataFetchTask.ResultListener {
    	private final Audio269546 owner;
    	private final AudioItem item;
	
    	TrackInfoCallback(Audio269546 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(AudioResult metadata) {
    		owner.showTrackInfo(item, metadata);
    	}

    	@Override
    	public final void onError(String html, int code) {
    		// Only these error codes keep the server's page
    		switch(code) {
    		case MetadataFetchTask.ERROR_HTTP:
    		case MetadataFetchTask.ERROR_BAD_HTML:
    			owner.lastBadHtml = html;
    			break;
    		}
    	}	
    }

    /**
     * Fills track info from file or asset results: removes the wait dialog, clears the task, takes
     * artist, album and year from the result or empties them when it is null, clears
     * trackInfoShoutcast, resets the scroll and shows dialog 2. It calls the dialog methods
     * directly rather than through the handler.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoListener {
    	private final Audio269546 owner;
    	private final AudioItem item;
	
    	TrackInfoLoadedCallback(Audio269546 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(AudioResult information) {
    		owner.removeDialog(3);
    		owner.trackInfoTask = null;

    		// Load the track info
    		owner.trackInfoTitle = item.title;
    		if(information != null) {
    			owner.trackInfoArtist = information.artist;
    			owner.trackInfoAlbum = information.album;
    			owner.trackInfoYear = information.year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
		
    		owner.trackInfoScrollY = 0;
    		owner.showingTrackInfo = true;
    		owner.pendingTrackInfoItem = null;
    		owner.showDialog(2);
    	}
    }

    /**
     * Runnable that shows dialog 2 with only the item's title and description, after removing the
     * wait dialog and clearing the task.
     */
    static final class TrackInfoFallbackTask implements Runnable {
    	private final Audio269546 owner;
    	private final AudioItem item;
	
    	TrackInfoFallbackTask(Audio269546 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}
	
    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		owner.trackInfoTask = null;
    		// Unlike the loaded callback, the pending item is cleared before the fields are set, and
    		// the scroll position is reset afterwards.
    		owner.pendingTrackInfoItem = null;
    		// Load the track info
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
		
    		owner.trackInfoScrollY = 0;					
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    	}
    }
}
