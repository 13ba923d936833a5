/*
 * Shows one playlist of audio tracks with a play bar, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks the Audio269653_PlaylistManager service to load or
 * expand it; that service answers by broadcast to PlaylistManagerReceiver, which adopts the
 * playlist, syncs it into the player service and redraws the list. onStart binds both services and
 * registers three receivers, and onStop undoes all of it and saves an expandable playlist. Player
 * broadcasts reach AudioServiceReceiver and update the seek bar, the play and pause buttons and
 * the blinking time label. Row context menus start tone setting (through a write-settings step and
 * then a storage-permission step), sharing, a two-dialog track-info fetch, and cache download
 * actions, while shuffle and repeat modes are kept in shared preferences.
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
 * The activity is its own click listener for the play bar and is handed to PlaylistAdapter as both
 * the row click listener and the row context-menu listener, so row taps arrive in onItemClick and
 * row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio269653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * A single checker is shared by every instance of this activity; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background colour; it is only replaced when onToolbarSwatchReady gets a
     * background other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing; it is saved in
     * the instance state and compared against the no_track string by the player receiver to decide
     * whether to blank the label.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection; it stays null until the first
     * connection and is nulled in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache binding: onStart binds only when it is false and onStop unbinds only when
     * it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started on each cache-service connection and cancelled in onStop, so the background pass
     * never outlives the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved from the dialog's scroll view in
     * onSaveInstanceState and applied again after layout in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2 through onPrepareDialog and survive rotation through the
     * saved instance state; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before dialog 3 is shown and cleared when the result
     * arrives or the fetch is cancelled. When it comes back non-null from saved state, onCreate
     * treats the info dialog as in use.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch; the progress dialog's cancel and onDestroy both cancel it and drop the
     * reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared in shouldFetchShoutcast to skip a repeat lookup; it is saved and restored under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable; it switches on the load, save
     * and refresh path through the playlist manager instead of building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, showPlaylist or the player connection starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; while it is null,
     * startRefreshProgress only records the request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also kept across rotation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be shown; cleared by the dialog's OK button or
     * cancel, and used on restore to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after adoption in playerConnection it may be the same instance the
     * player service holds, so edits to it can also change the service's list.
     */
    private Playlist playlist;
    private CacheSession cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it once, and
     * sharing uses it for the fallback text.
     */
    int appLabelRes = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the permission dialog,
     * the system settings screen and the permission result; -1 in both fields means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row index that the pending tone request applies to, or -1.
     */
    private int pendingRequestValue = -1;
    /**
     * Replaced with the stored preference in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play bar and its texts; applyControlColors replaces it, and the start value
     * only stays when no toolbar theme is found.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when the mode is off; derived from accentColor in
     * applyControlColors.
     */
    private int iconColor = -536870913;
    /**
     * playerConnected tracks a live binding while playerBindRequested tracks a bind in flight;
     * onStart binds only when both are false, which keeps a second bind from being made before the
     * first connects.
     */
    private boolean playerConnected = false;
    private boolean playerBindRequested = false;
    /**
     * These flags gate the tone and share entries in the row context menu and their handling in
     * onContextItemSelected; shareMenuShown keeps the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped on each blink tick to alternate the time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that builds the activity;
     * showShoutcastInfo and the dialog code rely on it to run their UI steps there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Receives the player service binding; on connect it refreshes the seek bar, starts blinking
     * for a paused player, and reconciles the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; any
            // other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerConnected = true;
            updateSeekBar();
            // A paused player shows the blinking time label straight away, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // take over the service's playlist when it holds the same tracks
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time a playlist is handed over here, startIndex is set to 0 and
                        // auto-play turned off, so binding alone never starts playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once the service exists, then the flag is
                // cleared so a reconnect does not restart playback.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are drawn from the stored preferences rather than from either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so later
            // calls may still reach the old service object.
            playerConnected = false;
        }
    };

    /**
     * Receives the cache service binding and starts a pass that reconciles each playlist row's
     * cache state.
     */
    private ServiceConnection cacheConnectionCallback = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the refresh task starts, so the task reads entries
            // from this activity's index.
            cacheService.selectCache("Audio269653_cache.dat");
            // Bring the cache states of the playlist's items in line with the loaded index
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheRefreshTask.activity = Audio269653.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheConnection are cleared; cacheService keeps its last
            // value.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time label
     * alternates while the player is paused; stopBlinking forces it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blink the player time label
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the label and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once per second from the service position; it re-posts
     * itself only while the service reports playing, so the loop ends when playback stops and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside the listening_to string. A titled item becomes the
     * title with its non-empty artist, album and year in brackets joined by commas: title Song,
     * artist A, empty album, year 1999 gives "Song (A, 1999)". A remote titled item then gets a
     * space and its uri; an untitled item uses only its uri, or an empty string when the uri is
     * also empty; a null item gives an empty string.
     */
    private String buildTrackText(AudioItem item) {
        String trackText;
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    String text = trackText + " (";
                    if (showArtist) {
                        text = text + artist;
                        if (showAlbum) {
                            text = text + ", " + album;
                        }
                        if (showYear) {
                            text = text + ", " + year;
                        }
                    } else if (showAlbum) {
                        text = text + album;
                        if (showYear) {
                            text = text + ", " + year;
                        }
                    } else if (showYear) {
                        text = text + year;
                    }
                    trackText = text + ")";
                }
                // The uri is appended only on the titled path, so an untitled remote item carries
                // its uri once.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }
        // The result always passes through the listening_to format, even when the track text is
        // empty.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of setting a tone, after write-settings access is in place. It stores the
     * request, and without the external-storage write permission it either shows a rationale
     * dialog or asks the system directly, with the answer arriving in onRequestPermissionsResult
     * under the same request code. With the permission already granted it sets the tone at once
     * and clears the pending pair.
     */
    private void setSoundWithStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier refusal; the dialog's Yes makes the
            // request with the stored code, while No or cancel drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio269653.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                // Direct request; the request code (1, 2 or 3) comes back in
                // onRequestPermissionsResult and chooses the sound type there.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types 1, 2 and 4; for example, code 3 becomes type 4,
            // which getSoundTypeName names the alarm sound. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this activity's saved JSON playlist if it is no
     * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and the latter leads to a full expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.action.LOAD", null,
                this, Audio269653_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269653_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A real result appends the current song under the
     * item title after two line separators and builds five status lines: online or offline,
     * current and unique listeners, peak, max and bitrate. A null result or the shared empty
     * result keeps just the title and no status text; artist, album and year are always emptied so
     * onPrepareDialog hides those sections.
     */
    private void fillShoutcastTrackInfo(AudioItem item, AudioResult info) {
        // AudioResult.empty() is compared by reference, so only that shared instance counts as
        // empty here.
        if (info != null && info != AudioResult.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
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
     * Ends a live-stream info fetch. The task fields are cleared at once, and the UI work is
     * posted to the handler: drop the progress dialog 3, fill the fields, reset the scroll and
     * show dialog 2.
     */
    void showShoutcastInfo(final AudioItem item, final AudioResult info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than hiding it, so the next fetch
                    // builds and prepares it afresh.
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchShoutcast(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent colour; every other
     * mode restores the shuffle drawable with the plain icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, stores the mode under PLAYLIST_MODE in the shared AudioActivity preferences and
     * shows the message when there is one. Menu callers pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the activity's; when
            // both fields hold one list, the shuffle above already changed it, the orders match,
            // and it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat drawable in the icon colour; ONE_TRACK shows
     * the repeat-one drawable in the accent colour; ALL_TRACKS shows the plain drawable in the
     * accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service first, then the activity's
     * playlist, icon, the REPEAT_MODE preference, and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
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
     * Yes and No share one listener, so callers tell the answers apart by the button id; the
     * separate cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when playback is on and the service is
     * playing this activity's playlist; views are looked up lazily and cached in fields.
     */
    private void setPlayingControls(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the cache service gives for that url.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    // skips the shoutcast lookup for the url that last returned bad html
    private boolean shouldFetchShoutcast(String url) {
        // A null url also returns false, so a live item with no uri goes straight to the empty
        // result in onPrepareDialog.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a tone when the app may not change system settings. Yes opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * then continues with the storage step; No or cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player service. When the service already
     * holds a list that isSameInstance does not match to the activity's list, the new list is
     * passed on only if it holds the same tracks, and it inherits the service's current track.
     * Example: the service plays index 3 of an older copy with the same tracks, so the new list
     * gets index 3 and the service's playback state before the service switches to it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list with different tracks is left in place and the method
                        // ends without touching the service.
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used unless it is -1 or points at an item other
                    // than the one the service reports as current; then the current item is looked
                    // up in the new list by item and, failing that, by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, so the new list
                    // keeps its own current track.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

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
     * -1 means take the accent from the primary text colour of the toolbar theme; any other value
     * is used directly. The icon colour is the theme's secondary text colour derived from the
     * accent, or the accent itself without a toolbar theme, and is applied to the shuffle and
     * repeat icons while the buttons and time texts get the accent.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.accentColor = color;
        }
        iconColor = this.accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Sets one playlist item as a system sound by starting SetRingtoneService with the item, the
     * playlist folder and the sound type. It refuses with a toast when external storage is not
     * mounted, there is no playlist, the index is invalid or null, the item is a live stream, or
     * type 1 is asked for on a device without telephony.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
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
     * Starts the track at index: the index is set on the activity's playlist first, then, if the
     * adapter has that row and the service is bound, the playlist goes to the service and a play
     * intent carrying TRACK_INDEX is sent. Clearing titleView makes the next updateSeekBar fetch
     * the now-playing text from the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Without a live binding the same play intent is also used to bind; the connection
            // callback then refreshes the seek bar.
            if (!playerConnected) {
                playerBindRequested = true;
                bindService(intent, playerConnection, 1);
            } else {
                updateSeekBar();
            }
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

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * any other value; the callers here only pass those three.
     */
    private String getSoundTypeName(int type) {
        String string;
        switch (type) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return string;
    }

    /**
     * The text is stored even when the title view is missing, so the saved instance state still
     * carries it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * empty builder playlist with this activity's id, source and stored modes is registered as the
     * manager's current playlist, the four array ids and the file name go in the intent with a
     * request to save after expanding, and the refresh progress starts. The result arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269653_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269653/playlist_752433_544913_269653";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio269653_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269653_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269653_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269653_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269653_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269653_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use with this activity as all
     * three listeners and otherwise swapping the list in. It scrolls to the listIndex stored by
     * saveListState, which lives in the activity's own preferences rather than the shared
     * AudioActivity file.
     */
    private void showPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269653));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // Read as stopped, or paused on a different playlist: a pending refresh starts
                // track 0 in those cases, and a player paused on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so whenever the preferences exist the result is
     * non-null and the playlist and service fallbacks are not reached. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name also
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row (-1 becomes 0) so showPlaylist can scroll back to it,
     * plus the playlist's playback state name and current index. Called from onPause and before a
     * refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // true when the audio service is playing this activity's playlist
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no special grant to change system settings, so the result is
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping the timer can leave the label in its hidden phase, so it is forced visible
     * afterwards.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // True when no telephony manager is available or it reports a nonzero phone type.
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as the progress indicator; before the menu exists,
     * the request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Puts the seek bar at 0 and the time label at 0:00, looking the bar up if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the seek bar state from the service. The bar is enabled only while the service is
     * playing this activity's playlist; then its max is the track duration, the time labels come
     * from position and duration (0:00 when -1), the once-a-second updater starts if playing, and
     * the play and pause buttons follow the playing flag. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Unlike the other views, the bar is always looked up again, since onStop clears the
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is fetched only after playTrackAt or onStop cleared
                    // titleView, so each new track refreshes it once.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the label follows the drag regardless.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayingControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist to its JSON file through the playlist manager. The playlist is published
     * as the manager's current one before the service starts, which is what the save works from;
     * success arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.action.SAVE", null,
                this, Audio269653_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269653_playlist.json");
        Audio269653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time label blinks only while the player is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269653_activity_title);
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
        // Asks the shared checker whether a parent of this activity can be reached under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // settings screen. If writing is now allowed and a request is pending, the storage step
        // runs next; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the play bar. Play hands the playlist to the service and starts at the playlist's
     * current index, or 0 without a playlist; pause and stop send service actions. Previous and
     * next go to the service when it is playing this playlist, and otherwise only move the local
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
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
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                    // Without an active service only the playlist's position moves; nothing plays
                    // until the user presses play.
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
                // The toggle reads the stored mode, not the playlist's, so it stays in step with
                // the icon drawn by updateModeIcons.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Dispatches row menu choices by group id with the row position as the item id; an item id of
     * -1 and unknown groups go to the superclass. For the three tone groups, a device that lets
     * the app write settings goes straight to the storage step, and one that does not shows the
     * settings dialog first. Example: choosing alarm on row 5 runs
     * setSoundWithStoragePermission(3, 5) and then setAsRingtone(5, 4).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, itemId);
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
                                String text = buildTrackText(selected);
                                // An empty track text falls back to "listening to" plus the app
                                // label chosen for appLabelRes.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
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
                // Dialog 3 is only a progress spinner; onPrepareDialog reads gettingTrackInfo and
                // starts the fetch that ends in dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLive();
                            gettingTrackInfo = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 act on the cache and player for one row: 11 downloads and plays,
                // 12 downloads only, 13 cancels a download, 14 and 15 play the row, 16 pauses, 17
                // stops, 18 restarts from zero and 19 deletes the cached file. Without a bound
                // cache service, the download and delete actions are sent to AudioCacheService as
                // intents instead.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra that the intent
                                // path sends, true here and false for group 12.
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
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
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // On the current track the player seeks to 0 and any cached progress is
                        // reset; on another row only the cached progress is reset, which needs the
                        // cache service. The rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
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
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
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
                    // Returns directly, skipping the handled flag set below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the play bar, wires its buttons, sets up the list, restores the saved state and
     * then chooses how to get the playlist: a load or expand through the playlist manager when the
     * arrays mark it expandable, or a list built at once from the resource arrays otherwise. When
     * the manager is already busy, only the flags and the progress indicator are restored and the
     * result comes through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269653_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code calls recyclerView.getAdapter() without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }
        // restore saved state
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved counts as showing info, which
            // matters for the load age chosen below.
            showTrackInfo = gettingTrackInfo != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Written to the view straight away, so the last track title is visible before the
                // player service reconnects.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        // Cleared on every creation, so a restored activity does not start playback on its own.
        refreshPending = false;
        if (!Audio269653_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269653_track_types,
                    R.array.Audio269653_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload from the saved file unless it is older than a day
                startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes, and shown with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio269653/playlist_752433_544913_269653";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio269653_track_files,
                        R.array.Audio269653_track_titles,
                        R.array.Audio269653_track_descriptions,
                        R.array.Audio269653_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                showPlaylist();
            }
        } else {
            // On a fresh launch during a manager load, the expandable flag has to be computed
            // again; after rotation it came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269653_track_types,
                        R.array.Audio269653_track_files);
            }
            if (Audio269653_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Until the toolbar swatch arrives, the play bar uses the toolbar theme's text colour.
        applyControlColors(-1);
    }

    /**
     * Builds the two dialogs: 2 shows track info from trackInfoView, and 3 is an indeterminate
     * spinner shown while info is fetched. Closing dialog 2 in either way clears showingTrackInfo
     * so it is not shown again after a restore; cancelling dialog 3 cancels the running task and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancel does nothing when no task is running, which leaves dialog 3
                            // built for reuse.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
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

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps the refresh
     * entry only when a refresh is possible; a progress request made before this point is replayed
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink timer and any info fetch and drops the player reference, so late callbacks
     * find no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again;
     * the repeat entries need a playlist; share builds its text from the service's now-playing
     * text plus a remote item's uri, else from the playlist's current item, else falls back to the
     * app name. The shuffle entries report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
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
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as if it were a title.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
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
        // The scroll position is stored on every pause, so showPlaylist can restore it even after
        // the process is killed.
        saveListState();
        retainedConfig = false;
    }

    /**
     * Fills a dialog just before it shows. For dialog 2, each of artist, album, year, status and
     * description shows its heading, divider and text when the value is non-empty and hides all
     * three otherwise. For dialog 3, the fetch for gettingTrackInfo starts: a metadata lookup for
     * live streams, or an asset or file tag reader for other tracks; with no item, the spinner is
     * removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string in place of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // restore the scroll position after layout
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
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLive()) {
                    // A url that shouldFetchShoutcast rejects skips the network and shows the info
                    // dialog with only the title and description.
                    if (shouldFetchShoutcast(item.uri)) {
                        this.gettingTrackInfo = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult info) {
                                showShoutcastInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // The result reaches showShoutcastInfo, which posts its UI work to the
                        // handler.
                        task.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, AudioResult.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    // Every field is reset from the item and the result: a null result leaves
                    // artist, album and year empty, and the status text is always empty for
                    // non-live tracks.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioResult metadata) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder audio and uri a.mp3 give audio/a.mp3; a null or
                            // empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showShoutcastInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to fetch, so removal of the spinner is posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; unknown repeat modes tick off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: a grant for code 1, 2 or 3 sets the pending row as
     * sound type 1, 2 or 4, and a denial does nothing. The pending pair is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * On return to an expandable playlist the ads refresh and the manager status picks the next
     * step: an expanded list is expanded again, and a saved one is reloaded if no older than a
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269653_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Flags a configuration-change restart; onPause clears the flag again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the menu flags and the status text so onCreate can rebuild the
     * same screen after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up; otherwise the key is not
        // written and onCreate restores 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, registers the player, ringtone
     * and playlist receivers, and refreshes the seek bar. The null and flag checks keep a second
     * onStart without an onStop from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerConnected && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnectionCallback, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so two saves are not queued.
        if (playlistExpandable && !Audio269653_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Both bind flags are reset together, so the next onStart binds again.
        if (playerConnected) {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnectionCallback);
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
        // Dropping the cached views makes the next updateSeekBar look them up again and fetch the
        // status text.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the play bar background unchanged, while the foreground is passed
     * on as is, so -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it into the player service, redraw the list and icons; LOADED
     * also saves it. NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING status ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares with the old list:
                // an unbound service gives false, a service with no playlist gives true, and a
                // service holding other tracks gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio269653_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    // A loaded playlist is saved right back; after an expand no save is sent from
                    // here, since the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true with a bound service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A player left paused on this playlist starts the blinking label, as on a
                    // Paused broadcast.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio269653_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends after an expand even when the manager has no playlist to hand
                // over.
                stopRefreshProgress();
            } else if (!"com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the play bar, but only while the service is playing this
     * activity's playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on any other
                    // value, including null.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and restarts the time at
                            // 0:00, before the player reports Playing.
                            setPlayingControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            setPlayingControls(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            {
                                updateSeekBar();
                                setPlayingControls(true);
                                stopBlinking();
                                break;
                            }
                        case Paused:
                            setPlayingControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the current-track marking follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder; a real text that
                    // arrives while stopped is blanked unless the label already shows the
                    // placeholder.
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    } else {
                        stringExtra = getString(R.string.no_track);
                    }
                    setStatusText(stringExtra);
                } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setStatusText(stringExtra);
                    }
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnectionCallback before execute; every read of the playlist and both
         * services goes through it.
         */
        Audio269653 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a bound
         * player, each row's downloaded flag is checked against the file, queued downloads restart
         * when auto-download is on, stale playing or streaming states become STOPPED, and the row
         * the service is playing gets STREAMING, PLAYING or PAUSED. Without a player, only the
         * downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the shared empty item is used, so
                    // item.matches finds no current row.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The flag is cleared when caching is off or the file is missing:
                                // with checkFiles false, every entry marked downloaded becomes not
                                // downloaded.
                                if (cacheItem.downloaded && !(checkFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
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
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(checkFiles && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
