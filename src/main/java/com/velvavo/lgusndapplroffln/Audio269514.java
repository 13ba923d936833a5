/*
 * Drives an audio track list screen: it builds or requests a playlist, shows it in a RecyclerView,
 * plays tracks through a bound AudioService, and uses a bound AudioCacheService to keep download
 * and playback states current. The playlist comes either straight from resource arrays or from the
 * Audio269514_PlaylistManager service, whose load and expand results arrive as broadcasts that
 * replace the playlist field and sync it into the player. Player broadcasts and a self-reposting
 * runnable keep the seek bar, time readouts, title and play/pause buttons current. onStart binds
 * both services and registers receivers, onStop undoes that and saves, and shuffle, repeat and
 * list position persist in shared preferences.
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;
import com.velvavo.lgusndapplroffln.CacheItem.CacheState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistSource;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemClickListener;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

    /**
     * Acts as its own click listener for the player controls and as the row-click and context-menu
     * listener that refreshList hands to PlaylistAdapter, so list taps arrive in onItemClick and
     * long-press menus in onCreateItemContextMenu.
     */
    public class Audio269514 extends AndromoActivity
            implements View.OnClickListener, ItemClickListener, ItemContextMenuListener {

        @Override
        protected String getActivityTypeForAnalytics() {
            // The type and title strings reach the base class through these two overrides; the
            // title comes from the same string resource that onCreate shows in the toolbar.
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio269514_activity_title);
        }    

    /**
     * Id stamped on every PlaylistExpander this class builds, both in onCreate's direct path and
     * in requestExpandPlaylist, so a list built from resources and one expanded by the playlist
     * manager carry the same id.
     */
    private static final String PLAYLIST_ID       = "Audio269514/playlist_752433_544913_269514";
        /**
         * File name handed to Audio269514_PlaylistManager with the LOAD, EXPAND and SAVE requests,
         * so loading, expanding and saving all act on one stored playlist.
         */
        private static final String PLAYLIST_FILE     = "Audio269514_playlist.json";
        /**
         * Named preferences file holding the shuffle and repeat mode names; the list position and
         * player state go instead to getPreferences(0), the activity's own preferences.
         */
        private static final String PREFS_NAME        = "com.velvavo.lgusndapplroffln.AudioActivity";
        /**
         * Keys written by saveListState into getPreferences(0); refreshList reads LIST_INDEX back
         * to scroll the list, defaulting to row 0.
         */
        private static final String LIST_INDEX        = "listIndex";
        private static final String CURRENT_TRACK     = "currentTrack";
        private static final String PLAYER_STATE      = "playerState";
        /**
         * Keys in PREFS_NAME storing enum name() strings, which getShuffleMode and getRepeatMode
         * parse back with valueOf.
         */
        private static final String PLAYLIST_MODE     = "PLAYLIST_MODE";
        private static final String REPEAT_MODE       = "REPEAT_MODE";
        /**
         * Bundle keys for the track info dialog state, written in onSaveInstanceState and read in
         * onCreate so the dialog content survives recreation.
         */
        private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
        private static final String TRACK_INFO_TITLE  = "TrackInfoTitle";
        private static final String TRACK_INFO_ALBUM  = "TrackInfoAlbum";
        private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String TRACK_INFO_YEAR   = "TrackInfoYear";
        private static final String TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
        private static final String TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
        private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        /**
         * Bundle keys for the pending info fetch item and the URI last recorded as bad; onCreate
         * restores both so onPrepareDialog can restart the fetch.
         */
        private static final String GETTING_TRACK_INFO  = "GettingTrackInfo";
        private static final String LAST_BAD7_HTML    = "LastBad7Html";
        private static final String NEED_REFRESH_ACTION     = "NeedRefreshAction";
        /**
         * Bundle keys for refresh-menu state and the status title; onCreate restores them before
         * deciding whether to load or build the playlist.
         */
        private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        private static final String STATUS_TEXT       = "StatusText";
        /**
         * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog; ids
         * not handled here fall through to the base class in onCreateDialog.
         */
        private static final int TRACK_INFO_DIALOG    = 2;
        private static final int GETTING_TRACK_INFO_DIALOG = 3;

        /**
        * true while the activity is retaining a non-configuration instance.
        */
        private boolean retainingConfig;

        /**
        * Checks whether the parent activity is reachable.
        */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        /**
         * Last action bar color received in onToolbarSwatchReady, used as the music controls'
         * background; left unchanged when the swatch reports -1.
         */
        private int toolbarColor;

        /**
         * String resource for the app label; -1 means not yet looked up. onCreate resolves it once
         * through AppInfo, and both share paths use it for the fallback listening-to text.
         */
        int appLabelRes = -1;

        private static boolean enabled = true;

        /**
         * Ring type of a ringtone request in flight: 1 ringtone, 2 notification, 3 alarm, the same
         * numbers used as the permission request code. -1 means nothing pending; every path that
         * ends a request resets it together with pendingTrackIndex.
         */
        private int pendingPermissionRequest = -1;

        /**
         * Playlist position the pending ringtone request applies to, or -1;
         * onRequestPermissionsResult and onActivityResult read it after the user returns from the
         * permission prompt or settings screen.
         */
        private int pendingTrackIndex = -1;

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable(){
            // Reachability is judged by the shared static ParentChecker with the "material" key;
            // the candidate parent classes come from the activity_000_classes array below.
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray(){
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        /**
        * Player type read from the podcast preferences.
        */
        private PlayerType playerType = PlayerType.STREAM;

        /**
        * An instance of Toast, visible only for a specified time.
        */
        private Toast toast = null;

        /**
         * Tint for player controls and for indicators in their active state; applyColorTheme
         * recomputes it from the toolbar theme or from a swatch color.
         */
        private int activeColor = 0xDFFFFFFF;
        /**
         * Tint for indicators in their off state; applyColorTheme derives it from activeColor
         * through the theme's secondary text color, or sets it equal to activeColor when no
         * toolbar theme resolves.
         */
        private int inactiveColor = 0xDFFFFFFF;

        /**
        * Audio player service interface reference.
        */
        private AudioService audioService;

        /**
        * Audio cache service interface reference.
        */
        private AudioCacheService audioCacheService;

        /**
        * Audio player service broadcast receiver interface reference.
        */
        private AudioServiceReceiver audioServiceReceiver;

        /**
        * Set ringtone service broadcast receiver interface reference.
        */
        private SetRingtoneReceiver setRingtoneReceiver;

        /**
        * Playlist manager broadcast receiver interface reference.
        */
        private PlaylistManagerReceiver playlistManagerReceiver;

        /**
        * true if the audio player service is bound.
        */
        private boolean serviceBound = false;

        /**
         * Set when the cache service connects and cleared on disconnect or in onStop; onStart
         * binds again only while it is false.
         */
        private boolean cacheServiceBound;

        /**
        * Cleared when the audio cache service disconnects.
        */
        private CacheSession cacheObserver;

        /**
        * true if the audio player service hasn't been bound yet, but the request to do so has been made.
        */
        private boolean serviceStarting = false;

        /**
        * true if the current playlist is automatically expandable.
        */
        private boolean playlistIsExpandable;

        /**
        * The playlist used by this activity. 
        */
        private Playlist playlist;

        /**
        * If true, start playing the playlist from the top once the audio player service is available.
        */
        private boolean pendingRefresh;

        /**
        * RecyclerView reference.
        */
        protected RecyclerView recyclerView;

        /**
        * RecyclerView layout manager.
        */
        protected LinearLayoutManager layoutManager;

        /**
        * Progress bar seekbar widget.
        */
        private SeekBar seekBar;

        /**
        * Current time readout widget.
        */
        private TextView currentTimeView;

        /**
        * Total time (duration) readout widget.
        */
        private TextView totalTimeView;

        /**
        * Play button widget.
        */
        private ImageButton playButton;

        /**
        * Pause button widget.
        */
        private ImageButton pauseButton;

        /**
         * Switches for the context menu actions: onCreateItemContextMenu adds an entry only when
         * its flag is set, and onContextItemSelected checks the flag again before acting.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;
        private boolean shareEnabled = true;
        /**
         * When true, onCreateOptionsMenu pins the Share item to the action bar with an icon; when
         * false it removes that item from the menu.
         */
        private boolean shareVisible = true;

        /**
         * Last text passed to setTrackTitle, kept even when the title view is missing so
         * onSaveInstanceState can save it and the Stopped and now-playing handlers can compare it
         * with the no_track string.
         */
        private String statusText;

        /**
         * Cached title view; onStop and playTrackAt set it to null, and updateSeekBar takes null
         * as the cue to refresh the title from the service, which also looks the view up again
         * through setTrackTitle.
         */
        private TextView trackTitleView;

        /**
        * Blinks the current time readout by toggling its visibility.
        */
        private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
            // Each run flips the readout between visible and invisible, so repeated runs by
            // BlinkTimer make it blink; the blinker starts on Paused and stops on Preparing,
            // Playing and Stopped, where the view is forced visible again.
            @Override
            public void run() {
                if(currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // blinkOn holds the visibility the next run applies; with it false at first,
                    // the first run hides the readout.
                    blinkOn = !blinkOn;
                }
            }
        });
        private boolean blinkOn = false;
        /**
         * Created on the thread that constructs the activity, the main thread, so runnables posted
         * from task callbacks touch dialogs and views on the UI thread.
         */
        private final Handler handler = new Handler();

        /**
        * Display rotation recorded when the activity was created.
        */
        private int lastRotation = -1;

        /**
        * The refresh playlist menu item. Used to start and stop the progress indicator animation.
        */
        private MenuItem refreshMenuItem;

        /**
        * If true, the progress animation will be started as soon as the menu item is available.
        */
        private boolean progressStartPending;

        /**
        * If true, the options menu includes the Refresh action.
        */
        private boolean needRefreshAction;

        /**
         * Track info dialog content and state: showTrackInfo fills these, onPrepareDialog copies
         * them into the dialog views, and onSaveInstanceState with onCreate carry them across
         * recreation.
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
         * Item whose info fetch is pending; non-null means the progress dialog is up and
         * onPrepareDialog must start a fetch for it. Cleared when the result arrives, when the
         * fetch fails to start, when the dialog is cancelled, or in onDestroy.
         */
        AudioItem gettingTrackInfo;

        /**
        * The track info task referenced by this activity. Stored so that it can be cancelled. showTrackInfo() clears
        * the reference.
        */
        TrackInfoTask trackInfoTaskRef;

        /**
         * URI compared against by isNewHtml; a live item whose URI equals it skips the metadata
         * fetch and shows empty info. Saved in and restored from the instance state bundle.
         */
        volatile String lastBadHtml;

        /**
        * Cached view for Track Info.
        */
        private View trackInfoView;

        /**
        * Cache state update task.
        */
        private CacheStateTask cacheStateTask;

        /**
        * Cache service connection.
        */
        private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            // Android calls this when the service's process is lost, not on unbindService, so
            // onStop clears the bound flag itself after unbinding.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheObserver = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast and serviceRef.get() assume the cache service returns a ServiceBinder
                // holding a reference to itself; any other binder type would throw
                // ClassCastException here.
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;

                // Select the correct cache
                audioCacheService.selectCache("Audio269514_cache.dat");
                // Bring the cache states of the playlist's items in line with the selected cache
                cacheStateTask = new CacheStateTask();
                // selectCache runs first so the task reads entries from the right cache, and
                // activity must be set before execute because doInBackground reads the playlist
                // and both services through it.
                cacheStateTask.activity = Audio269514.this;
                cacheStateTask.execute();
            }
        };

        /**
        * Service connection.
        */
        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps pointing at the old service until
                // onDestroy, so code guarded by audioService != null can still reach it.
                serviceBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // audioService is assigned before updateSeekBar, the paused check and the playlist
                // match below, all of which read it.
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                // A service bound while paused keeps the current position blinking, as a Paused
                // broadcast would.
                updateSeekBar();

                // If the player service is paused, start the progress blinker
                if(audioService.getPlaybackState() == PlaybackState.Paused) {
                    if(progressBlinker != null) {
                        progressBlinker.start();
                    }
                }

                if((playlist != null) && (audioService != null)) {
                    // When service binds, check the playlist to see if it matches
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    // Three outcomes: an empty or missing service playlist is replaced by the
                    // activity's without autoplay; a service playlist isSameAs the activity's is
                    // adopted by the activity so both share one instance; any other service
                    // playlist is left alone so the service keeps playing it.
                    if((currentServicePlaylist == null) || (currentServicePlaylist.size() == 0)) {
                        /*
                        * If the current service playlist is empty, copy the activity playlist to the service.
                        */
                        audioService.setPlaylist(playlist);
                        // startIndex 0 together with autoplay off means handing over the list does
                        // not by itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if(playlist.isSameAs(currentServicePlaylist)) {
                            /*
                            * If the service and activity playlist match, copy the service playlist to the activity.
                            */
                            playlist = currentServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Update the track selector
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            // The adapter is pointed at the service's instance so the rows read
                            // the same playlist object the service holds.
                            if(adapter != null) {
                                adapter.setPlaylist(currentServicePlaylist);
                            }
                        }
                    }

                    if(pendingRefresh) {
                        /*
                        * Updated playlists are always started playing from the top.
                        */
                        playTrackAt(0);
                        // Cleared after use so a later reconnect does not restart the list from
                        // the top again.
                        pendingRefresh = false;
                    }
                }

                // Indicators are refreshed after binding because getShuffleMode and getRepeatMode
                // can fall back to the service's modes when preferences are unavailable.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
        };

        /**
        * Updates the seek bar and current time readout, repeating every second while playing.
        */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if(audioService != null) {
                    // Make sure that the seekbar still exists before doing anything
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        // A -1 position goes to setProgress as it is, which ProgressBar clamps to
                        // its minimum, while the readout is forced to 0:00.
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            // -1 indicates that seeking is not possible at this time
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        // The runnable re-posts itself every 1000 ms only while playing; once
                        // paused or stopped, or after onStop sets seekBar to null, the chain ends,
                        // and updateSeekBar starts a new one on the next Playing broadcast.
                        if(audioService.isPlaying()) {
                            // Repeat updates while playing
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        /**
        * Creates a "Listening to [title (artist, album, year)]" string.
        * @param item The audio item.
        * @return The formatted string.
        */
        private String buildListeningText(AudioItem item) {
            // Traced: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)";
            // with only a year it gives "Song (1999)"; with no title the URI is used alone. A null
            // item leaves sourceInfo empty.
            String sourceInfo = "";
            if(item != null) {
                sourceInfo = item.title;
                if((sourceInfo != null) && (sourceInfo.length() > 0)) {
                    String tempArtist = item.artist;
                    String tempAlbum = item.album;
                    String tempYear = item.year;
                    boolean hasArtist = (tempArtist != null) && (tempArtist.length() > 0);
                    boolean hasAlbum = (tempAlbum != null) && (tempAlbum.length() > 0);
                    boolean hasYear = ((tempYear != null) && (tempYear.length() > 0));
                    // Parentheses are added only when at least one of artist, album or year is
                    // non-empty, and the parts are joined with a comma and space in that fixed
                    // order.
                    if(hasArtist || hasAlbum || hasYear) {
                        // Add the information to the string
                        sourceInfo += " (";
                        if(hasArtist) {
                            sourceInfo += tempArtist;
                            if(hasAlbum) {
                                sourceInfo += ", " + tempAlbum;
                            }

                            if(hasYear) {
                                sourceInfo += ", " + tempYear;
                            }
                        } else {
                            if(hasAlbum) {
                                sourceInfo += tempAlbum;
                                if(hasYear) {
                                    sourceInfo += ", " + tempYear;
                                }
                            } else {
                                if(hasYear) {
                                    sourceInfo += tempYear;
                                }
                            }
                        }

                        sourceInfo += ")";
                    }

                    // The URL is appended only for items with a title; for untitled items the URI
                    // is already the whole text.
                    if(item.showsUrl()) {
                        if(sourceInfo.length() > 0) {
                            sourceInfo += " ";
                        }

                        sourceInfo += item.uri;
                    }
                } else {
                    sourceInfo = item.uri;
                    if((sourceInfo == null) || (sourceInfo.length() <= 0)) {
                        sourceInfo = "";
                    }
                }
            }

            // Every return passes through the listening_to format, including when sourceInfo is
            // empty.
            return getString(R.string.listening_to, sourceInfo);
        }

        /**
         * Entry point once write-settings access is granted: if storage permission is already held
         * it starts the ringtone job at once; otherwise it asks, showing a yes/no rationale first
         * when Android says one is due. ringType doubles as the permission request code, so
         * onRequestPermissionsResult can tell which sound type to set.
         */
        private void requestStoragePermission(int ringType, int position) {
            pendingPermissionRequest = ringType;
            pendingTrackIndex = position;
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // A rationale is due when the user has already declined once; answering yes
                // requests again, while no or cancel drops the pending request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch(which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Uses the stored pendingPermissionRequest as the
                                            // request code, which equals ringType unless another
                                            // request replaced it while the dialog was open.
                                            ActivityCompat.requestPermissions(Audio269514.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionRequest);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ringType);
                }
            } else {
                // Permission already held: ringType maps to the RingtoneManager type, 1 ringtone,
                // 2 notification, 3 alarm, and other values do nothing. The pending fields are
                // cleared here because no permission result will arrive.
                switch(ringType) {
                    case 1:
                        startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }

                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        /**
        * Loads the playlist if it's more than a given number of milliseconds old.
        */
        private void loadPlaylistIfStale(long maxAge) {
            // Only sends the request; the file name and maximum age travel as extras, and the
            // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
            // PlaylistManagerReceiver.
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.LOAD", null,
                    this, Audio269514_PlaylistManager.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(intent);
        }

        /**
        * Shows track information, including the Shoutcast status when metadata is available.
        */
        void showTrackInfo(final AudioItem item, final AudioResult metadata) {  
            // Both references are cleared at once, before the posted work runs, so a save in
            // between no longer records a fetch in progress and onDestroy has no task left to
            // cancel.
            trackInfoTaskRef = null;
            gettingTrackInfo = null;

            // Dismiss "getting track info" dialog
            if(handler != null) {
                // Dialog removal and the info dialog are posted to handler so they run on the main
                // thread after the current callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        // AudioResult.empty() is compared by reference. Passing it shows the
                        // plain item title without any Shoutcast block.
                        if((metadata != null) && (metadata != AudioResult.empty())) {
                            String newLine = System.getProperty("line.separator");
                            String shoutCastStatus;
                            // Example: item title "Radio" and song title "Track" give "Radio", a
                            // blank line, then "Track"; an empty song title leaves just the item
                            // title.
                            if(metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status reads as online; the following lines each add one
                            // listener or bitrate figure, separated by the platform line
                            // separator.
                            shoutCastStatus = (metadata.status != 0) ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);

                            shoutCastStatus += newLine +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

                            shoutCastStatus += newLine +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners);

                            shoutCastStatus += newLine +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners);

                            shoutCastStatus += newLine +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);

                            trackInfoShoutcast = shoutCastStatus;
                        } else {
                            // Only one title and description should be shown (item or metadata)
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are emptied on every call, so a dialog built from
                        // these values hides those three rows; only the title, the Shoutcast block
                        // and the description can appear.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The scroll resets to the top for fresh info; a saved offset only matters
                        // when the dialog is rebuilt after recreation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        isNewHtml(item.uri);
                    }
                });
            }
        }

        /**
        * Updates the shuffle mode indicator.
        */
        private void updateShuffleIndicator(ShuffleMode mode) {
            // SHUFFLE only retints with activeColor and keeps whatever drawable the button has;
            // every other mode resets the shuffle drawable and tints it with inactiveColor.
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if(shuffleButton != null) {
                switch(mode) {
                    case SHUFFLE:
                        shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SEQUENTIAL:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;

                    default:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }
        /**
        * Sets the playlist playback mode.
        */
        private void setPlaylistMode(ShuffleMode mode, String message) {
            // Applies the mode to the activity playlist first, reshuffling it on SHUFFLE, then to
            // the service's playlist, then updates the indicator and stores the mode name in
            // PREFS_NAME. A toast appears only for a non-empty message, so the menu paths that
            // pass null stay silent.
            Playlist currentPlaylist = null;

            if(playlist != null) {
                playlist.shuffleMode = mode;
                if(mode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            if(audioService != null) {
                currentPlaylist = audioService.getPlaylist();
            }

            if(currentPlaylist != null) {
                currentPlaylist.shuffleMode = mode;
                if(mode == ShuffleMode.SHUFFLE) {
                    if(playlist != null) {
                        // The service's list is reshuffled only when its order differs from the
                        // activity's freshly shuffled one, so two lists that already agree are not
                        // shuffled twice; with no activity playlist it is reshuffled
                        // unconditionally.
                        if(!currentPlaylist.hasSameOrder(playlist)) {
                            currentPlaylist.shuffle();
                        }
                    } else {
                        currentPlaylist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(mode);

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putString(PLAYLIST_MODE, mode.name());
                    // commit writes synchronously, so a getShuffleMode call right after sees the
                    // new value.
                    editor.commit();
                }
            }

            if((message != null) && (message.length() > 0)) {
                showToast(message);
            }
        }


        /**
        * Updates the repeat mode indicator.
        */
        private void updateRepeatIndicator(RepeatMode mode) {
            // ONE_TRACK gets the repeat-one drawable, while ALL_TRACKS and OFF both use the plain
            // repeat drawable and differ only by active versus inactive tint.
            ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
            if(repeatIndicator != null) {
                switch(mode) {
                    case ONE_TRACK:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default: // OFF
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }


        /**
         * Pushes the mode to the service and the activity playlist, refreshes the indicator,
         * stores the name under REPEAT_MODE, then toasts a non-empty message; a missing service or
         * playlist only skips its own step, so the preference is still saved.
         */
        private void setRepeatMode(RepeatMode mode, String message) {
            if(audioService != null) {
                audioService.setRepeatMode(mode);
            }

            if(playlist != null) {
                playlist.repeatMode = mode;
            }

            updateRepeatIndicator(mode);

            // Save the new repeat mode
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putString(REPEAT_MODE, mode.name());
                    editor.commit();
                }
            }

            if((message != null) && (message.length() > 0)) {
                showToast(message);
            }
        }

        // Helper function that displays a Yes/No dialog box
        private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
        {
            // The same listener handles both buttons and tells them apart by its which argument;
            // the cancel listener covers back presses and outside taps, which fire neither button.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }

        private void updatePlayPauseButtons(boolean isPlaying) {
            // The pause button shows only while playing and while the service's playlist isSameAs
            // this one; otherwise play is shown, so a service busy with another list looks idle
            // here.
            boolean showPause = isPlaying && isCurrentPlaylistPlaying();

            if(playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if(playButton != null) {
                if(showPause) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if(pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if(pauseButton != null) {
                if(showPause) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }


        /**
        * Returns true if HTML which was just scanned is different from the last one that was known to fail.
        * @return true if HTML is new.
        */
        private boolean isNewHtml(String html) {
            // Callers pass an item URI; with lastBadHtml null every non-null URI counts as new,
            // and a null URI never does.
            return (html != null) && (!html.equals(lastBadHtml));
        }

        /**
        * Returns true if the cached copy of the given URL exists on disk.
        */
        private boolean cacheFileExists(String url) {
            // Needs the bound cache service to map the URL to a local path; without it, or for a
            // null or empty URL, the file counts as missing. CacheStateTask calls this from its
            // background thread.
            return (audioCacheService != null) &&
                    (url != null) &&
                    (url.length() > 0) &&
                    (new File(audioCacheService.getPath(url)).exists());
        }

        private static String getAnalyticsEvent() {
            // Evaluates to "audio_event".
            return "Audio".toLowerCase() + "_event";
        }

        /**
         * Stores the pending request, then on yes opens the system screen for changing system
         * settings for this package with request code 50; onActivityResult picks up code 50 and
         * continues to requestStoragePermission with the stored values. No or cancel drops the
         * request.
         */
        private void requestWriteSettingsPermission(int ringType, final int position) {
            pendingPermissionRequest = ringType;
            pendingTrackIndex = position;
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    final Intent androidSettingsIntent =
                                            new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    androidSettingsIntent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                    startActivityForResult(androidSettingsIntent, 50);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        }

        /**
        * Hands the new playlist to the audio service, keeping the service's current track where possible.
        */
        private void syncServicePlaylist(Playlist newPlaylist) {
            // Keeps the service's current track when handing over a new list. If the service holds
            // a different playlist that is not isSameAs the new one, it returns early and the
            // service keeps its list. Otherwise the index comes from the service list when it
            // still points at the service's current item, else the new list is searched by item
            // and then by URI.
            if((audioService != null) && (newPlaylist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null) {
                    Playlist.prepare();
                    // Callers assign the new list to the playlist field before calling, so this
                    // asks whether the service already holds that very instance; if it does, index
                    // matching is skipped.
                    if(!servicePlaylist.isSameInstance(playlist)) {
                        if(!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        int index = servicePlaylist.getCurrentIndex();
                        // Example: if index 3 of the service list holds the service's current
                        // item, 3 is used as it is; if it held another item, the current item's
                        // position in the new list, say 5, is used instead, and -1 when it is
                        // absent.
                        if((index == -1) ||
                                (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                        {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if(currentTrack != null) {
                                index = newPlaylist.indexOf(currentTrack);
                                if(index == -1) {
                                    index = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1, or one out of range for the new list, leaves the new
                        // list's own current index untouched.
                        if(newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    // The service's playback state is copied onto the new list so saveListState
                    // stores the same state the player has.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Reached when the service had no playlist or the lists matched; startIndex 0
                // follows every hand-over in this class.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }

        // Creates and shows a toast with a supplied message
        private void showToast(String message)
        {
            // One Toast instance is created lazily and reused, so a new message replaces the text
            // of the one on screen instead of queuing another toast.
            if((message != null) && (message.length() > 0)) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        /**
        * Change the color of player widgets.
        * @param color The color to use, or -1 for the toolbar theme color.
        */
        private void applyColorTheme(int color) {
            // With -1 the active color comes from the toolbar theme's primary text color, and if
            // that theme does not resolve the previous activeColor stays; any other value is used
            // directly. inactiveColor is then derived from the theme's secondary text color, or
            // equals activeColor without a theme.
            int theme;
            if(color == -1) {
                theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if(theme != 0) {
                    activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                }
            } else {
                activeColor = color;
            }

            inactiveColor = activeColor;
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
            }

            ImageView image = (ImageView)findViewById(R.id.play);
            if(image != null) {
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            image = (ImageView)findViewById(R.id.pause);
            if(image != null) {
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView text = (TextView)findViewById(R.id.track_title);
            if(text != null) {
                text.setTextColor(activeColor);
            }

            text = (TextView)findViewById(R.id.time_current);
            if(text != null) {
                text.setTextColor(activeColor);
            }

            image = (ImageView)findViewById(R.id.prev);
            if(image != null) {
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            image = (ImageView)findViewById(R.id.next);
            if(image != null) {
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            image = (ImageView)findViewById(R.id.indicator_shuffle);
            if(image != null) {
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            image = (ImageView)findViewById(R.id.indicator_repeat);
            if(image != null) {
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            text = (TextView)findViewById(R.id.time_total);
            if(text != null) {
                text.setTextColor(activeColor);
            }
        }

        private void startSetRingtone(int position, int type) {
            /*
            * Live streams can't be set as a ringtone, notification or alarm sound.
            */
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Checks run in order: external storage mounted, a playlist, a valid item, not a
                // live stream, and a phone radio when the type is ringtone; each failure shows its
                // own long toast. On success SetRingtoneService gets the item, the playlist folder
                // and the RingtoneManager type.
                if(playlist != null) {
                    AudioItem item = null;
                    if(playlist.isValidIndex(position)) {
                        item = playlist.getItem(position);
                    }

                    if(item != null) {
                        if(item.type.isLive()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Devices without a phone radio may still set notification and alarm
                            // sounds; only TYPE_RINGTONE needs one.
                            if(hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            } else {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
        * Checks if device has a Cellular (GSM or CDMA) radio.
        */
        private boolean hasCellularPhone() {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone, so the ringtone entry stays
            // available; only PHONE_TYPE_NONE makes this false.
            boolean hasPhone =
                    (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            return hasPhone;
        }

        /**
        * Sets the total time text.
        */
        private void setTotalTime(String timeText) {
            // The view is looked up once and cached; if the layout lacks it, the call does
            // nothing.
            if(totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }

            if(totalTimeView != null) {
                totalTimeView.setText(timeText);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Order matters: the stubbed controls must be inflated before any button lookup, and
            // the bundle must be restored before the playlist branch, which reads showingTrackInfo
            // and needRefreshAction. The playlist then comes from one of three paths: wait for a
            // busy playlist manager, ask it to load a stored expandable list, or build directly
            // from the resource arrays.
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio269514_activity_title);

            // Inflate the music controls
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if(stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // setInflatedId(-1) leaves the inflated view's own id in place; a null inflate
                // result hides the stub instead.
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if(inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            if(playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setOnClickListener(this);
            }

            if(pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            ImageButton control;
            control = (ImageButton)findViewById(R.id.prev);
            if(control != null) {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.next);
            if(control != null) {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.indicator_shuffle);
            if(control != null) {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.indicator_repeat);
            if(control != null) {
                control.setOnClickListener(this);
            }

            // Access the items list
            recyclerView = (RecyclerView)findViewById(R.id.recycler);
            // recyclerView is used without a null check here and in later methods, so the layout
            // must contain R.id.recycler.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // The label is resolved once per instance and later feeds the share fallback text.
            if(appLabelRes == -1) {
                appLabelRes = AppInfo.getLabelResource(this);
            }

            boolean showTrackInfo = false;
            if(savedInstanceState != null) {
                // Show track info if it was being shown
                showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO);

                // Set last bad HTML state
                lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

                // Set "getting track info" state - Track Info Task will be restarted in onPrepareDialog
                gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

                // True if either dialog was open; it forces an immediate playlist reload below.
                showTrackInfo = showingTrackInfo || (gettingTrackInfo != null);

                // Track Info dialog
                trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
                trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
                trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
                trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
                trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
                trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
                trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

                statusText = savedInstanceState.getString(STATUS_TEXT);
                if(statusText != null) {
                    setTrackTitle(statusText);
                }

                // Restoring progressStartPending lets onCreateOptionsMenu restart the refresh
                // animation once the menu exists.
                progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
                needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
                playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

            pendingRefresh = false;
            // While the manager is loading or expanding, no request is sent and its broadcast will
            // deliver the playlist. A fresh start still computes expandability so the Refresh
            // action shows, while a recreated activity keeps its saved flags.
            if(Audio269514_PlaylistManager.isLoadingOrExpanding(this)) {
                if(savedInstanceState == null) {
                    playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269514_track_types,
                            R.array.Audio269514_track_files);
                    needRefreshAction = playlistIsExpandable;
                }

                // Expanding shows the refresh progress, which stays pending until the menu item
                // exists.
                if(Audio269514_PlaylistManager.isExpanding(this)){
                    showRefreshProgress();
                }
            } else {
                // Otherwise, see if there's an expandable playlist
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269514_track_types,
                        R.array.Audio269514_track_files);
                if(playlistIsExpandable) {
                    needRefreshAction = playlistIsExpandable;

                    /*
                    * Load the playlist from storage if it is older than a day, or always if track info is being
                    * shown.
                    */
                    long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : 86400000L;    // milliseconds in one day
                    // Example: with no dialog showing, maxAge is 86400000 ms; with either dialog
                    // up it is 0, so the stored list is reloaded right away.
                    loadPlaylistIfStale(maxAge);
                } else {
                    // Non-expandable lists skip the manager: the tracks come straight from the
                    // four resource arrays, the modes come from preferences, and refreshList shows
                    // them at once.
                    PlaylistExpander builder = new PlaylistExpander(this);
                    builder.id = PLAYLIST_ID;
                    PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio269514_track_files,
                            R.array.Audio269514_track_titles, R.array.Audio269514_track_descriptions,
                            R.array.Audio269514_track_types);
                    trackBuilder.source = PlaylistSource.AUTOMATIC;
                    trackBuilder.shuffleMode = getShuffleMode();
                    trackBuilder.repeatMode = getRepeatMode();
                    // className records this activity's class on the playlist.
                    trackBuilder.className = getClass().getName();
                    playlist = trackBuilder.build();

                    refreshList();
                }
            }

            // Set hardware volume button to control the media stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Load and show ads
            LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdHelper.attach(this, layout);

            // Save the current screen rotation
            WindowManager windowManager =
                    (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                // lastRotation stays -1 when no default display is available.
                lastRotation = display.getRotation();
            }

            // Themes the controls from the toolbar theme until onToolbarSwatchReady supplies a
            // color.
            applyColorTheme(-1);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            // Inflates the full menu, then removes Share or Refresh when they do not apply;
            // refreshMenuItem is captured only when Refresh stays, so showRefreshProgress and
            // stopRefreshProgress can animate it.
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if(shareVisible) {
                MenuItem menuItem = menu.findItem(R.id.share);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if(menuItem != null) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        menuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            if(needRefreshAction) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                // A progress request made before the menu existed is honoured now.
                if(progressStartPending) {
                    showRefreshProgress();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            // Item ids added by onCreateItemContextMenu are track positions, and group ids select
            // the action. -1 as an id is left to the base class.
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            boolean result;

            /*
            * Set shuffle and repeat menu items to reflect current state.
            */
            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
            // Runs before each menu display and checks the radio entries to match stored modes:
            // SEQUENTIAL checks off and anything else on; ONE_TRACK and ALL_TRACKS check their own
            // entries and anything else checks off.
            if(menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if(subMenu != null) {
                    ShuffleMode mode = getShuffleMode();
                    int itemID;
                    switch(mode) {
                        case SEQUENTIAL:
                            itemID = R.id.shuffle_mode_off;
                            break;

                        case SHUFFLE:
                        default:
                            itemID = R.id.shuffle_mode_on;
                            break;
                    }

                    menuItem = subMenu.findItem(itemID);
                    if(menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

            menuItem = menu.findItem(R.id.repeat_mode);
            if(menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if(subMenu != null) {
                    RepeatMode mode = getRepeatMode();
                    int itemID;
                    switch(mode) {
                        case ONE_TRACK:
                            itemID = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            itemID = R.id.repeat_mode_all;
                            break;

                        case OFF:
                        default:
                            itemID = R.id.repeat_mode_off;
                            break;
                    }

                    menuItem = subMenu.findItem(itemID);
                    if(menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

            result = super.onPrepareOptionsMenu(menu);
            return result;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean result;

            // Context menu items carry the track position as their item id, and group ids select
            // the action, matching onCreateItemContextMenu and the cache menu groups.
            int position = item.getItemId();
            // Group ids select the action: 1 to 3 ring types, 4 share, 6 track info, 11 and 12
            // download with and without play, 13 cancel download, 14 and 15 play, 16 pause, 17
            // stop, 18 reset position, 19 delete cached file. Unknown groups and id -1 go to the
            // base class.
            if(position != -1) {
                int groupID = item.getGroupId();
                switch(groupID) {
                    case 1: // Ringtone
                        if(ringtoneEnabled) {
                            // Write-settings access is checked first, and only once it is granted
                            // does the flow move on to storage permission; below API 23
                            // canWriteSettings is true, so it goes straight to storage.
                            if(canWriteSettings()) {
                                requestStoragePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        result = true;
                        break;

                    case 2: // Notification sound
                        if(notificationEnabled) {
                            if(canWriteSettings()) {
                                requestStoragePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        result = true;
                        break;

                    case 3: // Alarm sound
                        if(alarmEnabled) {
                            if(canWriteSettings()) {
                                requestStoragePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        result = true;
                        break;

                    case 4: // Share
                        if(shareEnabled) {
                            Intent intent;
                            if(playlist != null) {
                                AudioItem itemData = playlist.getItem(position);
                                if(itemData != null) {
                                    // The share text is built from the chosen row's item, not from
                                    // what the player is currently playing.
                                    String text = buildListeningText(itemData);
                                    // An empty text falls back to the app name, so the share is
                                    // never blank.
                                    if(text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                    }

                                    // Launch share activity
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    intent = null;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                intent = null;
                            }

                            if(intent != null) {
                                startActivity(intent);
                            }
                        }
                        result = true;
                        break;

                    case 6: // Get track info
                        if(playlist != null) {
                            AudioItem itemInfo = playlist.getItem(position);
                            if(itemInfo != null) {
                                itemInfo.type.isLive();
                                // gettingTrackInfo is set before showDialog because
                                // onPrepareDialog reads it to decide which fetch to start.
                                gettingTrackInfo = itemInfo;
                                showDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }

                        result = true;
                        break;

                    case 11: // Download and play
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            // Only remote, non-live items are downloaded; local assets and streams
                            // are ignored without a message.
                            if((track != null) && track.isRemote() && (!(track.type.isLive()))) {
                                // With the cache service bound the call is direct; otherwise a
                                // DOWNLOAD intent starts the service, and its AUTOPLAY extra
                                // carries the same true or false that the direct call passes last.
                                if(audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                        result = true;
                        break;

                    case 12: // Download only (don't play)
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if((track != null) && track.isRemote() && (!(track.type.isLive()))){
                                if(audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        result = true;
                        break;

                    case 13: // Cancel download
                        if(playlist != null) {
                            if(audioCacheService != null) {
                                AudioItem track = playlist.getItem(position);
                                if(track != null) {
                                    audioCacheService.cancelDownload(track.uri);
                                }
                            }
                        }

                        result = true;
                        break;

                    case 14: // Play
                        playTrackAt(position);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        result = true;
                        break;

                    case 15: // Play
                        playTrackAt(position);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        result = true;
                        break;

                    case 16: // Pause
                        // Pause and stop act only when the service plays this playlist and the
                        // position is valid; the intent names no track, so the service pauses or
                        // stops whatever it is on.
                        if((audioService != null) &&
                                (playlist != null) &&
                                (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isValidIndex(position)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        result = true;
                        break;

                    case 17: // Stop
                        if((audioService != null) &&
                                (playlist != null) &&
                                (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isValidIndex(position)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        result = true;
                        break;

                    case 18: // Reset playback position
                        if((audioService != null) && (playlist != null)) {
                            boolean positionReset;
                            // If the service plays this list it is seeked to 0 and the stored
                            // cache progress for the row's URI is zeroed; otherwise only the cache
                            // progress is zeroed, when the cache service is bound. The list is
                            // redrawn only when something was reset.
                            if(playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                positionReset = true;
                            } else if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                positionReset = true;
                            } else {
                                positionReset = false;
                            }

                            if(positionReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        result = true;
                        break;

                    case 19: // Delete cached file
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if(track != null) {
                                if(audioCacheService != null) {
                                    // Deletion uses the bound cache service directly, or starts it
                                    // with a DELETE intent carrying the URI.
                                    audioCacheService.deleteCachedFile(track.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        result = true;
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                result = super.onContextItemSelected(item);
            }

            return result;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch(requestCode) {
                // Request code 50 is the write-settings screen started by
                // requestWriteSettingsPermission; the result code is ignored and canWrite is
                // checked afresh, so a grant continues to the storage step with the stored ring
                // type and position, and anything else drops them.
                case 50:
                    if(canWriteSettings()) {
                        if((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                            requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Request codes 1 to 3 are the ring types used by requestStoragePermission, and the
            // position comes from pendingTrackIndex saved before the request; a denied or empty
            // result does nothing.
            switch(requestCode) {
                case 1:
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

            // Pending state is cleared after every result, including codes handed to the base
            // class.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            // onPrepareDialog runs each time a managed dialog is shown, including when it is
            // re-shown after recreation, which is how both dialogs rebuild from the restored
            // fields.
            super.onPrepareDialog(id, dialog);
            switch (id) {
                case TRACK_INFO_DIALOG:
                    // Needs the view inflated in onCreateDialog and showingTrackInfo set;
                    // otherwise the dialog keeps its previous content.
                    if((showingTrackInfo) && (trackInfoView != null)){
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(titleText != null) {
                            // An empty or missing title shows the track_has_no_title string.
                            if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        TextView infoText = null;
                        // Each of the five sections follows one rule: heading, divider and text
                        // are visible only when the value is non-empty, otherwise all three are
                        // GONE.
                        View labelView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if(labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if(infoText != null) {
                                infoText.setText(trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if(infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        labelView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if(labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if(infoText != null) {
                                infoText.setText(trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if(infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        labelView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if(labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if(infoText != null) {
                                infoText.setText(trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if(infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if(labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if(infoText != null) {
                                infoText.setText(trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if(infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        labelView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if(labelView != null) {
                                labelView.setVisibility(View.VISIBLE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if(infoText != null) {
                                infoText.setText(trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    // Posted so the restored offset is applied after the view has
                                    // laid out the new description text; the offset is restored
                                    // only when a description is shown.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(labelView != null) {
                                labelView.setVisibility(View.GONE);
                            }

                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if(infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;

                case GETTING_TRACK_INFO_DIALOG:
                    // The fetch depends on the item: live streams use MetadataFetchTask unless
                    // their URI matches lastBadHtml, assets use AssetInfoTask on a file
                    // descriptor, and other items use FileInfoTask on the URI. Each task is stored
                    // in trackInfoTaskRef so cancel and onDestroy can stop it, and each ends in
                    // showTrackInfo.
                    final AudioItem currentItem = gettingTrackInfo;
                    if(currentItem != null) {
                        if(currentItem.type.isLive()) {
                            /*
                            * If last bad HTML matches this HTML, simply show (empty) track info.
                            */
                            boolean isNewHtml = isNewHtml(currentItem.uri);
                            if(isNewHtml) {
                                gettingTrackInfo = currentItem;
                                MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(AudioResult metadata) {
                                        showTrackInfo(currentItem, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // An error is shown as if no metadata came back, so
                                        // showTrackInfo takes its plain title path.
                                        onResult(null);
                                    }
                                };

                                MetadataFetchTask newTask = new MetadataFetchTask(callback);
                                trackInfoTaskRef = newTask;
                                newTask.execute(new String[]{currentItem.uri});
                            } else {
                                // A known-bad URI shows info straight away with the empty result,
                                // which showTrackInfo treats the same as null.
                                showTrackInfo(currentItem, AudioResult.empty());
                            }
                        } else {
                            gettingTrackInfo = currentItem;
                            TrackInfoListener callback = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(AudioResult metadata) {
                                    showTrackInfo(currentItem, metadata);
                                }

                                public void onError() {
                                    onTrackInfo(null);
                                }
                            };

                            if(currentItem.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(callback);
                                trackInfoTaskRef = assetTask;
                                try {
                                    String path = currentItem.uri;
                                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3";
                                    // a null or empty folder opens the URI as given.
                                    if((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                        path = playlist.folder + "/" + path;
                                    }

                                    // openFd throws an IOException for a missing asset or for one
                                    // stored compressed in the package.
                                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                    assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                                } catch (IOException error) {
                                    error.printStackTrace();

                                    // Clear task and current item reference since this option cannot complete
                                    trackInfoTaskRef = null;
                                    // Clearing both means a save no longer records a fetch, and
                                    // the progress dialog is replaced by empty info.
                                    gettingTrackInfo = null;

                                    // Dismiss "getting track info" dialog and show empty metadata
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                showTrackInfo(currentItem, AudioResult.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                FileInfoTask fileTask = new FileInfoTask(callback);
                                trackInfoTaskRef = fileTask;
                                fileTask.execute(new String[]{currentItem.uri});
                            }
                        }
                    } else {
                        // Dismiss (empty) "getting track info" dialog
                        if(handler != null) {
                            // With no pending item there is nothing to fetch, so the progress
                            // dialog is removed right after it appears.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                    break;
            }
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog;
            int resID;
            switch(id) {
                case TRACK_INFO_DIALOG:
                    resID = R.layout.audio_track_info;
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView because onPrepareDialog and
                    // onSaveInstanceState find its child views through it.
                    trackInfoView = inflater.inflate(resID, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this).
                            setCancelable(true).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing with OK or back clears showingTrackInfo so the
                                    // dialog is not saved as open and not re-shown after
                                    // recreation.
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).
                            create();
                    break;

                case GETTING_TRACK_INFO_DIALOG:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    // Indeterminate because the fetch reports no progress.
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel stops the task and forgets the item; removeDialog discards
                            // the dialog so the next showDialog creates a new one. Without a task
                            // reference nothing is cleared.
                            if(trackInfoTaskRef != null) {
                                trackInfoTaskRef.cancel(true);
                                trackInfoTaskRef = null;
                                gettingTrackInfo = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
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

        private boolean canWriteSettings() {
            boolean result;
            // Before API 23 there is no runtime write-settings grant, so the check passes.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                result = true;
            } else {
                result = Settings.System.canWrite(this);
            }

            return result;
        }


        // Updates the track list adapter and restores the saved list position.
        private void refreshList() {
            if(recyclerView != null) {
                // The adapter is created once, with this activity as row-click and context-menu
                // listener; later calls only hand it the new playlist.
                if(recyclerView.getAdapter() == null) {
                    PlaylistAdapter adapter =
                            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269514);
                    recyclerView.setAdapter(adapter);
                } else {
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Restore the saved list position
                SharedPreferences settings = getPreferences(0);                
                if(settings != null) {
                    // Restores the top row saved by saveListState, defaulting to row 0.
                    int index = settings.getInt(LIST_INDEX, 0);
                    if(layoutManager != null) {
                        layoutManager.scrollToPosition(index);
                    }
                }

                if(pendingRefresh && (playlist != null) && (audioService != null)) {
                    // Play the refreshed playlist from the top if the player is idle
                    boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                    // A pending refresh starts the list from the top only if the player is
                    // stopped, or paused on another playlist; a service playing, or paused on this
                    // list, is left alone. The flag is cleared either way.
                    if(audioService.isStopped() || (audioService.isPaused() && (!isMatch))) {
                        playTrackAt(0);
                    }

                    pendingRefresh = false;
                }
            }
        }

        /**
        * Gets repeat mode from shared preferences.
        * @return The loaded repeat mode.
        */
        private RepeatMode getRepeatMode() {
            RepeatMode mode = null;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);            
            if(settings != null) {
                // Preferences win: the stored name is parsed with valueOf and OFF is the default,
                // so an unknown stored name throws IllegalArgumentException. Example: "ALL_TRACKS"
                // yields ALL_TRACKS. The playlist, service and OFF fallbacks apply only when
                // getSharedPreferences returns null.
                String savedModeText = settings.getString(REPEAT_MODE, RepeatMode.OFF.name());
                mode = RepeatMode.valueOf(savedModeText);
            }

            if(mode == null) {
                // Can't get repeat mode from activity preferences; use playlist, then service, otherwise off
                if(playlist != null) {
                    mode = playlist.repeatMode;
                } else {
                    if(audioService != null) {
                        mode = audioService.getRepeatMode();
                    } else {
                        mode = RepeatMode.OFF;
                    }
                }
            }

            return mode;
        }

        private ShuffleMode getShuffleMode() {
            ShuffleMode mode = null;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            if(settings != null) {
                // Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
                mode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
            }

            if(mode == null) {
                // Can't get shuffle mode from activity preferences; use playlist, then service, otherwise sequential
                if(playlist != null) {
                    mode = playlist.shuffleMode;
                } else {
                    if(audioService != null) {
                        mode = audioService.getShuffleMode();
                    } else {
                        mode = ShuffleMode.SEQUENTIAL;
                    }
                }
            }

            return mode;
        }

        // Preserves list state for future creates
        private void saveListState() {
            if(layoutManager != null) {
                // The first fully visible row is saved; -1, when no row is fully visible, becomes
                // 0.
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if(index == -1) {
                    index = 0;   // no rows are visible
                }

                SharedPreferences settings = getPreferences(0);
                if(settings != null) {
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    if(prefsEditor != null) {
                        prefsEditor.putInt(LIST_INDEX, index);
                        if(playlist != null) {
                            // Player state and current index are stored too; with no playlist only
                            // the list index is written.
                            String state = playlist.playbackState.name();                            
                            prefsEditor.putString(PLAYER_STATE, state);

                            int currentTrack = playlist.getCurrentIndex();                            
                            prefsEditor.putInt(CURRENT_TRACK, currentTrack);
                        }

                        prefsEditor.commit();
                    }
                }
            }
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        /**
        * Saves the track info dialog and playlist state.
        */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The pending item is saved only when present, so a restored bundle without it means
            // no fetch was running.
            if (gettingTrackInfo != null) {
                outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
            }

            outState.putString(LAST_BAD7_HTML, lastBadHtml);

            // Save track info dialog state
            outState.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
            // The scroll offset is read from the live dialog only while it shows; otherwise no
            // offset is stored and onCreate restores 0.
            if((showingTrackInfo) && (trackInfoView != null)) {
                View root = trackInfoView.findViewById(R.id.scrollview);
                if(root != null) {
                    trackInfoScrollY = root.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }

            outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
            outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
            outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
            outState.putString(TRACK_INFO_YEAR, trackInfoYear);
            outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
            outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

            outState.putBoolean(START_PROGRESS_WHEN_READY, progressStartPending);
            outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
            outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
            outState.putString(STATUS_TEXT, statusText);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Stops the blinker and cancels any info fetch; service unbinding and receiver removal
            // already happened in onStop.
            progressBlinker.stop();

            if(trackInfoTaskRef != null) {
                trackInfoTaskRef.cancel(true);
                trackInfoTaskRef = null;
            }

            gettingTrackInfo = null;
            audioService = null;
        }

        @Override
        protected void onStart() {
            super.onStart();

            // The player type is re-read on every start.
            playerType = PodcastPreferences.getPlayerType(this);
            if(!serviceBound) {
                // serviceStarting keeps a second bind from being issued while the first is still
                // pending; onStop resets it only after a completed bind.
                if(!serviceStarting) {
                    serviceStarting = true;

                    Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
                    // The bind intent carries the START action and a player type of 0.
                    startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }

            if(!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Each receiver is registered once per start; onStop unregisters it and sets the field
            // back to null so the next onStart registers again.
            if(audioServiceReceiver == null) {
                IntentFilter audioFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
                audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
                audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
                audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
                audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if(audioServiceReceiver != null) {
                    registerReceiver(audioServiceReceiver, audioFilter);
                }
            }

            if(setRingtoneReceiver == null) {
                IntentFilter settingsFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
                settingsFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
                settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if(setRingtoneReceiver != null) {
                    registerReceiver(setRingtoneReceiver, settingsFilter);
                }
            }

            if(playlistManagerReceiver == null) {
                IntentFilter managerFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_LOADED");
                managerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                managerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_SAVED");
                managerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                managerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.ERROR");
                managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if(playlistManagerReceiver != null) {
                    registerReceiver(playlistManagerReceiver, managerFilter);
                }
            }

            // On a first start the service is not yet bound, so this disables the seek bar;
            // onServiceConnected calls it again.
            updateSeekBar();
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // retainingConfig stays true from this call until the next onPause.
            retainingConfig = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        protected void onPause() {
            super.onPause();

            // Save the current list position
            saveListState();
            retainingConfig = false;
        }

        @Override
        protected void onRestart() {
            super.onRestart();

            // Only expandable playlists react to a restart: a manager status of EXPANDED triggers
            // a fresh expand, SAVED a load with a one-day maximum age, and other statuses change
            // nothing.
            if(playlistIsExpandable) {
                AdHelper.refresh();

                PlaylistStatus status = Audio269514_PlaylistManager.getStatus(this);
                if(status == PlaylistStatus.EXPANDED) {
                    requestExpandPlaylist();
                } else {
                    if(status == PlaylistStatus.SAVED) {
                        /*
                        * Load the playlist only if it's older than a day. Pass in maximum age in milliseconds.
                        */
                        loadPlaylistIfStale(86400000L);
                    }
                }
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        protected void onStop() {
            super.onStop();

            // The playlist is saved on every stop unless the manager is already saving or
            // expanding, where a second save would overlap its work.
            if(playlistIsExpandable) {
                // Save unless the playlist manager is already saving or expanding
                if(!Audio269514_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylist();
                }
            }

            // The cache task is cancelled before the cache service is unbound so its loop stops at
            // the next isCancelled check.
            if(cacheStateTask != null) {
                cacheStateTask.cancel(true);
                cacheStateTask = null;
            }

            // Unbinding clears both service flags so onStart binds again; audioService stays set
            // until onDestroy.
            if(serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
                serviceStarting = false;
            }

            if(cacheServiceBound) {
                unbindService(cacheServiceConnection);
                cacheServiceBound = false;
            }

            if(audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if(setRingtoneReceiver != null) {
                unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }

            if(playlistManagerReceiver != null) {
                unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

            // Dropping the cached views makes the next lookup find them afresh; a null seekBar
            // also ends the progressUpdater chain at its next run.
            trackTitleView = null;
            seekBar = null;
            stopRefreshProgress();
        }

        /**
        * Called when the toolbar colors are known. Colors the music controls to match.
        */
        @Override
        protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
            // -1 means no action bar color, so the controls keep their background; applyColorTheme
            // still runs, and a statusBarColor of -1 there means the toolbar theme color.
            if(actionBarColor != -1) {
                toolbarColor = actionBarColor;
                LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
                if (musicLayout != null) {
                    musicLayout.setBackgroundColor(toolbarColor);
                }
            }

            applyColorTheme(statusBarColor);
        }

        @Override
        protected void onUserLeaveHint() {
        }

        @Override
        public void onClick(View v) {
            if(v != null) {
                switch(v.getId()) {
                    // Play hands this playlist to the service and starts its current index, or 0
                    // without a playlist.
                    case R.id.play:
                        if(audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;

                            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                            startService(startIntent);

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        break;

                    case R.id.pause:
                        if(audioService != null) {
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case R.id.stop:
                        if(audioService != null) {
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case R.id.prev:
                        // When the service plays this list, previous and next go to the service;
                        // otherwise only the selection moves in the local playlist and the list is
                        // redrawn, with nothing played.
                        if(isCurrentPlaylistPlaying()) {
                            Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(previousIntent);
                        } else {
                            if(playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case R.id.next:
                        if(isCurrentPlaylistPlaying()) {
                            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        } else {
                            if(playlist != null) {
                                playlist.advance(AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case R.id.indicator_shuffle:
                        {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
                            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a confirming
                            // toast.
                            ShuffleMode mode = getShuffleMode();
                            if(mode == ShuffleMode.SEQUENTIAL) {
                                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        }
                        break;

                    case R.id.indicator_repeat:
                        {
                            RepeatMode mode = getRepeatMode();
                            switch(mode)
                            {
                                case OFF:
                                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;

                                case ONE_TRACK:
                                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;

                                case ALL_TRACKS:
                                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.goto_current_track:
                        // This item only reports that there is no current track.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // The shuffle entries leave handled false, so the base class also sees them; the
                // repeat entries act only when a playlist exists.
                case R.id.shuffle_mode_on:
                    setPlaylistMode(ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.repeat_mode_off:
                    if(playlist != null) {
                        setRepeatMode(RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if(playlist != null) {
                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if(playlist != null) {
                        setRepeatMode(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;

                case R.id.share:
                    {
                        // The share text prefers the service's now-playing text, dropping the
                        // no_track placeholder, and appends the item URI when the item shows it;
                        // without a track or a service it uses the selected row. An empty result
                        // falls back to the app name.
                        String messageText = "";
                        if(audioService != null) {
                            /*
                            * Display current media player information.
                            */
                            if(audioService.hasTrack()) {
                                String trackTitle = audioService.getNowPlayingText();
                                if(trackTitle != null) {
                                    if((trackTitle.length() <= 0) ||
                                            (trackTitle.equals(getString(R.string.no_track))))
                                    {
                                        trackTitle = "";
                                    }
                                } else {
                                    trackTitle = "";
                                }

                                if(trackTitle.length() > 0) {
                                    messageText = getString(R.string.listening_to, trackTitle);
                                }

                                AudioItem itemInfo = audioService.getCurrentItem();
                                if((itemInfo != null) && itemInfo.showsUrl()) {
                                    if(messageText.length() > 0) {
                                        messageText += " ";
                                    }

                                    messageText += itemInfo.uri;
                                }
                            } else {
                                // No track in the player, just use selected item info
                                if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                                    AudioItem itemData = playlist.getCurrentItem();
                                    messageText = buildListeningText(itemData);
                                }
                            }
                        } else {
                            // No player, just use selected item info
                            if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                                AudioItem itemData = playlist.getCurrentItem();
                                messageText = buildListeningText(itemData);
                            }
                        }

                        // An empty text falls back to the app name.
                        if(messageText.length() == 0) {
                            messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                        }

                        // Launch share activity
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        startActivity(sendIntent);

                        handled = true;
                        break;
                    }

                case R.id.refresh:
                    // The list position is saved before expanding so refreshList can restore it
                    // when the expanded list arrives.
                    saveListState();
                    requestExpandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
            }

            if(!handled) {
                handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
        * Called when a track is selected from the list. Starts playing it.
        */
        @Override
        public void onItemClick(int position) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            if(position >= 0)
            {
                playTrackAt(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }

        /**
        * Called when the context menu for audio item is created.
        */
        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            // Items are added with the action as group id and the position as item id, matching
            // onContextItemSelected. Track info appears only for a non-null item, and the ringtone
            // entry also requires a phone radio.
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    AudioItem item = playlist.getItem(position);
                    if(item != null) {
                        menu.setHeaderTitle(item.title);
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

                    if(ringtoneEnabled) {
                        if(hasCellularPhone()) {
                            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                        }
                    }

                    if(notificationEnabled) {
                        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                    }

                    if(alarmEnabled) {
                        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                    }

                    if(shareEnabled) {
                        menu.add(4, position, 0, R.string.audio_context_menu_share);
                    }
                }
            }
        }

        /**
        * Receive broadcasts from audio player service.
        */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every broadcast is ignored unless the service's playlist isSameAs this
                // activity's, so updates from another list never touch these controls.
                if(isCurrentPlaylistPlaying()) {
                    if("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                        intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                        // PlaybackState.valueOf throws if the STATE extra is missing or unknown.
                        PlaybackState state = PlaybackState.valueOf(stateName);
                        switch(state)
                        {
                            case Preparing:
                                if(audioService != null) {
                                    // Show the title of the track being loaded
                                    setTrackTitle(audioService.getNowPlayingText());
                                }

                                // Preparing shows the pause button at once, before playback
                                // starts, and resets the bar and readout to zero.
                                updatePlayPauseButtons(true);

                                // Stop blinking the current time
                                if(progressBlinker != null) {
                                    if(currentTimeView != null) {
                                        progressBlinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                if(seekBar != null) {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTime("0:00");
                                break;

                            case Playing:
                                // Playing re-reads duration and position and restarts the
                                // one-second progress updates.
                                updateSeekBar();
                                updatePlayPauseButtons(true);

                                // Stop blinking the current time
                                if(progressBlinker != null) {
                                    if(currentTimeView != null) {
                                        progressBlinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;

                            case Paused:
                                updatePlayPauseButtons(false);
                                if(progressBlinker != null) {
                                    progressBlinker.start();
                                }
                                break;

                            case Stopped:
                                // Stopped zeroes the bar and readout, shows play, and clears the
                                // title unless it already shows no_track.
                                if(seekBar == null) {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }

                                if(seekBar != null) {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTime("0:00");
                                updatePlayPauseButtons(false);

                                // Stop blinking the current time
                                if(progressBlinker != null) {
                                    if(currentTimeView!= null) {
                                        progressBlinker.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }

                                if(statusText != null) {
                                    if(!statusText.equals(getString(R.string.no_track))) {
                                        setTrackTitle("");
                                    }
                                }
                                break;
                        }

                        // The list is redrawn after each state change so rows can reflect the new
                        // state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                        if(seekBar != null) {
                            int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    } else if("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track; a real text is cleared while the player
                        // is stopped, unless the title already reads no_track.
                        if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if(audioService != null) {
                                if(audioService.getPlaybackState() == PlaybackState.Stopped) {
                                    /*
                                    * Player is stopped; clear the text unless the current status is "No Track".
                                    */
                                    if(statusText != null) {
                                        if(!statusText.equals(getString(R.string.no_track))) {
                                            nowPlayingText = "";
                                        }
                                    }
                                }
                            }
                        }

                        setTrackTitle(nowPlayingText);
                    } else if(!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action) &&
                            "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                        // Error messages replace the title; TRACK_CHANGED broadcasts match no
                        // branch here.
                        String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }

        /**
        * Receive broadcasts from Set Ringtone Service.
        */
        public class SetRingtoneReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

        /**
        * Receive broadcasts from the playlist manager service.
        */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // LOADED and EXPANDED swap in the manager's playlist with the stored modes, sync
                // it to the service and redraw; LOADED also saves it back and EXPANDED stops the
                // refresh animation. NOT_LOADED asks for an expand, and an ERROR with
                // ERROR_EXPANDING status stops the animation.
                if("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Determine whether the current playlist matches the one in the service
                    boolean playlistsMatch = true;
                    // The match is decided before the swap: false without a service, or when the
                    // service holds a list not isSameAs the current one; a service with no list
                    // counts as a match.
                    if((audioService == null) ||
                            ((audioService.getPlaylist() != null) &&
                            (!audioService.getPlaylist().isSameAs(playlist))))
                    {
                        playlistsMatch = false;
                    }

                    RepeatMode savedRepeatMode = getRepeatMode();
                    ShuffleMode savedShuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio269514_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                        // Reset the active playlist to the one loaded
                        playlist = loadedPlaylist;
                        // The stored modes override whatever the loaded file carried.
                        playlist.repeatMode = savedRepeatMode;
                        playlist.shuffleMode = savedShuffleMode;

                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        savePlaylist();

                        // On a match the service gets the new instance unconditionally, even when
                        // syncServicePlaylist has already handed it over.
                        if(playlistsMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        updateSeekBar();

                        // A paused service on this list restarts the blinker, as a Paused
                        // broadcast would.
                        if(audioService != null) {
                            if(isCurrentPlaylistPlaying()) {
                                if(audioService.getPlaybackState() == PlaybackState.Paused) {
                                    // If the player service is paused, start the progress blinker
                                    if(progressBlinker != null) {
                                        progressBlinker.start();
                                    }
                                }
                            }
                        }
                    }
                } else if("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Expand the playlist to populate the list
                    requestExpandPlaylist();
                } else if("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Determine whether the current playlist matches the one in the service
                    boolean playlistsMatch = true;
                    if((audioService == null) ||
                            ((audioService.getPlaylist() != null) && 
                            (!audioService.getPlaylist().isSameAs(playlist))))
                    {
                        playlistsMatch = false;
                    }

                    RepeatMode savedRepeatMode = getRepeatMode();
                    ShuffleMode savedShuffleMode = getShuffleMode();
                    Playlist newList = Audio269514_PlaylistManager.getCurrentPlaylist();
                    if(newList != null) {
                        // Reset the active playlist to the one expanded
                        playlist = newList;
                        playlist.repeatMode = savedRepeatMode;
                        playlist.shuffleMode = savedShuffleMode;

                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if(playlistsMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The animation stops whether or not a list came back.
                    stopRefreshProgress();
                } else if(!"com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                        "com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                    if(text != null) {
                        // valueOf throws for a status name PlaylistStatus does not define.
                        PlaylistStatus status = PlaylistStatus.valueOf(text);
                        switch(status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        private void requestExpandPlaylist() {
            // The seed playlist built here carries id, source, modes and class name but no tracks;
            // the track resource ids travel as extras, and SAVE_AFTER_EXPANDING asks the manager
            // to store the result. The refresh animation runs until an EXPANDED or ERROR_EXPANDING
            // broadcast.
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio269514_PlaylistManager.class);
            PlaylistExpander builder = new PlaylistExpander(this);
            builder.id = PLAYLIST_ID;
            builder.source = PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            Audio269514_PlaylistManager.setCurrentPlaylist(builder.build());

            int filesResID = R.array.Audio269514_track_files;
            int titlesResID = R.array.Audio269514_track_titles;
            int descriptionsResID = R.array.Audio269514_track_descriptions;
            int typesResID = R.array.Audio269514_track_types;
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", filesResID);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", titlesResID);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResID);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResID);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        }

        /**
        * Saves the entire playlist to file storage.
        */
        private void savePlaylist() {
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269514.PlaylistManager.action.SAVE", null,
                    this,  Audio269514_PlaylistManager.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // The playlist reaches the manager through the static setCurrentPlaylist, not through
            // the intent; only the file name is an extra.
            Audio269514_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }

        /**
        * Stops the "progress" animation in the Action Bar.
        */
        private void stopRefreshProgress() {
            // Only stop if the menu item is already available
            if(refreshMenuItem != null) {
                // collapseActionView ends the progress view shown on the refresh item.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
            // does not start the animation.
            progressStartPending = false;
        }


        /**
        * Starts a "progress" animation in the Action Bar.
        */
        private void showRefreshProgress() {
            // Start now if the menu item is available, otherwise once it is
            if(refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                progressStartPending = false;
            } else {
                // No menu yet, so onCreateOptionsMenu picks this flag up.
                progressStartPending = true;
            }
        }

        private void updateSeekBar() {
            // The seek bar is looked up again on each call because onStop sets it to null.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null) {
                // Enabled only while the service holds this playlist; otherwise the bar is
                // disabled and keeps its last values.
                if((audioService != null) && isCurrentPlaylistPlaying()) {
                    seekBar.setEnabled(true);
                    if(audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is taken from the service only while trackTitleView is null,
                        // as after playTrackAt or onStop.
                        if(trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int position = audioService.getPosition();
                        // Example: position 65000 with duration -1 gives a bar at 65000, the
                        // formatted position as readout, and 0:00 as the total.
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }

                        int duration = audioService.getDuration();
                        if(duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }

                        // Each call while playing posts another progressUpdater, which then
                        // re-posts itself every second.
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // A fresh listener is installed on every call; user drags seek the service
                    // only while this playlist is in it, and the readout follows the drag either
                    // way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // no-op
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // no-op
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            /*
                            * Seek only if this activity's playlist is playing. Keep updating the time readout
                            * regardless.
                            */
                            if(fromTouch && (audioService != null)) {
                                if(isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                }
            }
        }

        private boolean isCurrentPlaylistPlaying() {
            boolean result = false;
            if((audioService != null) && (playlist != null)) {
                // True whenever the service's playlist isSameAs this one, whether it is playing,
                // paused or stopped.
                result = playlist.isSameAs(audioService.getPlaylist());
            }

            return result;
        }

        // Sets the current playback position readout.
        private void setCurrentTime(String time) {
            if(currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }

            if(currentTimeView != null) {
                currentTimeView.setText(time);
            }
        }

        /**
        * Sets the displayed track title.
        * @param titleText The new title text to be set.
        */
        private void setTrackTitle(String titleText) {
            statusText = titleText;
            if(trackTitleView == null) {
                trackTitleView = (TextView)findViewById(R.id.track_title);
            }

            if(trackTitleView != null) {
                trackTitleView.setText(titleText);
            }
        }

        private String getTypeName(int type) {
            String typeName;
            switch(type) {
                case RingtoneManager.TYPE_RINGTONE:
                    typeName = getString(R.string.ringtone);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    typeName = getString(R.string.notification_sound);
                    break;

                case RingtoneManager.TYPE_ALARM:
                    typeName = getString(R.string.alarm_sound);
                    break;

                default:
                    // Only the three RingtoneManager types are valid; anything else throws, so
                    // callers must pass one of them.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            return typeName;
        }

        /**
        * Starts playing the track at the given index. The service is bound if it isn't bound yet.
        */
        private void playTrackAt(int trackIndex) {
            if(playlist != null) {
                // The index is set on the playlist even if nothing plays; the item is then read
                // from the adapter, and only a non-null item with a known service starts playback.
                playlist.setCurrentIndex(trackIndex);
            }

            AudioItem newActiveItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                newActiveItem = adapter.getItem(trackIndex);
            }

            if(newActiveItem != null) {
                // Start playing (or buffering)
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this,  audioService.getClass());
                    // TRACK_INDEX selects the track; without a service nothing plays and only the
                    // selection changes.
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
                    startService(intent);
                    trackTitleView = null;    // force the title view to be looked up again
                    // If the service was not bound, the play intent itself is used to bind, so
                    // updateSeekBar runs later from onServiceConnected instead of here.
                    if(!serviceBound) {
                        serviceStarting = true;
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateSeekBar();
                    }
                }
            }
        }

        /**
        * Checks for stale cache states and updates them.
        */
        final class CacheStateTask extends AsyncTask {
            /**
             * Set by onServiceConnected before execute; the task reads the activity's playlist and
             * services through it on a background thread.
             */
            Audio269514 activity;

            @Override
            protected Object doInBackground(Object[] params) {
                boolean hasUpdates;
                // Walks every playlist item until cancelled and reconciles cache entries: a
                // downloaded entry failing the file check is marked not downloaded, QUEUED remote
                // non-live entries are downloaded, stale PLAYING or STREAMING marks become
                // STOPPED, and the item the service is on gets STREAMING, PLAYING or PAUSED. The
                // result tells onPostExecute whether any entry changed.
                if((activity.playlist != null) && (activity.audioCacheService != null)) {
                    boolean autoDownload = CacheSettings.isCacheEnabled();
                    boolean deleteUnreferenced = CacheSettings.isAutoDownloadEnabled();
                    if(activity.audioService != null) {
                        String currentUrl;
                        boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // When the service plays another list, a placeholder item stands in for
                        // its current item.
                        AudioItem currentItem = (playlistsMatch) ?
                                activity.audioService.getCurrentItem() : AudioItem.empty();

                        int itemCount = activity.playlist.size();
                        hasUpdates = false;
                        for(int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if(item != null) {
                                currentUrl = item.uri;
                                boolean currentUrlIsPlaying = item.matches(currentItem);
                                if(activity.audioCacheService.hasItem(currentUrl)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);
                                    if(cacheItem.downloaded) {
                                        boolean fileFound = false;
                                        // The file check runs only when autoDownload is true; when
                                        // it is false fileFound stays false, so every downloaded
                                        // entry is marked not downloaded.
                                        if(autoDownload) {
                                            fileFound = activity.cacheFileExists(currentUrl);
                                        }

                                        if(!fileFound) {
                                            activity.audioCacheService.setDownloaded(currentUrl, false);
                                            hasUpdates = true;
                                        }
                                    }

                                    CacheState currentState = cacheItem.state;
                                    // QUEUED entries are handled by the first branch; the second
                                    // only resets PLAYING or STREAMING marks, which only the
                                    // service's current item may keep.
                                    if(deleteUnreferenced && (currentState == CacheState.QUEUED)) {
                                        // Download queued remote items that aren't live streams
                                        if(item.isRemote() && (!item.type.isLive())) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if(((currentState == CacheState.PLAYING) ||
                                            (currentState == CacheState.STREAMING)) &&
                                            ((!playlistsMatch) || (!currentUrlIsPlaying)))
                                    {
                                        // Only the current item may be marked as playing or streaming
                                        activity.audioCacheService.setStatus(currentUrl, CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }

                                // Runs whether or not the cache had an entry for the URL; a
                                // service that is neither playing nor paused leaves the status
                                // unchanged.
                                if(playlistsMatch && currentUrlIsPlaying) {
                                    if(activity.audioService.isPlaying()) {
                                        if(activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(currentUrl, CacheState.STREAMING);
                                            hasUpdates = true;
                                        } else {
                                            activity.audioCacheService.setStatus(currentUrl, CacheState.PLAYING);
                                            hasUpdates = true;
                                        }
                                    } else if(activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(currentUrl, CacheState.PAUSED);
                                        hasUpdates = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player service only the downloaded flags are checked, with the
                        // same file rule as in the bound case.
                        int itemCount = activity.playlist.size();
                        hasUpdates = false;
                        for(int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if(item != null) {
                                String currentUrl = item.uri;
                                if(activity.audioCacheService.hasItem(currentUrl) &&
                                        activity.audioCacheService.getItem(currentUrl).downloaded &&
                                        !(autoDownload && activity.cacheFileExists(currentUrl)))
                                {
                                    activity.audioCacheService.setDownloaded(currentUrl, false);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    hasUpdates = false;
                }

                // The Boolean is unboxed again in onPostExecute.
                return new Boolean(hasUpdates);
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(Object hasUpdates) {
                // A cancelled task skips the redraw; otherwise the list is redrawn only when some
                // entry changed and the RecyclerView exists.
                if(!isCancelled()) {
                    if((((Boolean)hasUpdates).booleanValue()) && (activity.recyclerView != null)) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }
    }
