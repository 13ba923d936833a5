/*
 * Shows a playlist of audio items in a RecyclerView with a control bar whose buttons become start
 * intents for the bound AudioService, while a bound AudioCacheService has its per-item cache
 * states reconciled in the background. The playlist comes straight from resource arrays, or from
 * Audio269550_PlaylistManager, whose load and expand results return as broadcasts. The playlist
 * and both service references are shared by UI callbacks, service connections, receivers and the
 * background task; onStart binds and registers, and onStop unbinds and unregisters. Row context
 * menus lead to ringtone permission steps, sharing, cache actions, or a track-info fetch that ends
 * in a dialog.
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
import android.graphics.Color;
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
 * Acts as the click listener for its own control buttons and as the row-click and row-context-menu
 * listener that setupList hands to PlaylistAdapter, so every user action on this screen is
 * dispatched from this one class.
 */
public class Audio269550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean debugLogging = true;
    /**
     * Name of the stored playlist file. loadPlaylist, savePlaylist and expandPlaylist all pass it
     * as the FILENAME extra, so the three playlist manager actions work on the same file.
     */
    private final static String PLAYLIST_FILENAME = "Audio269550_playlist.json";
    /**
     * Cache selected on the cache service each time its connection comes up, before the cache
     * state pass runs.
     */
    private final static String CACHE_FILENAME = "Audio269550_cache.dat";
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * delegates to it with the "material" argument.
     */
    private static ParentChecker parentHelper = new ParentChecker();
    /**
     * Starts at Color.WHITE, which onCreate treats as an unresolved marker and replaces with
     * AppInfo.getLabelResource. Both share fallbacks pass it to AppInfo.getAppName.
     */
    int appLabelRes = Color.WHITE;
    /**
     * Toolbar swatch color, stored by onToolbarSwatchReady only when it is not -1 and then painted
     * onto the music controls.
     */
    private int toolbarColor;
    /**
     * Ringtone request waiting on a permission step. Types 1, 2 and 3 mean ringtone, notification
     * and alarm sound, and -1 means nothing is pending. The type doubles as the permission request
     * code, so onRequestPermissionsResult can map the answer back to the right sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the row the pending request is for. It is kept while the user goes through
     * the write-settings screen or the permission dialog, and every exit path of that chain resets
     * both fields to -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it,
     * it is saved across recreation, and onCreate uses it to load the playlist with a zero max
     * age.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and restored into the title in onCreate, and the receivers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * When true, whichever of onServiceConnected or setupList next finds both a playlist and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own instance, and
     * the playlist manager receiver replaces it with whatever was loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Service instance taken from the binder. It stays null until the first connection and is
     * nulled in onDestroy, so most control paths test it before sending intents.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Whether the refresh item stays in the options menu; it is true for expandable playlists and
     * is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that was made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item from the options menu, or null when the menu has not been built or the item was
     * removed. showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true, the playlist goes
     * through the playlist manager, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * View inflated once for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. The fetch callbacks write these fields before calling
     * showDialog(2), and onPrepareDialog(2) reads them. All of them are saved in and restored from
     * instance state, so a recreated dialog shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Tint for play, pause, previous, next, the time and title labels and the active shuffle or
     * repeat indicator; applyToolbarTheme replaces this initial value.
     */
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators, derived in applyToolbarTheme from the
     * toolbar theme's secondary text color.
     */
    private int indicatorColor = 0xdfffffff;
    private CacheSession audioCacheServiceHandle;
    /**
     * audioServiceBound is set by onServiceConnected. audioServiceBinding is set before each
     * bindService call, so onStart does not bind again while a connection is in flight. onStop
     * clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Tracks the cache service binding, so onStart binds only once and onStop unbinds only when a
     * binding exists.
     */
    private boolean cacheBound;
    /**
     * Feature switches. The first four decide which context menu entries are added and acted on;
     * shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog(3) can
     * pick a fetch path, it is cleared by the completion paths, and it is saved as a Parcelable so
     * a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI recorded by the failure paths and by the file or asset info callback. isNewHtml compares
     * live items against it, so a stream whose metadata fetch failed is shown straight away next
     * time, without another fetch.
     */
    volatile String lastBadHtml;
    /**
     * Views cached on first lookup. onStop nulls seekBar and trackTitleView so that later code
     * looks them up again.
     */
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cache reconciliation task; it is started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Created along with the activity, so the runnables posted to it run on the thread that built
     * the activity; the fetch callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Connection to the playback service. On connect it adopts the service instance and then
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service instance, so the service object is
            // used directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Refreshes the seek bar, the times and the title from the service as soon as it is
            // available.
            updateSeekBar();

            // Blink the time display while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already plays a list equal to ours by isSameAs, its instance is
            // adopted so both sides share one playlist object. If the service has no list or an
            // empty one, ours is handed over. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlayList = audioService.getPlaylist();
                if (servicePlayList != null && servicePlayList.size() != 0) {
                    // If the audio service is working on the same list, adopt its copy
                    if (playlist.isSameAs(servicePlayList)) {
                        playlist = servicePlayList;
                        // As at each hand-off in this class, startIndex is reset to 0 and auto
                        // play is switched off; this class starts playback through play intents.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlayList);
                        }
                    }
                } else {
                    // AudioService does not have a playlist, so we impose ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that was requested before the service connected starts the first track
                // now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences rather than the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects this screen's cache file and starts a
     * CacheStateTask that brings the playlist rows in line with that cache.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Select our cache file
            audioCacheService.selectCache(CACHE_FILENAME);
            // Bring the cache states of the playlist's items in line with the selected cache
            cacheStateTask = new CacheStateTask();
            // The task reads the playlist and both service fields through this reference from its
            // background thread, so it must be set before execute.
            cacheStateTask.activity = Audio269550.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheServiceHandle = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible, and blinkVisible
     * records which state the next tick applies. The blink is started while playback is paused and
     * is stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle blink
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
     * Polls the service position once a second while it plays and moves the seek bar and the
     * current time label. It stops rescheduling itself once playback stops, and updateSeekBar
     * posts the next run when playback resumes.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // If still playing, update once a second
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar. onStop nulls seekBar, so a run after
                        // that does nothing and the loop ends.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each broadcast receiver is non-null only while registered. onStart registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so each is registered at
     * most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds share text for a row. With a title, any artist, album and year present are appended
     * in parentheses: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; album
     * "LP" and year "1999" alone give "Song (LP, 1999)"; none of them gives "Song". Remote items
     * then append their URI after a space. Without a title the URI alone is used, and a null item
     * gives an empty description. The result is formatted into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            description += album;
                            if (haveYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items also carry their URI, so the shared text names the stream.
                if (item.isRemote()) {
                    String shoutcastTrackTitle = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += shoutcastTrackTitle;
                }
            } else {
                // Without a title the description falls back to the URI, or stays empty when the
                // URI is empty too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Storage step of the ringtone chain. It records what is pending and then, if storage write is
     * already granted, acts at once. If it is not granted, it asks directly when no rationale is
     * needed, or first shows a yes/no explanation whose yes button asks. The request code is the
     * type, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestStoragePermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(Audio269550.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269550.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type here because it was
                                // set before the dialog was shown.
                                ActivityCompat.requestPermissions(Audio269550.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Any answer other than yes drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button also drops it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio269550.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission.
            switch (type) {
                // Permission is already held, so type 1, 2 or 3 is mapped to the matching
                // RingtoneManager type and applied to the stored item index; any other type does
                // nothing.
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.LOAD", null, Audio269550.this, Audio269550_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a live-stream info request. It clears the fetch state first, then on the handler's
     * thread removes the progress dialog, builds stream status text from the result when there is
     * one, blanks artist, album and year, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);
                    // A null result, or AudioResult.empty(), takes the plain path with an empty
                    // stream section, which onPrepareDialog hides.
                    if (result != null && result != AudioResult.empty()) {
                        // This is a SHOUTcast stream
                        // Save fetched info for the dialog box
                        String newLine = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, a blank line,
                        // then the song. For example, item "Station" and song "Tune" give
                        // "Station", an empty line, and "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine +
                                    newLine +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The lines that follow list current
                        // and unique listeners, peak listeners, maximum listeners and bitrate, one
                        // per line.
                        trackInfoShoutcast = (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);

                    } else {
                        // This is not a SHOUTcast stream, or haven't got metadata for another reason
                        // Save fetched info for the dialog box
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // No info on these yet
                    trackInfoArtist = "";
                    // Blank artist, album and year make onPrepareDialog hide those sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the description opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Display info
                    showingTrackInfo = true;
                    // onPrepareDialog(2) fills the dialog from the fields set above.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential, and any other mode that reaches the default branch, shows the shuffle icon in
     * the dim indicator color. SHUFFLE keeps the icon and tints it with the toolbar theme color,
     * so the active state is shown by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Sequential
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's, shows it on the indicator,
     * stores it under PLAYLIST_MODE for getShuffleMode to read, and toasts the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is shuffled only when hasSameOrder says it does not already match
        // ours; when we have no playlist of our own, it is shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsUs;
                if (playlist != null) {
                    sameAsUs = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameAsUs = false;
                }
                if (!sameAsUs) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // This is the same preferences file that getShuffleMode and getRepeatMode read. commit
        // writes synchronously, so the next read sees the new mode.
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any mode reaching the default branch, shows the plain repeat icon in the dim color.
     * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both are
     * tinted with the toolbar theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio269550.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Off
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, but for the repeat mode. The service is told directly, our
     * playlist field is updated, and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by its which argument;
     * dismissing the dialog without a button reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the service is
     * playing and its playlist is ours, so playback of another list leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for the URI last recorded in lastBadHtml, so
     * onPrepareDialog(3) skips refetching such a live item.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Write-settings step of the ringtone chain, used when canWriteSettings is false. It records
     * the pending request, asks for confirmation, and on yes opens the system screen for this
     * package with request code 50; onActivityResult picks the request up again from there.
     */
    private void requestWriteSettings(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the system screen opens on
                        // this app's own entry.
                        settings.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        startActivityForResult(settings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener,
                cancelListener);
    }

    /**
     * Reuses one Toast, created on first use with empty text, so each message updates that same
     * toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio269550.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the two control colors and tints the control bar. With -1, the primary color comes
     * from the toolbar theme's primary text color and is left unchanged if no theme attribute
     * resolves; any other value is used as is. The indicator color starts equal to the primary
     * color and becomes the theme's secondary text color when a toolbar theme exists.
     */
    private void applyToolbarTheme(int toolbarThemeColorId) {
        if (toolbarThemeColorId == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio269550.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio269550.this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = toolbarThemeColorId;
        }
        indicatorColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio269550.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio269550.this, toolbarTheme), toolbarThemeColor);
        }

        // Play, pause, previous, next and the title and time labels get the primary color; the
        // shuffle and repeat indicators get the indicator color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarThemeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * with an item present, the item is not live, and a ringtone is not being set on a device
     * without telephony. Each failure shows a long toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int menuItemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    item = playlist.getItem(menuItemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio269550.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still allowed on devices without telephony.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio269550.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio269550.this, SetRingtoneService.class);
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio269550.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269550.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio269550.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts a row. It moves the playlist cursor and looks the item up through the adapter. When
     * both the item and the service exist, it hands our playlist to the service and sends a play
     * intent carrying the row as TRACK_INDEX. Nothing is sent when the adapter has no item at that
     * position or the service is not yet connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so this method is usable only after onCreate has
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Tell the service to start playing
                audioService.setAutoPlay(false);
                Intent playerIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio269550.this,
                        audioService.getClass());
                playerIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
                startService(playerIntent);

                // Nulling the cached title view makes the next updateSeekBar set the now-playing
                // title again.
                trackTitleView = null;

                // When the service is not yet bound, binding with the same intent makes
                // onServiceConnected refresh the seek bar later; when it is already bound, the
                // seek bar is refreshed now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }

        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {

            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries for a valid row. The group id picks the action: FIRST for ringtone, +1 for
     * notification, +2 for alarm, +3 for share, +5 for track info. The item id carries the
     * playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {


        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(Menu.FIRST, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, menuItemIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269550_activity_title);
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
        return parentHelper.isReachable(Audio269550.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission was granted and a request is still pending, the chain continues with the storage
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    // Try again
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it plays our list; otherwise they just move our
     * playlist's cursor and redraw the rows without playing. Shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist over first and resumes at its current index, or at 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Tell the service to start / resume playing
                    Intent playerIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    playerIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    playerIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist also guarantees that audioService is non-null here.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio269550.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio269550.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new
                // mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Handles row context menu entries. The item id is the playlist index set by
     * onCreateItemContextMenu, and the group id selects the action; an id of -1 or an unknown
     * group goes to the superclass. Handled groups return true even when their feature switch is
     * off or nothing could be done, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean retval = false;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    // Set selected ringtone
                    if (ringtoneEnabled) {
                        // Without the system write-settings permission, the chain starts at
                        // requestWriteSettings; otherwise it starts at the storage permission
                        // step. Type 1 travels through both steps as the ringtone marker.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, menuItemIndex);
                        } else {
                            requestWriteSettings(1, menuItemIndex);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 1:
                    // Set selected notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuItemIndex);
                        } else {
                            requestWriteSettings(2, menuItemIndex);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 2:
                    // Set selected alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuItemIndex);
                        } else {
                            requestWriteSettings(3, menuItemIndex);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 3:
                    // Share selected item
                    if (shareEnabled) {
                        // shareIntent stays null when the playlist or the item is missing, so only
                        // the toast is shown.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem menuItem = playlist.getItem(menuItemIndex);
                            if (menuItem != null) {
                                String description = describeItem(menuItem);
                                // If the text from describeItem is empty, the app name is used
                                // instead.
                                if (description.length() == 0) {
                                    // Just get the application name
                                    description = getString(R.string.listening_to, AppInfo.getAppName(Audio269550.this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio269550.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio269550.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 5:
                    // View selected item's track metadata
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(menuItemIndex);
                        if (menuItem != null) {
                            menuItem.type.isLive();
                            // Stored before showDialog(3), because onPrepareDialog(3) reads it to
                            // start the right fetch.
                            pendingTrackInfoItem = menuItem;
                            showDialog(3);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 10:
                    // Stream item, cache-after-streaming
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(menuItemIndex);
                        if (menuItem != null) {
                            // Only downloadable, non-live items are cached.
                            if (menuItem.isDownloadable() && !menuItem.type.isLive()) {
                                // With the cache service bound, it is called directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service instead.
                                // The direct call passes true as its third argument here and false
                                // on the download-only path below.
                                if (audioCacheService != null) {
                                    audioCacheService.download(menuItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", menuItem.uri);
                                    serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 11:
                    // Download item, no play
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(menuItemIndex);
                        if (menuItem != null) {
                            // Same as the entry above, but AUTOPLAY is false and the direct call
                            // passes false.
                            if (menuItem.isDownloadable() && !menuItem.type.isLive()) {
                                // Cache download only
                                if (audioCacheService != null) {
                                    audioCacheService.download(menuItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", menuItem.uri);
                                    serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 12:
                    // Cancel pending download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound service; there is no intent fallback.
                        AudioItem menuItem = playlist.getItem(menuItemIndex);
                        if (menuItem != null) {
                            audioCacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 13:
                    // Stream item (exclusive of other actions)
                    playTrack(menuItemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;

                case Menu.FIRST + 14:
                    // Stream item from cache or web
                    playTrack(menuItemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    retval = true;
                    break;

                case Menu.FIRST + 15:
                    // Pause this item
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        // The row counts as playing only when the service's list equals ours and
                        // the row is our current index.
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isPlaying = playlist.isCurrentIndex(menuItemIndex);
                        }

                        if (isPlaying) {
                            // Item is playing
                            audioService.startIndex = 0;
                            // The pause intent goes to the service only for the playing row; other
                            // rows are ignored.
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio269550.this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 16:
                    // Stop this item
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isPlaying = playlist.isCurrentIndex(menuItemIndex);
                        }

                        if (isPlaying) {
                            // Item is playing
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio269550.this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 17:
                    // Restart this item
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        boolean isPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isPlaying = playlist.isCurrentIndex(menuItemIndex);
                        }

                        // A playing row is sought back to 0 and has its cache progress reset. A
                        // row that is not playing only has its cache progress reset, which needs
                        // the cache service. The rows are redrawn when either of these happened.
                        if (isPlaying) {
                            // Item is playing
                            doUpdate = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                doUpdate = true;
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retval = true;
                    break;

                case Menu.FIRST + 18:
                    // Uncache item
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(menuItemIndex);
                        if (menuItem != null) {
                            // Deletes the cached file directly through the bound cache service, or
                            // with a DELETE intent when the service is unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(menuItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", menuItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    retval = true;
                    break;

                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Sets up the screen in order: inflate the control bar, wire its buttons, configure the list,
     * restore saved dialog and menu state, and pick the playlist source. It then attaches ads,
     * reads the display rotation and applies the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269550_activity_title);


        // The control bar lives in a ViewStub, which is inflated with the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id set in its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Buttons may be absent from the layout, so each listener is set only when its view is
        // found.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler is required, because later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        /*
         * Improves performance as changes in content do not change RecyclerView layout size
         */
        recyclerView.setHasFixedSize(true);

        /*
         * Arrange RecyclerView items in a vertical list
         */
        layoutManager = new LinearLayoutManager(Audio269550.this);
        recyclerView.setLayoutManager(layoutManager);

        // The label is still at its initial marker value, so the real label resource is resolved
        // now.
        if (appLabelRes == Color.WHITE) {
            appLabelRes = AppInfo.getLabelResource(Audio269550.this);
        }

        boolean needsPlaceholderPlaylist;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch or info dialog that was in progress makes onCreate load the playlist
            // with a zero max age.
            needsPlaceholderPlaylist = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title bar text saved by onSaveInstanceState.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needsPlaceholderPlaylist = false;
        }

        // Check whether the playlist manager already holds a playlist
        pendingRefresh = false;
        // If the manager is idle, an expandable playlist is loaded from its file, and anything
        // else is built here from the resource arrays. If the manager is busy, its result reaches
        // PlaylistManagerReceiver once onStart registers it, so only the flags and the progress
        // display are set here.
        if (!Audio269550_PlaylistManager.isLoadingOrExpanding(Audio269550.this)) {
            playlistExpandable = Playlist.isExpandable(Audio269550.this, R.array.Audio269550_track_types, R.array.Audio269550_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if it can't be loaded
                needRefreshAction = true;
                // Normally accepts a saved file up to 86400000 ms (one day) old; 0 is passed when
                // track info was being fetched or shown.
                loadPlaylist(!showingTrackInfo && !needsPlaceholderPlaylist ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio269550.this);
                // Uses the same id and class name as the builder in expandPlaylist.
                builder.id = "Audio269550/playlist_752433_544913_269550";
                builder = builder
                        .addTracks(Audio269550.this,
                                R.array.Audio269550_track_files,
                                R.array.Audio269550_track_titles,
                                R.array.Audio269550_track_descriptions,
                                R.array.Audio269550_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so a rebuilt list keeps the user's choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = Audio269550.this.getClass().getName();
                // setupList attaches the adapter for the freshly built list.
                playlist = builder.build();
                setupList();
            }
        } else {
            // Without saved state, the flags are computed now; with saved state, the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio269550.this,
                        R.array.Audio269550_track_types,
                        R.array.Audio269550_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress now, or, if the menu does not exist yet, once onCreateOptionsMenu
            // runs.
            if (Audio269550_PlaylistManager.isExpanding(Audio269550.this)) {
                showRefreshAction();
            }
        }

        // Allow the app to set the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(Audio269550.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each dialog once per id until removeDialog is called. Id 2 is the track-info dialog
     * around trackInfoView, and id 3 is an indeterminate progress dialog. Per-request work lives
     * in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio269550.this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(Audio269550.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {

                                // Closing the dialog either way marks it as no longer shown, so it
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog waitDialog = new ProgressDialog(Audio269550.this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling the wait cancels the fetch and removes dialog 3, so it is
                        // rebuilt next time. With no task running, the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = waitDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Inflates the options menu. Share is kept as a toolbar action with its icon when enabled and
     * removed otherwise; refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the pause blink, cancels any info fetch, and drops the service reference.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retval = false;
        // Items that set retval to true are consumed here; the rest, including both shuffle items,
        // also reach the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio269550.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.refresh:
                // Refresh the list
                savePlaybackState();
                // The list position and playback state are saved before the expand request is
                // sent.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;

            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            // Builds the share text. It uses the service's now-playing text when the service has a
            // track and that text is neither empty nor the no_track string, adding the stream URI
            // for remote items. Failing that, it describes the playlist's current item, and
            // failing that, it uses the app name. The text is sent with ACTION_SEND as plain text.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Describe the current item
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null &&
                            itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            // This is a SHOUTcast stream, add its URL
                            String shoutcastTrackTitle = currentItem.uri;
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += shoutcastTrackTitle;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current item.
                    if (playlist.getCurrentIndex() != -1) {
                        // Describe the playlist's current item
                        AudioItem firstTrack = playlist.getCurrentItem();
                        description = describeItem(firstTrack);
                    }
                }

                if (description.length() == 0) {
                    // Just get the application name
                    description = getString(R.string.listening_to, AppInfo.getAppName(Audio269550.this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                retval = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio269550.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                retval = true;
                break;

            default:
                break;
        }

        if (retval != true) {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that will fill
        // them.
        if (id == 2) {
            // Only doing the work if the dialog is on screen
            if (showingTrackInfo && trackInfoView != null) {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text together when its field is non-empty, and hides all
                // three otherwise. An empty title shows track_has_no_title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restoring the saved scroll is posted, so it runs after the new text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a fetch path. Live items query stream metadata unless isNewHtml rejects the
            // URI, assets are read through a file descriptor opened relative to the playlist
            // folder, and other items are read by FileInfoTask. Each path ends by removing dialog
            // 3, filling the trackInfo fields and showing dialog 2. Without an item, dialog 2
            // shows whatever the fields already hold.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // On success the result goes to showTrackInfo. On failure the plain fields
                        // are filled on the handler's thread and the URI is recorded, so isNewHtml
                        // skips this stream next time.
                        MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(AudioResult result) {

                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String html, int status) {

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {

                                            // Failed to get metadata
                                            removeDialog(3);
                                            // Save fetched info for the dialog box
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";

                                            // No info on these yet
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            // Display info
                                            showingTrackInfo = true;
                                            showDialog(2);

                                            lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }
                        };
                        // Kept in trackInfoTask so that cancelling dialog 3 can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // The URI is already recorded, so the dialog is shown at once with an
                        // empty result and the plain layout.
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Shared by both file paths. A non-null result supplies artist, album, year
                    // and an optional song title; a null result leaves those blank. The failure
                    // method posts the plain fields through the handler.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final AudioResult result) {

                            removeDialog(3);
                            if (result != null) {
                                String newLine = System.getProperty("line.separator");
                                // Save fetched info for the dialog box
                                if (result.getSongTitle() != null && result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title +
                                            newLine +
                                            newLine +
                                            result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                            } else {
                                // Save fetched info for the dialog box
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";

                                // No info on these yet
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                            }

                            // Display info
                            showingTrackInfo = true;
                            showDialog(2);

                            // Records the URI here too, although only live items consult
                            // isNewHtml.
                            lastBadHtml = item.uri;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                        }

                        public final void failure(int status) {

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        // Failed to get metadata
                                        removeDialog(3);
                                        // Save fetched info for the dialog box
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";

                                        // No info on these yet
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        // Display info
                                        showingTrackInfo = true;
                                        showDialog(2);

                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String fileName = item.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            String filePath;
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                filePath = assetFolderName + "/" + fileName;
                            } else {
                                filePath = fileName;
                            }
                            // openFd throws IOException when the asset can't be opened as a
                            // descriptor; the catch then shows the plain fields, as a failed fetch
                            // does.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        // Failed to get metadata
                                        removeDialog(3);
                                        // Save fetched info for the dialog box
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";

                                        // No info on these yet
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        // Display info
                                        showingTrackInfo = true;
                                        showDialog(2);

                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // We have no item, hence no metadata
                if (handler != null) {
                    // Without an item, dialog 2 opens with whatever the trackInfo fields already
                    // hold, and lastBadHtml is set to an empty string.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            // Failed to get metadata
                            removeDialog(3);
                            // Show info dialog
                            showingTrackInfo = true;
                            showDialog(2);

                            lastBadHtml = "";
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items matching the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Do appropriate option item modifications based on current conditions

        MenuItem shuffleModeMenuGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuGroup != null) {
            SubMenu shuffleSubmenu = shuffleModeMenuGroup.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem onOffOptionItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (onOffOptionItem != null) {
                    // Select the current listening mode
                    onOffOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuGroup != null) {
            SubMenu repeatSubmenu = repeatModeMenuGroup.getSubMenu();
            if (repeatSubmenu != null) {
                // A repeat mode reaching the default branch checks the OFF item.
                int itemId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        break;
                }
                MenuItem optionItem = repeatSubmenu.findItem(itemId);
                if (optionItem != null) {
                    // Select the current repeat mode
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers to the storage requests made with codes 1, 2 and 3. When permission is granted, the
     * stored row becomes a ringtone, notification or alarm sound. Any outcome, including other
     * codes, clears the pending request afterward.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are reconsidered. A manager status of EXPANDED triggers a new
        // expansion, and SAVED triggers a reload of a file up to a day old; other statuses leave
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio269550_PlaylistManager.getStatus(Audio269550.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate restores. The pending info item is written only when set, so a
     * restore without it yields null. The description's scroll offset is read from the live view
     * only while dialog 2 is shown; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);


        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type and binds the playback service with a START intent, unless a
     * binding exists or is in progress. It also binds the cache service, registers the three
     * receivers and refreshes the seek bar. On a first start the service is not yet connected, so
     * that refresh disables the seek bar until onServiceConnected runs.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio269550.this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // Start service
            Intent playerIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
                    null,
                    Audio269550.this,
                    AudioService.class);
            playerIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            // The START intent with PLAYER_TYPE 0 also serves as the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(Audio269550.this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // This receiver reacts to playback state, position, now-playing text, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }

        // This receiver takes the playlist manager's results for load, not-loaded, save, expand
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache state pass, unbinds both services and unregisters the receivers. It then drops cached
     * views and hides refresh progress. audioService itself stays set until onDestroy.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio269550_PlaylistManager.isSavingOrExpanding(Audio269550.this)) {
                // In background, save playlist
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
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

        // Cleared so that the next updateSeekBar looks these views up again and resets the title.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 paints the control bar. style goes to applyToolbarTheme, where
     * -1 means the colors are taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int internal, int style) {
        if (internal != -1) {
            toolbarColor = internal;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(style);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Reads REPEAT_MODE, which setRepeatMode writes as the enum name, defaulting to OFF. valueOf
     * throws IllegalArgumentException for a stored name that is not a mode. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Writes to the activity's own preferences from getPreferences, separate from the shared mode
     * file. listIndex is the first fully visible row, with -1 (none visible) stored as 0, and
     * setupList scrolls back to it. With a playlist, the playback state name and current index are
     * stored too.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Save position of list
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service exists and its playlist equals ours by isSameAs. It gates the
     * seek bar, the service-bound previous and next, and the receiver's UI updates.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that, writing system settings needed
     * no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio269550.this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the seek bar up again, since onStop nulls it, and enables it only while the service
     * plays our list. With a track, it sets the maximum to the duration, sets the title if the
     * title view was reset, and sets the current and total times, where -1 shows 0:00. It starts
     * the once-a-second updater while playing and refreshes the seek listener and the play/pause
     * buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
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

                    // If still playing, update once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only while it still plays our list, but
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Display name for a RingtoneManager type, used in toast text. Any other type throws
     * IllegalArgumentException; the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return result;
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * instance state.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays, passed as
     * resource ids, and to save it afterward. First, a builder with the screen's id, source, modes
     * and class name, but no tracks, is published as the manager's current playlist. Refresh
     * progress stays shown until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269550_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio269550.this);
        builder.id = "Audio269550/playlist_752433_544913_269550";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio269550_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269550_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269550_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269550_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269550_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        /*
         * Ask the playlist manager to save the playlist after expanding it
         */
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        /*
         * Show refresh progress
         */
        showRefreshAction();

    }

    /**
     * On the first call, attaches a PlaylistAdapter; later calls swap the playlist into the
     * existing adapter. It then scrolls to the row savePlaybackState stored. A pending refresh
     * starts track 0 if the service is stopped, or paused on a different list, and is cleared
     * either way.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                /*
                 * Specify handler for RecyclerView item clicks
                 */
                recyclerView.setAdapter(new PlaylistAdapter(Audio269550.this,
                        Audio269550.this,
                        Audio269550.this,
                        playlist,
                        R.layout.audio_list_row_audio269550));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start from the top unless the service is busy with this list
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not through the
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.action.SAVE", null, Audio269550.this, Audio269550_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269550_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing position. If the
     * service holds a different instance equal to the new list, its current track is located in
     * the new list. If the service holds a list that is not equal, the method returns without
     * handing anything over. Otherwise the service's playback state is copied in and the list is
     * handed over; a service with no list receives it directly.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int ourIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept when it still names the item the service is
                    // playing. Otherwise the playing item is searched in the new list by item,
                    // then by URI. A result of -1 is applied only if isValidIndex accepts it.
                    if (ourIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(ourIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find current track index in our list
                            ourIndex = newPlaylist.indexOf(currentItem);
                            if (ourIndex == -1) {
                                ourIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            ourIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(ourIndex)) {
                        newPlaylist.setCurrentIndex(ourIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles cache states with the playlist and the player, returning
     * whether any state changed. onPostExecute then redraws the rows unless the task was
     * cancelled. The loops stop early when onStop cancels the task.
     */
    final class CacheStateTask extends AsyncTask {

        Audio269550 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean contentUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheIsVisible = CacheSettings.isCacheEnabled();
                boolean tracksMayBeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist;
                    AudioItem currentItem = null;
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the current-item marking below is skipped because isPlayingPlaylist is
                    // false.
                    isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    CacheItem.CacheState statusSnapshot;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean thisIsCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry stays downloaded only if the cache is
                                // enabled, the URL is non-empty, and the file exists at the
                                // service's cache path; otherwise it is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    // Item is in the cache,
                                    // check against the cache UI preference
                                    boolean keep = (cacheIsVisible &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(url))).exists());
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        contentUpdated = true;
                                    }
                                }
                                statusSnapshot = cacheItem.state;
                                // Queued entries are sent to download again when auto-download is
                                // on, if the item is downloadable and not live.
                                if (tracksMayBeQueued && statusSnapshot == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // Just download item to cache
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (statusSnapshot == CacheItem.CacheState.PLAYING ||
                                        statusSnapshot == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any row other than the service's
                                    // current item of our list is reset to STOPPED.
                                    if (!isPlayingPlaylist || !thisIsCurrentItem) {
                                        // Got a stuck PLAYING or STREAMING item ...
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        contentUpdated = true;
                                    }
                                }
                            }
                            // Mark the current item as streaming, playing or paused
                            if (isPlayingPlaylist && thisIsCurrentItem) {
                                // The current row becomes STREAMING or PLAYING while playing, or
                                // PAUSED while paused; any other service state leaves it
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        contentUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        contentUpdated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        contentUpdated = true;
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // The audio service is not running, so only downloaded state is possible at this point
                    int size = activity.playlist.size();
                    // Without the service, only the downloaded check applies.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Item is in the cache, check against the cache UI preference
                                    boolean keep = (cacheIsVisible &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(url))).exists());
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        contentUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(contentUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean contentUpdated = (Boolean) o;

            // The rows are redrawn only after a completed pass that changed something.
            if (!isCancelled() && contentUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Applies the playlist manager's results. A loaded or expanded list replaces ours, picks up
     * the stored modes, is handed to the service and is shown. A not-loaded answer starts an
     * expansion, and an ERROR_EXPANDING status hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Computed before playlist is replaced. It is true when the service has no playlist or
            // one equal to our old list, and false when there is no service.
            boolean servicePlaylistSameAsUs = false;

            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    servicePlaylistSameAsUs = false;
                } else {
                    if (audioService.getPlaylist() == null) {
                        servicePlaylistSameAsUs = true;
                    } else {
                        servicePlaylistSameAsUs = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio269550_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Playlist has been successfully loaded
                    playlist = loaded;
                    // The stored preferences override the modes saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this playlist as the cache file
                    savePlaylist();

                    // A service that had no list, or had our old one, gets the new list again here
                    // with startIndex reset.
                    if (servicePlaylistSameAsUs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar for the new list and restarts the blink if the
                    // service is paused on it.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // Blink the time display while paused
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist cache is missing or expired
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    servicePlaylistSameAsUs = false;
                } else {
                    if (audioService.getPlaylist() == null) {
                        servicePlaylistSameAsUs = true;
                    } else {
                        servicePlaylistSameAsUs = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio269550_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    // Playlist has been successfully expanded
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistSameAsUs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when no expanded list is available.
                hideRefreshAction();
            } else if ("com.velvavo.lgusndapplroffln.Audio269550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the control bar from service broadcasts, and ignores all of them unless the service
     * is playing our list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (isPlayingPlaylist) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    // audioService state has changed, update UI
                    String stateValue = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; otherwise valueOf throws,
                    // with a NullPointerException when the extra is missing.
                    AudioService.PlaybackState eventType = AudioService.PlaybackState.valueOf(stateValue);
                    switch (eventType) {
                        // Preparing shows the pause button, the new title, and a reset, steady
                        // time display.
                        case Preparing:
                            // Update play/pause button
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress and time, shows play, stops the blink, and
                        // blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // Update play/pause button
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts the once-a-second
                        // updater.
                        case Playing:
                            // Update play/pause button
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and blinks the current time.
                        case Paused:
                            // Update play/pause button
                            updatePlayPauseButtons(false);
                            // Blink the time display while paused
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change, so their display follows the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0.
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives after the service
                    // stopped blanks the title instead, unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState serviceState = audioService.getPlaybackState();
                            if (serviceState == AudioService.PlaybackState.Stopped) {
                                // It's too late to be showing the last track
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title.
                    String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results while it is registered, between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }
    }
}
