/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and cached-file state handled by a bound AudioCacheService. The
 * playlist is built straight from string-array resources, or, when those resources need expanding,
 * requested from Audio269660_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * a fresh playlist that is synced into the audio service and rebound to the list. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so service calls and
 * broadcast handling only take effect between those two callbacks. The fields playlist,
 * audioService and cacheService are shared by the receivers, menus, click handlers and the
 * background CacheSyncTask. Menus route tone setting through a two-step permission flow, sharing,
 * cache downloads and a track-info dialog whose lookup runs asynchronously and is kept across
 * recreation through the saved instance state.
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
 * The activity is its own click listener for the music-control buttons and receives row clicks and
 * row context-menu requests from PlaylistAdapter, which it constructs in bindPlaylistToList with
 * itself passed as those listeners.
 */
public class Audio269660 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies playback broadcasts from the audio service to this screen's controls. Every branch
     * sits behind isPlayingOwnPlaylist, so while the service is busy with some other playlist, or
     * before the service is bound, these broadcasts leave the seek bar, title and buttons
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOwnPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as the enum constant's name and is turned back into a
                    // PlaybackState below.
                    String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // constant and NullPointerException if the extra is missing, so the sender
                    // must always include a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // onStop clears the seekBar field, so a broadcast that arrives before
                            // updateSeekBar has run again looks the view up here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);

                            // The paused state makes the current-time label blink; stopping the
                            // timer alone could leave it invisible, so visibility is forced back
                            // on.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // statusText holds whatever was last given to setTrackTitleText; the
                            // title is blanked on stop unless it already shows the no-track
                            // string, so that placeholder survives a stop.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitleText("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            // While paused, the blink timer flashes the current time as the paused
                            // cue; Playing, Preparing and Stopped all stop it again.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing: {
                            // updateSeekBar reloads the duration and position from the service
                            // and, because the service now reports playing, schedules the
                            // once-a-second seekBarUpdater.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Preparing:
                            // During preparation the title switches to the new track at once and
                            // the pause button is shown, so a second tap cannot queue another play
                            // before the track starts.
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so the adapter can mark the current
                    // track; recyclerView is set in onCreate and is assumed non-null from then on.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar's maximum, which
                        // updateSeekBar takes from audioService.getDuration, and TimeFormatter
                        // turns the same number into the label text.
                        int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no-track string. Otherwise, when
                    // the service is stopped and the title is not already the placeholder, the
                    // text is replaced by an empty string, matching what the Stopped branch above
                    // does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place rather than blanking it.
                    String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Turns the replies of Audio269660_PlaylistManager to this activity's LOAD, EXPAND and SAVE
     * requests into playlist updates; the action names are the constants declared further down and
     * are registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {

                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be made against the new data; a service holding no playlist at
                // all also counts as playing ours.
                boolean playingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from the shared preferences so the user's last choice overrides
                // whatever the manager's copy of the playlist carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager keeps the loaded playlist in a static slot; when it is null nothing
                // on screen changes.
                Playlist freshPlaylistData = Audio269660_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylistData != null) {
                    playlist = freshPlaylistData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before binding so the new playlist already carries the
                    // service's current index and playback state when the adapter draws it.
                    syncPlaylistWithService(playlist);
                    bindPlaylistToList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist, now holding the preference modes, is handed back to the
                    // manager and written out again under the same file name.
                    savePlaylistFile();
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        // The same hand-off is repeated each time this class gives the service a
                        // playlist: set the playlist, then reset startIndex to 0.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A reload while paused would otherwise leave the time label steady, so the
                    // blink is restarted.
                    if (audioService != null && isPlayingOwnPlaylist()) {
                        AudioService.PlaybackState stateName = audioService.getPlaybackState();
                        if (stateName == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No stored playlist could be loaded (none saved, or older than the requested
                // age), so the track list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Mirrors the loaded case, except no save is sent here: the EXPAND request already
                // asked the manager to save after expanding.
                boolean playingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist freshPlaylistData = Audio269660_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylistData != null) {
                    playlist = freshPlaylistData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    bindPlaylistToList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {

            } else if (ERROR_MESSAGE_ACTION.equals(action)) {
                // The status extra is a PlaylistStatus name; an unknown name makes valueOf throw,
                // a missing extra is ignored.
                String statusValue = intent.getStringExtra(EXTRA_STATUS);
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // Only an expansion failure ends the refresh animation; other statuses
                        // change nothing here.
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
     * Reconciles the cache service's per-URL records with the playlist and the audio service's
     * state on a background thread. It is created and started each time the cache service connects
     * and cancelled in onStop; its Boolean result is true when any cache record changed, which
     * triggers a list refresh.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; every step reads playlist and services through this
         * reference.
         */
        Audio269660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache record is modified, even if later items change
            // nothing.
            boolean result = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // the task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteFilesWhenUncached = CacheSettings.isCacheEnabled();
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other playlist, an empty AudioItem stands in for
                    // the current item so the match test below has a non-null argument.
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked before each item so a cancel from onStop stops
                        // the loop at the next item instead of at the end.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlayingItem = item.matches(nowPlayingItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cached = cacheItem.downloaded;
                                if (cached) {
                                    // Keeps the downloaded flag only when caching is enabled and
                                    // the file still exists on disk. Example: caching on and file
                                    // present gives false, flag kept; caching on but file gone, or
                                    // caching off, gives true and the flag is cleared. Only the
                                    // record is changed here; no file is removed.
                                    boolean needToDelete = !(deleteFilesWhenUncached && isCached(activity, url));
                                    if (needToDelete) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are downloaded, but only
                                // when the item is downloadable and not a live stream, using the
                                // same arguments as the download-only context menu action.
                                if (downloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingSamePlaylist || !isNowPlayingItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's record is then set from the live service state:
                            // streaming or playing while the service plays, paused while it is
                            // paused; a stopped service leaves the record as it was.
                            if (playingSamePlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the downloaded flags are reconciled; play
                    // states are left alone.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cached = cacheItem.downloaded;
                                if (cached) {
                                    boolean needToDelete = !(deleteFilesWhenUncached && isCached(activity, url));
                                    if (needToDelete) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
            return new Boolean(result);
        }

        /**
         * A URL counts as cached when the file at the cache service's path for it exists; a null
         * or empty URL, or no cache service, gives false without touching the file system.
         */
        private boolean isCached(Audio269660 activity, String url) {
            boolean result = false;
            if (activity.cacheService != null
                    && url != null
                    && url.length() > 0) {
                File file = new File(activity.cacheService.getPath(url));
                if (file.exists()) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and at least one record
            // changed.
            Boolean mustRefresh = (Boolean) result;
            if (!isCancelled() && mustRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, the same string used for the toolbar.
        return getString(R.string.Audio269660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE_AUDIO;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker for the given theme name.
        return parentChecker.isReachable(this, "material");
    }

    final private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour received in onToolbarSwatchReady, which also paints the controls
     * background with it.
     */
    private int toolbarSwatch;

    /**
     * Mirrors the text last passed to setTrackTitleText and is saved in the instance state, so the
     * title survives recreation even before the service reconnects.
     */
    private String statusText;
    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts; any other type
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getToneTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone only, the device has telephony; the first
     * failed check shows a long toast and stops. When all pass, SetRingtoneService does the work
     * from the item, the playlist folder and the tone type.
     */
    private void setItemAsTone(int itemIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    if (playlist.isValidIndex(itemIndex)) {
                        selectedItem = playlist.getItem(itemIndex);
                    }
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getToneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        // Without telephony a ringtone can't be set; other tone types still can
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getToneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Makes the given index current in the local playlist, hands that playlist to the service and
     * sends a play intent carrying the index. The item is fetched through the adapter, so nothing
     * plays until bindPlaylistToList has set an adapter, and nothing is sent while the service is
     * not yet bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = adapter.getItem(index);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar set the title from the
                // service's now-playing text, since it only does that when this field is null.
                trackTitleView = null;
                // startService alone does not connect this activity, so it binds too;
                // bindRequested stops onStart from issuing a second bind before the connection
                // arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * -1 means not yet looked up; onCreate fills it once from AppInfo, and the share actions use
     * it for the fallback message.
     */
    int appLabelRes = -1;

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An expander with
     * no tracks, carrying the id, modes and class name, is placed in the manager's static slot
     * first; the EXPAND intent then names the resource arrays, the file name and
     * save-after-expanding. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio269660_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string as onCreate uses for its directly built playlist.
        expander.id = "Audio269660/playlist_752433_544913_269660";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio269660_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269660_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269660_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269660_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269660_track_types);

        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269660_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner is stopped by the expanded broadcast, an expansion error, or onStop.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is younger than
     * the given age in milliseconds; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which
     * leads on to expandPlaylist.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMilliSecs) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.LOAD",
                null,
                this,
                Audio269660_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269660_playlist.json");
        intent.putExtra(
                "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list: the first call creates the adapter, later calls swap
     * the playlist into it. The scroll position saved by savePlaybackState is then restored, and a
     * pending refresh may start the first track.
     */
    private void bindPlaylistToList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269660));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The index is the first fully visible row when the activity last paused; 0 when
                // nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh is only acted on and cleared once the service is bound; otherwise
            // it waits for onServiceConnected. The condition groups as stopped, or paused on a
            // different playlist, because && binds tighter than ||, so a service paused on this
            // same playlist is not restarted.
            if (pendingRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || audioService.isPaused() && !playingSamePlaylist) {
                            playTrackAt(0);
                        }
                        pendingRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * True when the track resources need expanding by the playlist manager; it decides between a
     * manager load and a direct build in onCreate, and drives the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh = false;

    /**
     * Written from TrackLookupListener.onError and read when deciding whether to fetch stream
     * metadata; it is kept across recreation through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * Order matters here: the controls are inflated and wired first, the list is set up, saved
     * state is restored, and only then is the playlist loaded or built, because the load path
     * reads the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269660_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // No null check: the content layout must contain this RecyclerView, since later code
        // dereferences recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the track-info dialog fields, the refresh flags and the status text. A saved
        // pendingItem means a lookup was running, so it is treated as showing track info for the
        // load-age choice below.
        if (savedInstanceState != null) {
            // Restore UI states
            savedShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restore state of offline operations
            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRefreshing =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // A pending refresh never carries over from a previous instance.
        pendingRefresh = false;

        // When the manager is already busy, its reply broadcast will deliver the playlist, so only
        // the flags are set up and a running expansion gets its spinner back.
        if (!Audio269660_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269660_track_types,
                    R.array.Audio269660_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86,400,000 ms (24 hours) old; while the
                // track-info dialog is or was showing, a max age of 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !savedShowingTrackInfo)
                        ? 86400000L
                        : 0L
                );
            } else {
                // No expanding needed; create playlist immediately
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio269660/playlist_752433_544913_269660";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio269660_track_files,
                        R.array.Audio269660_track_titles,
                        R.array.Audio269660_track_descriptions,
                        R.array.Audio269660_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                bindPlaylistToList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269660_track_types,
                        R.array.Audio269660_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio269660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Kept in lastRotation; a missing display leaves it at -1.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colours from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a real colour.
        applyToolbarColor(-1);
    }

    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it once the item is created.
     */
    private boolean progressRefreshing;

    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so onSaveInstanceState
     * still has it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The activity's playlist; it may be swapped for the service's own instance in
     * onServiceConnected or replaced by manager broadcasts.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * The stored name defaults to OFF, and valueOf throws if the preference holds a name that is
     * not a constant. The fallbacks to the playlist, then the service, then OFF run only when
     * prefs itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as both stored default and last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, -1 when none is fully visible becoming 0, plus the
     * playlist's playback-state name and current index, into this activity's own preferences.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Created on the thread that builds the activity, so posted runnables run there and may touch
     * views and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound follows the connection callbacks; bindRequested covers the gap between
     * bindService and onServiceConnected so no second bind is issued. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Display rotation seen in onCreate; -1 until then.
     */
    private int lastRotation = -1;

	private ImageButton pauseButton;

    /**
     * Takes the service from the binder's reference, refreshes the controls, and reconciles the
     * local playlist with the service's.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

            // A service found paused on connection resumes the paused blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Hand the local playlist to the service unless the service already plays it
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service playlist is replaced by ours. A matching one is
                    // adopted in place of ours so the activity and the service share one instance
                    // and the adapter shows it. A different non-empty one is left alone, and the
                    // controls then treat it as not our playlist.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A refresh that waited for the service starts the first track now.
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Icons are redrawn from the stored preferences once the service is available.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * The running reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService boundCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheService = boundCacheService;
            cacheBound = true;
            // The cache file is selected before the sync task starts, so every record lookup in
            // the task reads this activity's cache.
            cacheService.selectCache("Audio269660_cache.dat");
            // The cache flags and states are then reconciled with the playlist.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio269660.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference here; only the bound flag and the session are
            // cleared.
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * Gate the context-menu entries and their handlers; all start true and nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item shows as a toolbar action; otherwise it is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Permission request codes that double as tone selectors: requestToneWithPermission switches
     * on them and onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs; they only need to be distinct from each other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Broadcast actions of the playlist manager matched in PlaylistManagerReceiver; the status
     * extra below carries a PlaylistStatus name with the error broadcast.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_MESSAGE_ACTION =
            "com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
            "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";

    /**
     * SHUFFLE keeps the current drawable and tints it with the toolbar colour as the active look;
     * SEQUENTIAL and any other value reset the drawable and tint it with the dimmer indicator
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {

            switch( shuffleMode ) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies the mode to the local playlist and the service's playlist, redraws the icon,
     * persists the mode and shows the message if one is given. When both playlists are one
     * instance, as after onServiceConnected adopts the service's, the first shuffle already
     * changed it, hasSameOrder holds and it is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String messageIfSet) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes at once, so a loadShuffleMode right after sees the new value.
                editor.commit();
            }
        }
        if (messageIfSet != null && messageIfSet.length() > 0) {
            showToast(messageIfSet);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the indicator colour; ONE_TRACK swaps
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with the toolbar
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the icon and the preference, so
     * later loadRepeatMode calls return it; an empty or null message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageIfSet) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (messageIfSet != null && messageIfSet.length() > 0) {
            showToast(messageIfSet);
        }
    }

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, set by the lookup callbacks and restored in onCreate, so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup;
     * both are cleared on completion, on dialog cancel, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Tone type code and row index waiting on a permission or settings result; -1 means nothing is
     * pending.
     */
    private int pendingToneType = -1;
    private int pendingItemIndex = -1;
    
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private ImageButton playButton;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSession cacheSession;
	private boolean cacheBound;
	/**
	 * One Toast reused by showToast, so repeated messages replace each other instead of queueing
	 * up.
	 */
	private Toast toast = null;
	/**
	 * Starting colours only; applyToolbarColor replaces both in onCreate.
	 */
	private int toolbarColor = -536870913;
	private int indicatorColor = -536870913;
	
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so the loop ends on its own at pause or stop;
     * updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null
                    && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 shows "0:00" instead of formatting the value.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }

    };

    /**
     * True while the track-info dialog should be visible; cleared by its OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible; the timer is started
     * on pause and stopped on play, prepare, stop and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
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
     * Static, so it is shared by every instance of this activity in the process.
     */
    static private boolean isFirstLaunch = true;

    /**
     * Shows pause while playing, play otherwise, never both when both views exist; the flag is
     * forced false unless the service is playing this screen's playlist, so another playlist's
     * playback shows the play button.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing &= isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise decided by
     * Playlist.isSameAs against the service's playlist.
     */
    private boolean isPlayingOwnPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent with the
     * file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269660.PlaylistManager.action.SAVE",
                null,
                this,
                Audio269660_PlaylistManager.class);

        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269660_playlist.json");
        Audio269660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's playback state and position over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service's playlist is the
        // very instance held in the playlist field, index matching is skipped and only the state
        // is copied. A differing playlist makes the method return without replacing it. Otherwise
        // the service's index is used if its item matches the service's current item, or else the
        // current item is looked up in the new list by item, then by URI. Example: current item at
        // 3 in the old order but at 5 in the new gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    // An index not found stays -1 and leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service holds no playlist, so a freshly loaded list is always
            // handed over then.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Fills the dialog fields for a live stream. With no metadata, or the shared empty result,
     * only the item title is used. Otherwise the song title goes two line breaks below the item
     * title, e.g. "Station", break, break, "Song". The stream block lists online or offline status
     * (any nonzero status is online), listeners, peaks, the maximum and the bitrate on separate
     * lines. Artist, album and year are always cleared.
     */
    void showTrackInfo(
            final AudioItem itemForTrackInfo,
            final AudioResult trackMetadata) {
        if ((trackMetadata == null)
                || (trackMetadata == AudioResult.empty())) {
            trackInfoTitle = itemForTrackInfo.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = itemForTrackInfo.title;
                trackInfoTitle += lineSeparator;
                trackInfoTitle += lineSeparator;
                trackInfoTitle += trackMetadata.getSongTitle();
            } else {
                trackInfoTitle = itemForTrackInfo.title;
            }
            String onlineStatus;
            if (trackMetadata.status != 0) {
                onlineStatus = getString(R.string.metadata_status_online);
            } else {
                onlineStatus = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = onlineStatus
                    + (lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners),
                    Integer.valueOf(trackMetadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate)));
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemForTrackInfo.description;
    }

    /**
     * Called from a lookup callback, so the pending fields are cleared first and the dialog work
     * is posted to the main-thread handler: the progress dialog is removed and a new track-info
     * dialog shown from the top.
     */
    private void onTrackInfoReady(final AudioItem itemForTrackInfo, final AudioResult trackMetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(itemForTrackInfo, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtmlContent(itemForTrackInfo.uri);
                }

            });
        }
    }

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each pair must use the same constant.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            STATE_GETTING_TRACK_INFO = "GettingTrackInfo",
            STATE_LAST_BAD_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
            STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
            STATE_TRACK_INFO_YEAR = "TrackInfoYear",
            STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared preferences file and keys for the repeat and shuffle modes; the shuffle mode is
     * stored under the key PLAYLIST_MODE.
     */
    private final String PREFS_NAME = "com.velvavo.lgusndapplroffln.AudioActivity";
    private final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * True for a non-null value that differs from lastBadHtml; a live item whose URI equals the
     * recorded value gets no metadata fetch and shows empty info.
     */
    private boolean isNewHtmlContent(String content) {
        boolean result = false;
        if (content != null) {
            if (!content.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the managed dialogs. Track info is an alert around the inflated info layout, and OK
     * or cancel clears showingTrackInfo so it is not shown again after recreation. Getting track
     * info is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog
                    .Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached progress dialog, so the next showDialog
                        // builds a fresh one and onPrepareDialog starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs on every showDialog. For track info it fills each section and hides the heading,
     * divider and text of any empty one. For getting track info it starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Content is written only while the dialog is meant to be showing and the view
                // exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title still gets a placeholder so the dialog never shows a
                            // blank title line.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // restores the offset saved in onSaveInstanceState, or the top
                                // after a new lookup.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured in a final local for the callbacks, which may run after pendingItem has
                // been cleared.
                final AudioItem itemForTrackInfo = pendingItem;
                if (itemForTrackInfo != null) {
                    if (itemForTrackInfo.type.isLive()) {
                        // A stream whose URI was recorded as bad is not fetched again; the dialog
                        // opens with empty metadata at once.
                        if (isNewHtmlContent(itemForTrackInfo.uri)) {
                            // Read the stream's ShoutCast metadata
                            pendingItem = itemForTrackInfo;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {

                                @Override
                                public final void onResult(AudioResult metadata) {
                                    onTrackInfoReady(itemForTrackInfo, metadata);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                }

                            });
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{itemForTrackInfo.uri});
                        } else {
                            onTrackInfoReady(itemForTrackInfo, AudioResult.empty());
                        }
                    } else {
                        // Read the file's ID3 tag
                        pendingItem = itemForTrackInfo;
                        // File and asset lookups share this listener; it clears the pending fields
                        // and posts the dialog swap to the main thread.
                        TrackInfoListener resultListener = new TrackInfoListener() {

                            @Override
                            public final void onTrackInfo(final AudioResult info) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty tag title falls back to the playlist item's
                                            // title; a file that can't be read (null info) gives no tags.
                                            trackInfoTitle = (info != null && info.getSongTitle().length() > 0)
                                                    ? info.getSongTitle()
                                                    : itemForTrackInfo.title;
                                            trackInfoAlbum = (info != null ? info.album : "");
                                            trackInfoArtist = (info != null ? info.artist : "");
                                            trackInfoYear = (info != null ? info.year : "");
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itemForTrackInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }

                        };
                        // Assets are opened from the playlist folder. Example: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives "a.mp3".
                        if (itemForTrackInfo.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            pendingTask = assetTask;
                            try {
                                String fileName = itemForTrackInfo.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                final String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(itemForTrackInfo, AudioResult.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(resultListener);
                            pendingTask = fileTask;
                            // Any other item is read by path or URI in FileInfoTask, with the same
                            // listener.
                            fileTask.execute(new String[]{itemForTrackInfo.uri});
                        }
                    }
                } else {
                    // No pending item, as after a dialog restored without an active lookup, swaps
                    // straight to the info dialog with the fields already held.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }

                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started once the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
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
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id is the playlist row index and the group id picks the action, the scheme set
     * up in onCreateItemContextMenu. An id of -1 and any unknown group go to the superclass; every
     * handled group returns true even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {
                // Tone groups need the write-settings grant first; when it is missing the settings
                // screen is offered, and otherwise the storage permission step follows.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestToneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestToneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestToneWithPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
                        } else {
                            requestWriteSettingsWithPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
                        }
                    }
                    break;
                // Shares the tapped row rather than the current track, with the app-name message
                // as fallback for an empty description.
                case 4: {
                    if (shareEnabled) {
                        String msg = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                msg = describeNowPlaying(selectedItem);
                                if (msg.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appLabelRes);
                                    msg = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Marks the item, then opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case 6:
                    // Get track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads into the cache and asks for playback when done; without a bound cache
                // service the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    // Download to the cache and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Download only: the same two routes as above, with autoplay false.
                case 12:
                    // Download to the cache only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cacheItem = playlist.getItem(id);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the playlist the service is
                // playing; any other row is ignored.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistInTrouble = false;
                            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingSamePlaylist) {
                                playlistInTrouble = playlist.isCurrentIndex(id);
                            }
                            if (playlistInTrouble) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Stops under the same current-track rule as pause.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistInTrouble = false;
                            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingSamePlaylist) {
                                playlistInTrouble = playlist.isCurrentIndex(id);
                            }

                            if (playlistInTrouble) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Resets the saved listening progress of the row. For the current track of the
                // playing playlist the service also seeks to 0; other rows only need the cache
                // service. The list is redrawn whenever a reset happened.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean tracksRemoved = false;
                            boolean playlistInTrouble = false;
                            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (playingSamePlaylist) {
                                playlistInTrouble = playlist.isCurrentIndex(id);
                            }
                            if (playlistInTrouble) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                tracksRemoved = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                tracksRemoved = true;
                            }
                            if (tracksRemoved) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through the bound cache service or with
                // a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise the
     * last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressRefreshing);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Only records that a configuration change is keeping the instance; the retained object comes
     * from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object result = null;
        retainingInstance = true;
        result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Stops the blink, cancels any running lookup and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    /**
     * Share prefers the service's now-playing text and appends the URI for remote tracks, e.g.
     * trackName "Song" gives the listening-to text for "Song" followed by a space and the URI.
     * Without a service track it describes the local current item, and an empty message falls back
     * to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String msg = "";
                Intent intent;
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (msg.length() > 0)
                                msg += " ";
                            msg += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = describeNowPlaying(audioItem);
                    }
                }
                if (msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, appLabelRes);
                    msg = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent indicatorsIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(indicatorsIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            // The shuffle entries leave result false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu are accepted only once a playlist exists.
                if(playlist != null) { 
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  result = true;
                }
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsWithPermission;
     * if writing is now allowed the stored tone request continues into the storage-permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingToneType != -1 && pendingItemIndex != -1) {
                    requestToneWithPermission(pendingToneType, pendingItemIndex);
                }
            } else {
                pendingToneType = -1;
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
     * The scroll position and playback state are saved on each pause so bindPlaylistToList can
     * restore the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The request code is the tone code stored when the permission was asked for; a grant sets the
     * pending row as that tone type. The pending fields are cleared afterwards in every case,
     * including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsTone( pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingToneType = -1;
        pendingItemIndex = -1;
    }


    /**
     * For expandable playlists a return to this screen refreshes the data: an EXPANDED status
     * rebuilds from the resources, a SAVED status loads the file if it is under 24 hours old, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio269660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio and cache services unless already bound or pending, registers each receiver
     * once, and refreshes the seek bar. onStop undoes every step, so this pairing must be kept
     * when adding receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

			// The START action with BIND_AUTO_CREATE creates the service if needed;
			// onServiceConnected then does the playlist hand-off.
			Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
					null,
					this,
					AudioService.class);
            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
          		  0);
            bindService(startIntent,
                    playerServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
		        this.registerReceiver(audioServiceReceiver, filter);
		    }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(ERROR_MESSAGE_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services and unregisters every receiver. The cached views are cleared so
     * onStart and updateSeekBar look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio269660_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reports telephony unless the phone type is NONE; a missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. The bar is disabled unless the
     * service plays this screen's playlist; otherwise the maximum comes from the duration, the
     * position and both time labels are set, the updater is scheduled while playing, and a drag
     * listener is installed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingOwnPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only when the playing playlist
                                // is ours; the label follows the thumb in both cases.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingOwnPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play hands the local playlist to the service and plays from its current index, or 0 without
     * a playlist. Prev and next go through the service when it plays our playlist, and otherwise
     * only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent indicatorsIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        indicatorsIntent.putExtra(
                                "com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        indicatorsIntent.putExtra(
                                "com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                                0);
                        startService(indicatorsIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                    if (audioService != null) {
                        Intent indicatorsIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(indicatorsIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent indicatorsIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(indicatorsIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingOwnPlaylist()) {
                        Intent indicatorsIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(indicatorsIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingOwnPlaylist()) {
                        Intent indicatorsIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(indicatorsIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                    // playlist's field.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    // implements ItemClickListener method
    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            // Plays the track at that index
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // implements ItemContextMenuListener method
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the row index as item id and its group id as the action, which
        // onContextItemSelected decodes. The ringtone entry needs telephony as well as its flag,
        // and an item that cannot be read gets a generic header and no info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                String trackName = null;
                if (item != null) {
                    trackName = item.title;
                    menu.setHeaderTitle(trackName);
                    // Track info entry
                    menu.add(6, // group id
                            index, // item id
                            0, // order
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, // group id
                            index, // item id
                            0, // order
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, // group id
                            index, // item id
                            0, // order
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, // group id
                            index, // item id
                            0, // order
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, // group id
                            index, // item id
                            0, // order
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    protected static final String ANALYTICS_ACTIVITY_TYPE_AUDIO = "Audio";

    /**
     * Gives "audio_event" from the activity type "Audio".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE_AUDIO.toLowerCase() + "_event";
    }

    /**
     * Stores the request, then checks the storage write permission. Without it, either a rationale
     * dialog or the system prompt follows, using the tone code as request code so
     * onRequestPermissionsResult can continue. With it, the row is set as the matching tone right
     * away and the pending fields are cleared.
     */
    private void requestToneWithPermission(final int toneType, final int itemPosition) {
        pendingToneType = toneType;
        pendingItemIndex = itemPosition;
        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269660.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingToneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingToneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingToneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toneType);
            }
        } else {
            switch (toneType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setItemAsTone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setItemAsTone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setItemAsTone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingToneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Keeps the request pending and offers the system write-settings screen for this package,
     * opened with request code 50 so onActivityResult picks up the answer; No or cancel clears the
     * pending request.
     */
    private void requestWriteSettingsWithPermission(final int toneType, final int itemPosition) {
        pendingToneType = toneType;
        pendingItemIndex = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changePermissionIntent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(changePermissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingToneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingToneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Android M writing system settings needs no runtime grant; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();

        alertDialog.show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme; any other value is used
     * directly. The indicator colour is derived as the theme's secondary text colour relative to
     * it, then the controls are tinted: buttons and labels with the toolbar colour, shuffle and
     * repeat indicators with the dimmer one.
     */
    private void applyToolbarColor(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = toolbarAccentColor;
        }
        indicatorColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text colour is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", and a remote item appends a space and its URI. Without a title the
     * URI alone is used, or an empty string. The result is always wrapped in the listening-to
     * string.
     */
    private String describeNowPlaying(AudioItem fromItem) {
        String nowPlayingText = "";
        if (fromItem != null) {
            nowPlayingText = fromItem.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String album = fromItem.album;
                String artist = fromItem.artist;
                String year = fromItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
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
                if (fromItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += fromItem.uri;
                }
            } else {
                nowPlayingText = fromItem.uri;
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = fromItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runnable that closes the progress dialog and shows track info holding only the item's title,
     * with its URI in the stream-details field.
     */
    static final class ShowEmptyTrackInfoTask implements Runnable {
        final Audio269660 owner;
        final AudioItem item;

        ShowEmptyTrackInfoTask(Audio269660 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.pendingTask = null;
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoDescription = "";
            owner.trackInfoShoutcast = item.uri;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Listener that fills the track-info fields from a lookup result plus the item's title and URI
     * and shows the dialog; it calls into the activity directly, so it must run on the main
     * thread.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final Audio269660 owner;
        final AudioItem item;

        TrackInfoHandler(Audio269660 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(AudioResult trackInfo) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.pendingTask = null;
            owner.trackInfoTitle = item.title;
            // A null lookup leaves artist, album and year empty while title and URL still come from
            // the item.
            owner.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
            owner.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
            owner.trackInfoYear = trackInfo != null ? trackInfo.year : "";
            owner.trackInfoDescription = "";
            owner.trackInfoShoutcast = item.uri;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Result listener for the metadata fetch: a result only fills the fields through showTrackInfo
     * without showing a dialog, and an HTTP or bad-HTML error records its text in lastBadHtml,
     * which isNewHtmlContent then compares against.
     */
    static final class TrackLookupListener implements MetadataFetchTask.ResultListener {
        final Audio269660 owner;
        final AudioItem item;

        TrackLookupListener(Audio269660 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(AudioResult result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String errorInfo, int blockTypeID) {
            switch (blockTypeID) {
                case MetadataFetchTask.ERROR_HTTP:
                case MetadataFetchTask.ERROR_BAD_HTML: {
                    owner.lastBadHtml = errorInfo;
                    break;
                }
            }
        }
    }

}
