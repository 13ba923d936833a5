/*
 * Runs an audio playlist screen that shows the tracks in a list with play, pause, seek, previous,
 * next, shuffle and repeat controls. Playback itself happens in a separately bound AudioService,
 * and per-row download state comes from a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio269519_PlaylistManager, which
 * reports back through broadcasts; each playlist that arrives is handed to both the audio service
 * and the list adapter. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so service-driven UI updates happen only between those calls. Shuffle
 * and repeat modes are saved in shared preferences and mirrored to the local and service
 * playlists, and row context menus drive ringtone setting, sharing, track info dialogs and cache
 * operations.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row click and
 * context menu listener. Row context menu items use the playlist position as their item id and a
 * group id to pick the action, and onContextItemSelected decodes that pair.
 */
public class Audio269519
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be reached from here.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    // This is the heart of the audio player: an audio service that runs independently of the UI.
    // To interact with it, we need to bind to it.
    private AudioService audioService;

    // We need a broadcast receiver to update the user interface when playback state changes.
    private Audio269519.AudioServiceReceiver audioServiceReceiver;

    // To download items for later playback and caching, we need a cache service as well.
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection and cleared in onStop or on disconnect; onStart binds the cache
     * service again only while this is false.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheStateUpdateTask;

    // Keeps the cache state of the playlist items in sync with the cache service.
    private Audio269519.CacheSyncTask cacheSyncTask;

    // If the user attempts to set a ringtone, we receive the result (errors, success)
    private Audio269519.SetRingtoneReceiver ringtoneReceiver;

    // To manage the playlist, we use one service, to get, to refresh or to store the data.
    private Playlist playlist;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so it is
     * registered at most once per start.
     */
    private Audio269519.PlaylistManagerReceiver playlistReceiver;

    // These are our UI components
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached view lookups. seekBar and trackTitleView are dropped in onStop, and the setters look
     * each view up again when its field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Checked when a playlist reaches the adapter or the service connects; when true the first
     * track is started and the flag is cleared.
     */
    private boolean pendingRefresh;

    // These store the track information displayed when a user requests track information.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    int themeIndex = -1;   // Initialise with an invalid index for lazy init

    /**
     * Holds the URI of the last live stream whose metadata request failed, not page content.
     * hasNewTrackInfo compares against it so that stream is not queried again, and it is carried
     * across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item has been created; it is also saved with the
     * instance state.
     */
    private boolean refreshProgressShown;
    /**
     * True when the track resource arrays need online expansion. It decides in onCreate, onRestart
     * and onStop whether the playlist manager service is used at all.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation and compared
     * against the no-track string to decide whether the title should be blanked.
     */
    private String statusText;
    private int toolbarColor;

    private PlayerType podcastPreferenceMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and the time texts; applyThemeColors replaces it, and the dimmer
     * secondary colour for inactive indicators is derived from it.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Ringtone request code waiting for a permission answer (1 ringtone, 2 notification, 3 alarm),
     * or -1 when none is pending. pendingPermissionPosition holds the playlist row it applies to,
     * and every path resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    private boolean serviceBound = false;
    /**
     * Set as soon as a bind starts, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both flags when it unbinds.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the row context menu; each is checked when the menu is built and again
     * when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time text while paused; flipped on every blink tick.
     */
    private boolean blinkShown = false;

    /**
     * Created on the UI thread, so runnables posted to it from task callbacks change dialogs and
     * views on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    // This our interface with the UI. See also onCreate().
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the value from get() is cast to
            // AudioService, and the null checks below cover the case where it is null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initialize seek position. Note that playlistReceiver will do most of the rest.
            updateSeekBar();

            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // If the player is in Paused state, show the time text blinking.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. An empty service receives ours. A service that already
            // holds an equal playlist keeps its own copy, which then replaces ours here and in the
            // adapter so both sides share one instance. A different playlist in the service is
            // left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service's playlist is empty, we need to push ours to it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset and autoplay turned off whenever this class hands over a
                    // playlist, so the hand-over by itself never starts playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service has the same playlist, take over its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter has to show the same instance the service drives, so row
                        // states follow playback.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Refreshed once the service is known, so the indicator icons match the stored modes.
            updateShuffleIndicator(Audio269519.this.getShuffleMode());
            updateRepeatIndicator(Audio269519.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected before the sync task starts, so the task's hasItem and
            // getItem lookups read this screen's own cache.
            cacheService.selectCache("Audio269519_cache.dat");
            // Bring the cache states of the playlist's items in line with the selected cache
            cacheSyncTask = new Audio269519.CacheSyncTask();
            // The task reads all of its inputs through this field, so it must be set before
            // execute.
            cacheSyncTask.activity = Audio269519.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStateUpdateTask = null;
        }
    };

    /**
     * Each tick alternates the current-time text between visible and hidden. Starting with
     * blinkShown false, the first tick hides the text and the second shows it again. The runnable
     * does nothing until the time view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkShown = !blinkShown;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and stops rescheduling itself as soon as
     * isPlaying returns false; updateSeekBar restarts it, including through the Playing broadcast.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar's position.
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none to report. The text then shows
                    // 0:00, and the bar is given -1, which the progress bar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If the player is still playing, come back later to update again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * present in parentheses, then the URI for remote items. For title Song, artist Band and year
     * 1999 on a remote item at u, the inner text is "Song (Band, 1999) u". The result is always
     * returned as the argument of the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Only the fields that are present are joined, each one after the first preceded
                // by a comma: album and year alone give "(Album, 1999)", and year alone gives
                // "(1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With no title the URI stands in, or an empty string when the URI is missing too;
                // either way the text is still wrapped in listening_to.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone flow: makes sure external storage may be written before
     * setRingtoneForItem runs. The request id and position are stored first because the answer may
     * arrive later in onRequestPermissionsResult, which reads them back.
     */
    private void requestStorageForRingtone(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // Refusing or dismissing the explanation clears the pending request. Only the
                // positive button goes on to ask the system, reusing the stored request id as the
                // permission request code.
                DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio269519.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showConfirmDialog(msg, ls, cl);
            } else {
                // Initiate request. The response will be processed by onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // We already have the required permission, so go ahead and do what the user wants.
            switch (requestId) {
                // Request ids 1, 2 and 3 map to the ringtone, notification and alarm sound types.
                // Any other id sets nothing but still clears the pending state below.
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAgeMillis is passed through as an extra; callers here pass one day (86,400,000 ms) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.LOAD", null, Audio269519.this, Audio269519_PlaylistManager.class);
        String playlistName = "Audio269519_playlist.json";

        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio269519.this.startService(intent);
    }

    /**
     * Final step of a track info request, reached from the fetch callbacks. It clears the
     * in-flight task and item at once, then on the main thread closes progress dialog 3, fills the
     * track info fields and opens dialog 2, whose onPrepareDialog copies the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Metadata counts as present unless it is null or the shared empty result.
                    // With metadata, the title gains the current song after a blank line, and the
                    // stream status text lists online state, listener counts and bitrate on
                    // separate lines.
                    if ((metadata != null) && (metadata != AudioResult.empty())) {
                        String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline; any other value is shown as online.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so for info built by this
                    // method onPrepareDialog hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary tint. Every other mode resets the
     * icon and uses the dimmer secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        View parent = findViewById(R.id.indicator_shuffle);

        if (parent != null) {
            ImageButton image = (ImageButton) parent;

            switch (state) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist and the indicator, then
     * saves it. Turning shuffle on always reshuffles the local playlist. The service playlist is
     * reshuffled only when its order differs from the local one, or when there is no local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update our playlist with the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The modes are kept in a named preferences file that any screen of the app can open, not
        // in this activity's own preferences, and getShuffleMode and getRepeatMode read them from
        // there. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, saves the mode without a
        // toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat off shows the plain icon with the secondary tint. One track switches to the
     * repeat-one icon, and all tracks keeps the plain icon; both of these use the primary tint. In
     * the all-tracks case the second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode state) {
        View parent = findViewById(R.id.indicator_repeat);

        if (parent != null) {
            ImageView image = (ImageView) parent;

            switch (state) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and saves
     * the mode under REPEAT_MODE. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or by touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener ls, DialogInterface.OnCancelListener cl) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, ls).setNegativeButton(android.R.string.no, ls).setOnCancelListener(cl).create().show();
    }

    /**
     * Shows the pause button when the argument is true and the service holds a playlist equal to
     * ours, otherwise the play button. Callers pass the service's playing state or a fixed value
     * for the new state. Each button is looked up on first use and skipped while it cannot be
     * found.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean playing = false;

        if (animate && isPlayingCurrentPlaylist()) {
            playing = true;
        }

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
     * Returns true when a metadata request for url is worth making, meaning url is non-null and
     * differs from the last stream whose fetch failed. A null url always gives false.
     */
    private boolean hasNewTrackInfo(String url) {
        boolean newInfo = false;

        if ((url != null) && (!url.equals(lastBadHtml))) {
            newInfo = true;
        }

        return newInfo;
    }

    /**
     * Settings step of the ringtone flow. After the user agrees, it opens the write-settings
     * screen for this package with request code 50, and onActivityResult resumes the flow from
     * there. Refusing or cancelling clears the stored request.
     */
    private void requestWriteSettingsForRingtone(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionPosition = position;

        // Explain why we need permission
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        // Initiate request. The response will be processed by onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + "com.velvavo.lgusndapplroffln");

                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        showConfirmDialog(msg, ls, cl);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already drives our current local playlist instance, no index is
                // remapped. Otherwise only an equal playlist is remapped, and a different one
                // makes the method return without replacing the service's playlist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI. Example: index 3 now holds
                    // another item, and the playing one sits at 5 in newPlaylist, so newPlaylist's
                    // current index becomes 5.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((newTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);

                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // The playback state is copied so the new instance reports the service's current
                // state to the list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This hand-over leaves autoplay alone, whereas playTrackAt and the connection
            // callback turn it off.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of one still on screen instead
     * of queueing behind it. Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * Recolours the player controls. -1 means no colour was supplied, and the primary colour is
     * then taken from the toolbar theme's primary text colour. Because -1 is also opaque white
     * (0xFFFFFFFF), that colour always takes this path. The secondary colour is derived from the
     * primary one through the same theme and stays equal to it when the theme attribute is absent.
     */
    private void applyThemeColors(int primaryWithTransparency) {
        if (primaryWithTransparency == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = primaryWithTransparency;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Transport buttons and time texts get the primary colour. The shuffle and repeat
        // indicators start with the secondary colour until their update methods retint them.
        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of the ringtone flow. It checks for mounted external storage, a playlist and a
     * valid item, then hands the item, the playlist folder and the type to SetRingtoneService,
     * whose result broadcasts go to SetRingtoneReceiver. Each failed check shows its own long
     * toast instead.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are rejected for every type; the ringtone type is also rejected
                    // on devices without telephony.
                    if (item.type.isLive()) {
                        // This item represents a live stream, so we cannot use it to set a ringtone.
                        Toast.makeText(Audio269519.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio269519.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio269519.this, SetRingtoneService.class);

                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Audio269519.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio269519.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269519.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio269519.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Starts the track at position. The local playlist's current index is set, the whole playlist
     * is pushed to the service, and a play intent carries the index. recyclerView must already be
     * set, because it is read without a null check.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the current item selected, then tell the audio player service to play it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                svcIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
                startService(svcIntent);
                // Clearing the cached title view makes updateSeekBar look it up again and fill in
                // the service's now-playing text.
                trackTitleView = null;

                // If the connection has been dropped, the play intent is reused to bind again, and
                // onServiceConnected then updates the seek bar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    Audio269519.this.bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Initialize seek position. Note that playlistReceiver will do the rest.
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Builds the analytics event name, which comes out as audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localised name for the toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Audio269519.this.getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return Audio269519.this.getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return Audio269519.this.getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Also records the text in statusText. The Stopped and now-playing handlers compare it against
     * the no-track string, and it is saved with the instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts an online expansion. A playlist holding this screen's id, modes and class name is set
     * as the manager's current playlist, and the intent carries the resource arrays to expand and
     * the JSON file to save to. The result arrives as PLAYLIST_EXPANDED or ERROR, and both hide
     * the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269519_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio269519/playlist_752433_544913_269519";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio269519_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269519_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269519_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269519_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269519_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269519_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the adapter to the current playlist, creating the adapter the first time, and restores
     * the scroll position saved by savePlaylistState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio269519));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);

            if (prefs != null) {
                int topIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // With a refresh pending, playback restarts at the first track when the service is
                // stopped, or when it is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // First try to get it from our preferences
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null) {
            // valueOf either returns a constant or throws on an unknown stored name, so result can
            // be null afterwards only when prefs is null. With nothing stored, the default name
            // OFF is used.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If that didn't work, get it from the playlist.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // First try to get it from our preferences
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);

        if (prefs != null) {
            // Same rule as getRepeatMode: with nothing stored the default is SEQUENTIAL, and the
            // fallbacks below apply only when prefs is null.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If that didn't work, get it from the playlist.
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
     * Records the first fully visible row, the playback state and the current track in this
     * activity's own preferences, and refreshPlaylistAdapter later restores the row. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) is returned when no row is fully visible; it is stored as 0, so the
            // restore scrolls to the top.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences prefs = Audio269519.this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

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
     * True only when both the service and a local playlist exist and the service's playlist is
     * equal to ours by isSameAs. Service broadcasts, seeking, previous and next are all gated on
     * this.
     */
    private boolean isPlayingCurrentPlaylist() {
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
     * Before Android 6.0 (API 23) writing system settings needs no separate grant, so the answer
     * there is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Treats the device as having telephony unless the telephony service reports PHONE_TYPE_NONE;
     * a missing service also counts as available.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyAvailable = true;

        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            telephonyAvailable = false;
        }

        return telephonyAvailable;
    }

    /**
     * Expands the refresh action view to show progress. Before the options menu exists,
     * refreshProgressShown records the request so onCreateOptionsMenu can replay it; after a
     * direct expand the flag is false.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShown = false;
    }

    /**
     * Rebinds the seek bar to the service on each call. It is enabled only while the service plays
     * our playlist; it then takes the track duration as its maximum and the current position,
     * fills both time texts, and starts the one-second updater while playing. The change listener
     * is attached again on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Duration and position are both in the service's time units, so progress can
                    // be set from getPosition() directly.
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

                    // A duration of -1 means none is known, and the total time then reads 0:00.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the seek bar position, but only if the service is currently playing something.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar "thumb".
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays our
                        // playlist; the time text follows the drag either way.
                        if (fromUser) {
                            // This is a change the user made by dragging the "thumb".
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the display.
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

                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the current playlist as the manager's current playlist and asks it to write that
     * playlist to the JSON file. Completion is signalled by PLAYLIST_SAVED, which needs no
     * handling here.
     */
    private void savePlaylist() {
        Intent servIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.action.SAVE", null, this, Audio269519_PlaylistManager.class);

        servIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269519_playlist.json");
        Audio269519_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(servIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Row taps start playback of that row; negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu with the row position as every item's id and the group as the action,
     * the same pair onContextItemSelected decodes. Track info is offered only when the row holds
     * an item, while the other entries depend on the feature switches.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6: track info
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Group 1: ringtone, only offered when telephony is available
                if (ringtoneAllowed && isTelephonyAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Group 2: notification sound
                if (notificationSoundAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Group 3: alarm sound
                if (alarmSoundAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Group 4: share
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269519_activity_title);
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
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsForRingtone. If the grant is now present and a request is still pending,
     * the flow resumes with the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get the response to our request to be allowed to write system settings, if needed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
                    requestStorageForRingtone(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the transport and indicator buttons wired up in onCreate.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // The playlist is copied to the service as well.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the local playlist's current index, or at 0 without a
                    // playlist.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    svcIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    this.startService(svcIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Cause the audio service we are talking to to pause.
                    Intent onPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    this.startService(onPause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Cause the audio service we are talking to to stop.
                    Intent onStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(onStop);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays our playlist;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    // Cause the audio service we are talking to go to the previous item on its playlist.
                    Intent onPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    this.startService(onPrev);
                } else
            // Otherwise, move back on our own playlist, if any.
                {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    // If there is no playlist to go to the previous item on, show a message
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Cause the audio service we are talking to go to the next item on its playlist.
                    Intent onNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    this.startService(onNext);
                } else
            // Otherwise, move forward on our own playlist, if any.
                {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    // If there is no playlist to go to the next item on, show a message
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * Decodes the row context menu: the item id is the playlist position and the group selects the
     * action. Handled groups return true, while unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue;
        int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Ringtone types first need the system settings write grant. With it, the
                        // flow goes straight to the storage step; without it, the settings screen
                        // is requested first. The request id 1, 2 or 3 travels along the flow and
                        // picks the type at the end.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);
                        } else

                        // If the app doesn't have permission to write settings, we first go get it.
                        {
                            requestWriteSettingsForRingtone(1, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);
                        } else {
                            requestWriteSettingsForRingtone(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);
                        } else {
                            requestWriteSettingsForRingtone(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The share text comes from buildNowPlayingText; if that text is
                                // empty, the app name is shared instead.
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Track info only opens progress dialog 3; its onPrepareDialog starts
                            // the actual fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only remote, non-live items can be downloaded. The bound cache service
                        // is called directly when available; otherwise a DOWNLOAD intent starts
                        // the service with the autoplay flag.
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, Audio269519.this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                // break leaves the switch, so the intent path below runs only when
                                // no cache service is bound.
                                break;
                            }

                            Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, Audio269519.this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(position);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    // Groups 14 and 15 both start playback of the row.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only on the row that is the current track of a playlist
                    // the service shares with us.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent onPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(onPause);
                    }
                    break;

                case 17: // stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent onStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(onStop);
                    }
                    break;

                case 18: { // restart from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean forceListUpdate;

                        // For the playing row, restart seeks the player to 0 and clears the saved
                        // cache progress. For any other row only the cache progress is cleared,
                        // which needs the cache service. The list is redrawn whenever something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            forceListUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            forceListUpdate = true;
                        } else {
                            forceListUpdate = false;
                        }

                        if (forceListUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);

                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                                // As with download only, break skips the intent path whenever the
                                // cache service is bound.
                                break;
                            }

                            Intent svcIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                    null,
                                    Audio269519.this.getApplicationContext(),
                                    AudioCacheService.class);

                            svcIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", deleteItem.uri);
                            startService(svcIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            returnValue = true;
        } else {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Builds the screen and decides how the playlist is obtained. When a manager load or expansion
     * is already running, its broadcast will deliver the list. Otherwise an expandable list is
     * loaded from the saved JSON, and a plain one is built from the resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269519_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // The controls layout is inflated into the stub, and the stub is hidden if inflation
            // yields nothing.
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio269519.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio269519.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(Audio269519.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(Audio269519.this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio269519.this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio269519.this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it is passed to AppInfo.getAppName for the share fallback text.
        if (themeIndex == -1) {
            themeIndex = (AppInfo.getLabelResource(Audio269519.this));
        }

        boolean haveExtras = (savedInstanceState != null);

        // A saved state brings back the track info dialog fields, the status text and the refresh
        // flags, and the status text is shown immediately.
        if (haveExtras) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        if (Audio269519_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, expandability is worked out only on a fresh start,
            // because a restored state already carries it; the progress is shown if an expansion
            // is under way.
            if (!haveExtras) {
                playlistExpandable = Playlist.isExpandable(Audio269519.this, R.array.Audio269519_track_types, R.array.Audio269519_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio269519_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Check to see if this playlist can be expanded online or not.
            playlistExpandable = Playlist.isExpandable(Audio269519.this, R.array.Audio269519_track_types, R.array.Audio269519_track_files);

            if (playlistExpandable) {
                // If this list is expandable, we always need to have the refresh action available.
                needRefreshAction = true;
                // When not showing track info, have old files expire.
                long maxFileAgeMillis = 1000 * 60 * 60 * 24;
                // A visible or pending track info dialog sets the age limit to zero instead of one
                // day (86,400,000 ms).
                boolean needTrackInfoRestore = showingTrackInfo || (trackInfoItem != null);

                if (needTrackInfoRestore) {
                    maxFileAgeMillis = 0;
                }

                startPlaylistLoad(maxFileAgeMillis);
            } else {
                // If this list is not expandable, build it directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio269519/playlist_752433_544913_269519";
                builder = builder.addTracks(Audio269519.this,
                        R.array.Audio269519_track_files,
                        R.array.Audio269519_track_titles,
                        R.array.Audio269519_track_descriptions,
                        R.array.Audio269519_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.attach(this, contentAdLayout);

        // Get the screen rotation relative to the "natural" display orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colours come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
        // is fetched. Both are managed dialogs, so their contents are filled, or their fetch
        // started, in onPrepareDialog rather than here.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing dialog 2 clears showingTrackInfo, so it is not saved as
                                // visible.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio269519.this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // item, and removes the dialog so it is built again for the next request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem actionItem;

        // Pins share as an always-visible action when enabled and keeps the refresh item only when
        // needRefreshAction is set. A progress request made before the menu existed is replayed
        // here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            actionItem = menu.findItem(R.id.share);

            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer, cancels any running info fetch and drops the service reference.
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // Share uses what the service plays when it has a track, else the local current item, else
        // the app name. Because of the final short-circuit, the superclass sees only items not
        // handled here, the shuffle items, and repeat items chosen without a playlist.
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();

                    if (playingTitle != null) {
                        // The no-track placeholder is never shared; for a remote item the URI is
                        // appended after a space.
                        if ((playingTitle.length() > 0) && (!playingTitle.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, playingTitle);
                        }
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playingItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                returnValue = true;
                break;

            case R.id.stop:
                if ((audioService != null)) {
                    // Cause the audio service we are talking to stop.
                    Intent onStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(onStop);
                }

                returnValue = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;

            case R.id.refresh:
                // Refresh first stores the scroll position and playback state, then starts an
                // expansion.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
        }

        return returnValue || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs are prepared on every showDialog, so dialog 2 is refilled from the track
        // info fields and dialog 3 starts a new fetch for trackInfoItem each time it is shown.
        if (id == 2) {
            // Each section below follows one rule: a non-empty value shows its heading, separator
            // line and text, while a null or empty value hides all three.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (txt != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View indicatorLine = trackInfoView.findViewById(R.id.artist_line);

                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                indicatorLine = trackInfoView.findViewById(R.id.album_line);

                txt = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                indicatorLine = trackInfoView.findViewById(R.id.year_line);

                txt = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                indicatorLine = trackInfoView.findViewById(R.id.shoutcast_line);

                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                indicatorLine = trackInfoView.findViewById(R.id.description_line);

                txt = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (v != null) {
                            v.post(new Runnable() {
                                @Override
                                public final void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (indicatorLine != null) {
                        indicatorLine.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // Fetch the current metadata of the live stream.
                    boolean performRequest = hasNewTrackInfo(audioItem.uri);

                    if (performRequest) {
                        trackInfoItem = audioItem;

                        // A successful result goes through showTrackInfo. onError instead records
                        // the URI, so the next request for this stream skips the network, and
                        // clears the dialog itself.
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(final AudioResult metadata) {
                                // A failed fetch comes to onError first, then here with no result.
                                if (metadata != null) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            }

                            @Override
                            public final void onError(final String html, final int status) {
                                lastBadHtml = audioItem.uri;
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            // ERROR_NO_ANSWER gets a timeout message; every other
                                            // failure gets the generic track info error.
                                            if (status == MetadataFetchTask.ERROR_NO_ANSWER) {
                                                Toast.makeText(Audio269519.this, getString(R.string.metadata_fetch_timed_out, audioItem.uri), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(Audio269519.this, getString(R.string.error_track_info_from_url, audioItem.uri), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        trackInfoTask = task;
                        // The stream URI is the only argument, and trackInfoTask keeps the task so
                        // cancelling the dialog can stop it.
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Fetching this stream's info failed before, so show generic info instead.
                        showTrackInfo(audioItem, AudioResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    // No result ends the request with an error toast; otherwise showTrackInfo
                    // builds and opens dialog 2.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final AudioResult metadata) {
                            // No result means the file could not be read.
                            if (metadata != null) {
                                showTrackInfo(audioItem, metadata);
                            } else {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio269519.this, getString(R.string.error_track_info_from_url, audioItem.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Assets are opened through a file descriptor relative to the playlist folder:
                    // folder music and URI a.mp3 give music/a.mp3, and an empty or missing folder
                    // leaves just a.mp3. Other items go to FileInfoTask by their URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String url = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String assetUrl = "";

                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                assetUrl += audioFolder + "/";
                            }

                            assetUrl += url;

                            AssetFileDescriptor fd = getAssets().openFd(assetUrl);

                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // A failed asset open ends the request at once with the same error
                            // toast the task path uses.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio269519.this,
                                                getString(R.string.error_track_info_from_url, audioItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // A null trackInfoItem only closes the progress dialog with a message.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio269519.this, R.string.error_no_live_stream_metadata, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu is shown.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null) {
                int checkId = R.id.shuffle_mode_on;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }

                MenuItem checkItem = shuffleSubmenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null) {
                int checkId;

                switch (this.getRepeatMode()) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = repeatSubmenu.findItem(checkId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the ringtone type; pendingPermissionPosition holds the playlist
        // position saved when the request was made.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so after a denial the user must
        // choose the menu item again to retry.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to a stopped screen, an expandable playlist is refreshed according to the
        // manager's last status: an expanded list is expanded again, and a saved one is reloaded
        // with a one-day limit. Other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus podcastPlaylistStatus = Audio269519_PlaylistManager.readStatus(this);

            if (podcastPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (podcastPlaylistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending info item, the failed stream URI, the info
        // dialog fields and scroll offset, the refresh flags and the status text. The keys must
        // match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Keep track of a pending track info request.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is visible; otherwise
        // no offset is saved, and onCreate then defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a bind exists or is pending, binds the cache service,
        // registers the three receivers and syncs the seek bar. Each receiver is registered only
        // when its field is null, matching the unregister-and-null in onStop.
        IntentFilter filter;

        super.onStart();

        podcastPreferenceMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
                    null,
                    Audio269519.this,
                    AudioService.class);

            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            // The START intent with player type 0 binds with BIND_AUTO_CREATE, which creates the
            // service if it is not running; onServiceConnected finishes the setup.
            Audio269519.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; it selects this activity's cache file once connected.
        if (!cacheServiceBound) {
            Audio269519.this.bindService(new Intent(Audio269519.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter also requires the default category, so only broadcasts carrying it are
            // delivered here.
            filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio269519.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio269519.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio269519.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is synced here, and again in onServiceConnected once the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding it, cancels the cache sync, unbinds both services, unregisters the receivers,
        // and drops the cached seek bar and title views so they are looked up again after a
        // restart.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio269519_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both bind flags are reset so the next onStart binds again.
            Audio269519.this.unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            Audio269519.this.unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorWithTransparency, int bodyTextColorWithTransparency) {
        // A primary colour of -1 leaves the controls background unchanged. The body text colour is
        // passed on, where -1 again means the toolbar theme supplies it.
        if (primaryColorWithTransparency != -1) {
            // Change the color of the main layout's controls panel.
            toolbarColor = primaryColorWithTransparency;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);

            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColorWithTransparency);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService; it matches
     * both actions and takes no further action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored modes, and is handed to the service and the adapter. A missing saved
     * playlist triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service counts as playing
                // our playlist when it has none or holds one equal to the old local playlist.
                boolean isPlayingCurrentPlaylist = false;

                if ((audioService != null)) {
                    if (((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist)))) {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio269519.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269519.this.getShuffleMode();
                // The manager keeps its result as its current playlist, which is read from there
                // rather than from the broadcast.
                Playlist loadedPlaylist = Audio269519_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Playlist mode may have changed, but this does no harm even if not.
                    updateShuffleIndicator(Audio269519.this.getShuffleMode());
                    updateRepeatIndicator(Audio269519.this.getRepeatMode());
                    // Unlike the expanded case, a loaded playlist is written back to the file at
                    // once.
                    savePlaylist();

                    // When the service held our old playlist or none, it now receives the new
                    // instance.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Loaded playlists also resync the seek bar and restart the paused blink; the
                    // expanded branch does neither.
                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // If the player is in Paused state, show the time text blinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = false;

                if ((audioService != null)) {
                    if (((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist)))) {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio269519.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269519.this.getShuffleMode();
                Playlist expandedPlaylist = Audio269519_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Playlist mode may have changed, but this does no harm even if not.
                    updateShuffleIndicator(Audio269519.this.getShuffleMode());
                    updateRepeatIndicator(Audio269519.this.getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when no expanded playlist is available.
                hideRefreshProgress();
            } else if ("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.Audio269519.PlaylistManager.broadcast.ERROR".equals(action)) {
                String dataStatus = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

                if (dataStatus != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(dataStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Updates the player controls from AudioService broadcasts and ignores all of them unless the
     * service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws on any other
                    // value and on a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    // Preparing and Playing show the pause button with steady time text, Stopped
                    // resets the time and shows play, and Paused shows play and starts the blink.
                    // After any state the list is redrawn so the row icons follow.
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Show the time text normally, do not blink.
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                        }
                        break;

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Show the time text normally, do not blink.
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText != null) {
                                String noTrackText = getString(R.string.no_track);

                                if (!statusText.equals(noTrackText)) {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Show the time text normally, do not blink.
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Paused: {
                            updatePlayPauseButtons(false);
                            // In Paused state, show the time text blinking.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast position drives both the bar and the time text; a missing
                        // extra counts as 0.
                        int pos = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes the no-track text. While the service is stopped, any
                    // other title is blanked unless the no-track text is already showing.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)) {
                            String noTrackText = getString(R.string.no_track);

                            if (!statusText.equals(noTrackText)) {
                                trackTitle = "";
                            }
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else
            // Error cases
                {
                    if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                        String errorString = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");

                        if (errorString != null) {
                            setTrackTitle(errorString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the selected cache with the playlist off the UI thread. It clears downloaded
     * flags it cannot confirm, re-queues queued downloads when auto-download is on, and corrects
     * each row's playing, streaming or paused status against the audio service. It reads activity
     * fields directly, so activity must be set before execute, and onPostExecute redraws the list
     * only when a flag changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269519 activity;

        @Override
        protected final Object doInBackground(Object[] options) {
            boolean changed = false;

            // Without a playlist or a bound cache service, changed stays false and the list is not
            // redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoClean = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItem stays AudioItem.empty() unless the service plays our playlist,
                    // and each row is matched against it below.
                    AudioItem currentItem = AudioItem.empty();

                    if (isPlayingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsCurrent = audioItem.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                // A downloaded item keeps its flag only when auto-clean is on and
                                // its file still exists at the cache path; with auto-clean off,
                                // every downloaded item is marked as not downloaded.
                                if (item.downloaded) {
                                    // Unless auto-clean is on and the file exists, mark it as not
                                    // cached any more.
                                    boolean fileExists = false;

                                    if (autoClean) {
                                        if ((activity.cacheService != null) &&
                                                (uri != null) &&
                                                (uri.length() > 0)) {
                                            String path = activity.cacheService.getPath(uri);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // If auto-cache is on and item is in queued state, re-queue.
                                CacheItem.CacheState state = item.state;

                                // Re-queueing applies only to remote, non-live items and always
                                // passes autoplay off.
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLive()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // If nothing is playing, or if this item is not the item
                                    // that is playing, update so the play icon does not get stuck
                                    // in the on state.
                                    if ((!isPlayingCurrentPlaylist) || (!itemIsCurrent)) {
                                        // PLAYING or STREAMING on a row that is not the current
                                        // track of our playlist is reset to STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row is then set to STREAMING, PLAYING or PAUSED from the
                            // live service state; a stopped service leaves it unchanged.
                            if (isPlayingCurrentPlaylist && itemIsCurrent) {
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
                    // With no audio service bound, only the downloaded flags are checked and
                    // statuses are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            // Unless auto-clean is on and the file exists, mark it as not cached any more.
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.downloaded) {
                                    boolean fileExists = false;

                                    if (autoClean) {
                                        if ((activity.cacheService != null) &&
                                                (uri != null) &&
                                                (uri.length() > 0)) {
                                            String path = activity.cacheService.getPath(uri);
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            boolean updateRequired = false;

            // The isCancelled check keeps a cancelled task from redrawing the list.
            if (!isCancelled()) {
                if (boolResult) {
                    updateRequired = true;
                }

                if (updateRequired) {
                    // Update the list so the cache information is visible to the user.
                    // This is only done if some item in the playlist has changed.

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
}
