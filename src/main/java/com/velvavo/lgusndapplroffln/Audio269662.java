/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls their playback by binding
 * to AudioService, while a second binding to AudioCacheService tracks download and progress state
 * for each row. The playlist comes either straight from resource arrays or, when those arrays make
 * it expandable, from Audio269662_PlaylistManager, which loads, expands and saves it as a JSON
 * file and answers with broadcasts that PlaylistManagerReceiver turns into a new playlist handed
 * on to the service. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local and the service playlist whenever they change. Ringtone requests pass through a
 * write-settings check and a storage permission request, with pendingType and pendingIndex
 * carrying the choice across each round trip. Track details are fetched behind progress dialog 3
 * and shown in dialog 2, and bindings and receivers are set up in onStart and released in onStop.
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
 * Audio player activity that lists a playlist and controls its playback through AudioService.
 */
public class Audio269662 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ItemContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the string "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once from
     * AppInfo.getLabelResource, and both share paths use it to name the app when there is no track
     * text to share.
     */
    int appLabelRes = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is
     * waiting for a permission answer, or -1 when none is waiting. It doubles as the request code
     * of the storage permission request, and grant, denial and dialog cancel all reset it to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; onRequestPermissionsResult reads it to know
     * which track to use, so it is set before any permission request is made and reset to -1
     * together with pendingType.
     */
    private int pendingIndex = -1;
    /**
     * Last palette swatch reported by onToolbarSwatchReady; it is only stored when it is not -1.
     */
    private int toolbarSwatch;
    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM is only the value until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and the time and title texts;
     * applyThemeColors replaces this start value in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeColor and the toolbar theme's secondary text colour.
     */
    private int inactiveColor = -536870913;
    /**
     * Set when the binding connects and cleared in onDestroy; it stays null until the asynchronous
     * bind completes, so the methods that use it check for null first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart and playTrack don't bind a second time
     * while the first connection is still pending; onStop clears it along with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Each of the three receivers is registered in onStart only while null and unregistered and
     * set back to null in onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The bound cache service, set in cacheServiceConnection; TrackCacheSyncTask and the download,
     * delete and progress menu actions call it directly, and the download and delete actions fall
     * back to sending an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it selects this screen's cache file and then starts a TrackCacheSyncTask to bring
     * row states in line with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef, so
            // the activity can call AudioCacheService methods directly rather than through
            // intents.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            // The cache must be selected before the sync task starts, because the task asks this
            // same service whether each track's url has an entry.
            audioCacheService.selectCache("Audio269662_cache.dat");
            // Bring the cache states of the playlist's items in line with the selected cache
            cacheSyncTask = new TrackCacheSyncTask();
            // The task reads the playlist and both services through this back reference from its
            // background thread.
            cacheSyncTask.activity = Audio269662.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            currentCacheBinding = null;
        }
    };
    /**
     * Kept so onStop can cancel a sync pass that is still running when the screen goes away.
     */
    private TrackCacheSyncTask cacheSyncTask;
    /**
     * Feature switches checked both when the context menu is built and again in
     * onContextItemSelected; optionsShareEnabled likewise decides whether the options menu keeps
     * its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Phase of the blink; it starts false, so the first tick hides the current time text and the
     * next one shows it again, flipping on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the current time blink while playback is paused: started when the service reports
     * Paused, stopped with the time made visible again on Stopped, Preparing and Playing, and
     * stopped in onDestroy. The runnable does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
    }
    );
    /**
     * Created along with the activity, so posts from background fetch callbacks run their dialog
     * changes on the thread that owns the activity's views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect it refreshes the seek bar, resumes blinking if the service is paused, and
     * reconciles the activity's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateSeekBar needs audioService, so from this point on it does real work instead of
            // just disabling the seek bar.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list,
                // positioned at the start and with autoplay switched off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts the first track once the service exists, and clearing
                // the flag makes this happen only once.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Both icons are taken from the saved preferences rather than from the service, so
            // they match what the options menu checks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession currentCacheBinding;
    /**
     * Whether the resource arrays describe a playlist that Audio269662_PlaylistManager must
     * expand; when true the list is loaded or expanded by that service, saved again in onStop and
     * reloaded in onRestart. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a service starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the options menu is built and whenever the menu drops the
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh animation that arrived before refreshMenuItem
     * existed; onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable.
     */
    private boolean refreshActionNeeded;
    /**
     * The activity's own playlist. After the service connects it can be the very same instance the
     * service plays, in which case changes such as the current index show on both sides.
     */
    private Playlist playlist;
    /**
     * Views below are looked up lazily and cached. onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, because updateSeekBar only writes the now-playing text when
     * trackTitleView is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while track info dialog 2 is open; the dialog's OK and cancel handlers clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of dialog 2, written by showTrackInfo or the info listeners, read by
     * onPrepareDialog and saved across recreation. An empty or null value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to start the fetch, it is saved as a parcelable so a recreated activity knows a fetch was
     * under way, and the completion and cancel paths set it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details fetch, cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * String that isNewHtml compares against; MetadataResultListener stores an error message here.
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView playlistView;
    /**
     * Moves the seek bar and current time once a second while the service is playing, rescheduling
     * itself through postDelayed; once the service is no longer playing it stops rescheduling. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text set on the title line, kept even when the view is missing so onSaveInstanceState
     * can save it and the service receiver can compare it with the no-track string.
     */
    private String statusText;

    /**
     * Builds the share text for an item: title, then album, artist and year in parentheses, then
     * the url when the item shows it, all wrapped in R.string.listening_to. For example title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". An item without a
     * title uses its uri alone, and a null item formats an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                itemText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part appears only if at least one of the three values is
                // present, and commas only sit between present values, so album and year alone
                // give "(Album, Year)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemText = itemText + " (";
                    if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                }
                // The url is only appended in the titled case; the untitled case already uses it
                // as the whole text.
                if (item.showsUrl()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{itemText});
    }

    /**
     * Carries a ringtone request through the storage permission. Without WRITE_EXTERNAL_STORAGE it
     * asks for it, either after a rationale dialog or directly, with the menu group as request
     * code so onRequestPermissionsResult can finish the job; with the permission it sets the sound
     * at once and clears the pending request. type is a menu group from 1 to 3, not a ringtone
     * type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored before any dialog so the permission and settings callbacks can resume the same
        // request.
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog's positive button sends the request; negative, any other
                // button and cancel drop the pending request so a later result finds -1.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending menu group, which is how
                                // onRequestPermissionsResult tells the three sound kinds apart.
                                ActivityCompat.requestPermissions(Audio269662.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu groups map to ringtone types: group 1 gives 1, group 2 gives 2 and group 3
            // gives 4, the values getRingtoneTypeName names as ringtone, notification sound and
            // alarm sound. Any other group sets nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtoneForType(index, 1);
                    break;
                case 2:
                    setRingtoneForType(index, 2);
                    break;
                case 3:
                    setRingtoneForType(index, 4);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Audio269662_PlaylistManager to load the saved JSON playlist, passing the maximum age in
     * milliseconds it may have. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from the
     * resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.LOAD", null, this, Audio269662_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269662_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Turns a fetched metadata result into the text of dialog 2. It clears the task state at once,
     * then does all dialog work in a handler post, because it is called from fetch callbacks.
     * Artist, album and year are blanked, so those sections stay hidden for this kind of result.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown; removeDialog also
                    // discards it, so the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // A null result, or the AudioResult.empty() instance itself, gives just the
                    // item title with no stream statistics.
                    if ((metadata != null) && (metadata != AudioResult.empty())) {
                        // A non-empty song title is added below the item title after a blank line,
                        // so "Radio One" and "Current Song" show as the station title, an empty
                        // line, then the song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + newLine) + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online or offline (status 0 counts as
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + newLine + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; every other
     * mode resets the shuffle drawable and uses inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the local playlist, the service's playlist,
     * the icon and the PLAYLIST_MODE preference, then shows the message if there is one. Options
     * menu calls pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String mesage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list right away.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // getShuffleMode reads this preference first, so this write is what makes the change hold
        // across restarts.
        SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name()).commit();
            }
        }
        if ((mesage != null) && (mesage.length() > 0)) {
            showToast(mesage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in inactiveColor; ONE_TRACK switches to
     * the repeat-one drawable and ALL_TRACKS to the plain drawable, both ending in activeColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service if bound, on the local playlist, on the icon and in the
     * REPEAT_MODE preference, and shows the message only if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name()).commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Yes and no share one click listener, which tells them apart by the button value; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, handler).setNegativeButton(android.R.string.no, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when the
     * service is playing and its playlist matches this screen's; while the service plays another
     * screen's list, this screen still offers play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = (playing) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True for any non-null string that differs from lastBadHtml, so a string that failed before
     * is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    // True when the cache service has a local file for this url that exists on disk.
    private boolean isCachedFileAvailable(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Shows a rationale dialog and, on yes, opens the system screen where the user can allow this
     * app to modify system settings, with request code 50. onActivityResult resumes the same
     * pending request from there; no and cancel drop it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Carries the service's current track over to the new playlist and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; with a service that has no playlist, the
        // new list is handed over directly without carrying any index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set playlist to newPlaylist, so this asks whether the
                // service already holds that exact object; if it does, only the playback state is
                // copied.
                if (servicePlaylist.isSameInstance(playlist) == false) {
                    // A service holding a list with different content keeps it, and the method
                    // returns without handing the new list over.
                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if it points at the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list by item, then by uri. Example: with a service index of -1 and
                    // the playing item's uri found at index 5 of the new list, the new list's
                    // current index becomes 5.
                    if ((currentTrack == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copying the state lets the rows show the service's playing or paused status on
                // the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the control colours. A color of -1 means none was supplied, so activeColor becomes the
     * primary text colour of the toolbar theme, or keeps its old value if the theme attribute is
     * absent; any other value is used as is. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary text colour when the theme is available.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here regardless of mode; updateShuffleIcon and
        // updateRepeatIcon, called on service connection and after a playlist arrives, tint them
        // to match the mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * type here is a ringtone type (1, 2 or 4), not a menu group. The request goes to
     * SetRingtoneService with the item, the playlist folder and the type only when external
     * storage is mounted, a playlist exists, the position is valid, the item is not live, and, for
     * type 1 alone, the device reports telephony. Each failed check shows its own long toast.
     */
    private void setRingtoneForType(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLive()) {
                    // getRingtoneTypeName throws for values other than 1, 2 and 4; the callers
                    // pass only those.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if ((hasTelephony() == false) && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
            }
            // Reached when the position is out of range or the playlist returns no item for it.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The local playlist's current index moves first, even if
     * nothing can be played yet. Playback needs both an adapter item at that position and a bound
     * service; the service then gets this playlist and a play action carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            selectedItem = playlistAdapter.getItem(position);
        }
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is also used to bind;
            // bindRequested stops onStart from binding again meanwhile.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the three ringtone types for setRingtoneForType's toasts; any other value throws
     * IllegalArgumentException, so menu groups must be mapped to 1, 2 or 4 first.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when the view is not found, so the text still survives
     * recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Has Audio269662_PlaylistManager rebuild the playlist from the resource arrays. The target
     * playlist is built from an expander carrying only this screen's id, source, current modes and
     * class name, and is handed over through the manager's static setCurrentPlaylist before the
     * intent is sent with SAVE_AFTER_EXPANDING set. The PLAYLIST_EXPANDED or ERROR broadcast that
     * answers it stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269662_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio269662/playlist_752433_544913_269662";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist targetPlaylist = playlistExpander.build();
        Audio269662_PlaylistManager.setCurrentPlaylist(targetPlaylist);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269662_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269662_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269662_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269662_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269662_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. The list then
     * scrolls to the row saved by savePlaylistPosition, or to 0 if none was saved.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269662));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist, so a paused session of this same list is left where it was. The
            // flag stays set until both a playlist and a service are present.
            if (needsPlaylistRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false))) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
        }
    }

    /**
     * The REPEAT_MODE preference wins, defaulting to OFF when nothing was saved. valueOf throws
     * IllegalArgumentException on a stored name that is not a RepeatMode. The playlist and service
     * are consulted only if no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode newRepeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            newRepeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (newRepeatMode == null) {
            if (playlist != null) {
                newRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                newRepeatMode = audioService.getRepeatMode();
            } else {
                newRepeatMode = RepeatMode.OFF;
            }
        }
        return newRepeatMode;
    }

    /**
     * Same rules as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode newShuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            newShuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            } else {
                newShuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return newShuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible such as with an empty
     * list, for refreshPlaylistView, plus the playlist's playback state and current index. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Compares content through isSameAs, not identity, and is false while the service is unbound
     * or no playlist exists; the controls and the service receiver use it to ignore another
     * screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M), so older versions always count as
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose TelephonyManager reports phone type 0 counts as having no telephony; when no
     * manager is returned the method assumes telephony, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        if (manager != null) {
            return (manager.getPhoneType() != 0);
        }
        return true;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu built after this call does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call and sets it from the service. It stays disabled
     * unless the service plays this playlist; then max is the track duration, position and total
     * text come from the service with -1 shown as "0:00", and progressUpdater is scheduled a
     * second later while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this playlist, but the time text
                // follows the thumb either way; changes made by code are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
                );
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file under this screen's file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.action.SAVE", null, this, Audio269662_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269662_playlist.json");
        Audio269662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row plays through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which is
     * how onContextItemSelected gets both back. The track info entry (group 6) is only added for a
     * row with an item, and the ringtone entry (group 1) also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269662_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the pending request is retried through setRingtoneWithPermission,
     * which may still ask for storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play and pause go to the service; prev and next go to
     * the service only when it plays this list, otherwise they move the local selection and redraw
     * the rows; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands the local list to the service, so pressing play here
                    // replaces whatever list the service held, starting at the local current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local selection moves; notifyDataSetChanged redraws the rows so the
                    // highlighted track changes.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // getShuffleMode reads preferences, so the toggle is based on the saved mode
                // rather than on the playlist's field.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
        }
    }

    /**
     * Runs context menu actions by group id, with the item id carrying the row position. Groups 1
     * to 3 set a ringtone, notification or alarm sound after the write-settings check, 4 shares, 6
     * opens track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 resets progress and 19 deletes the cached file. Handled groups return true; others
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to super.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without the system-settings grant the request first detours through
                        // requestWriteSettings; with it, the storage permission step follows at
                        // once.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from getListeningToText and travels as plain text
                        // in a SEND intent; without a playlist or item only an error toast is
                        // shown.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = getListeningToText(audioItem);
                                // An empty text falls back to a generic "listening to" line with
                                // the app label, so the share is never blank.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appLabelRes)});
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The pending item is set before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch, and a null item there just closes the
                            // dialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be fetched. With
                        // the cache service bound the download starts directly; otherwise an
                        // intent to AudioCacheService starts it, and that intent's AUTOPLAY extra
                        // is true for group 11 and false for group 12.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isLive() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling goes through the bound cache service only.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause (16) and stop (17) act only when the service plays this list and
                        // the position is valid; they reset startIndex and autoplay before sending
                        // the action.
                        boolean removeFromStart = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(position));
                        if (removeFromStart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean removeFromStart = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(position));
                        if (removeFromStart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Group 18 resets a track's saved progress: when the service plays this
                        // list it seeks to 0 and clears the cache progress if the cache is bound;
                        // otherwise only the cache progress is cleared, and only with the cache
                        // service bound. The rows redraw only when one of these happened.
                        boolean removeFromStart = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isValidIndex(position));
                        boolean needUpdate = false;
                        if (removeFromStart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            needUpdate = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deleting the cached file uses the bound service when available,
                        // otherwise a DELETE intent to AudioCacheService.
                        AudioItem itm = playlist.getItem(position);
                        if (itm != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itm.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itm.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and decides where the playlist comes from. When the manager is idle, an
     * expandable playlist is loaded from its saved file and arrives by broadcast, while a plain
     * one is built at once from the resource arrays; when the manager is already busy, its
     * broadcast will deliver the list and only the refresh animation may start. Saved state
     * restores the track info data, title text and refresh flags first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showDetail = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269662_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            // If the stub inflates nothing, it is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes don't change its own size,
        // and the linear layout manager is kept so scroll positions can be saved and restored.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }
        // Keys here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // showDetail is true when a track info fetch was pending or its dialog was open.
            showDetail = (pendingTrackInfoItem != null) || (showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before the service reconnects.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistRefresh = false;
        if (Audio269662_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269662_track_types, R.array.Audio269662_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Max age is 0 when track info was being shown, otherwise 86400000 ms, which is 24
                // hours (24 × 60 × 60 × 1000).
                loadPlaylist((showingTrackInfo) || (showDetail) ? 0 : 86400000);
            } else {
                // A plain playlist is built synchronously with the saved shuffle and repeat modes,
                // and refreshPlaylistView shows it before any service connects.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Audio269662/playlist_752433_544913_269662";
                PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio269662_track_files, R.array.Audio269662_track_titles, R.array.Audio269662_track_descriptions, R.array.Audio269662_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the expandable flag is computed here; with saved state it was
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269662_track_types, R.array.Audio269662_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio269662_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // tints again later with the toolbar colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                ).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                newDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task is running; removeDialog(3) discards the
                        // dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                break;
            default:
                newDialog = super.onCreateDialog(id);
                break;
        }
        return newDialog;
    }

    /**
     * The share action is pinned to the action bar with its icon, or removed when
     * optionsShareEnabled is false. The refresh item is kept only when refreshActionNeeded is set,
     * and an animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat items act only with a playlist and then return true; shuffle items change the mode
     * but leave result false, so super.onOptionsItemSelected still runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.share) {
            Intent share = null;
            String contentText = "";
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no-track string, plus the item uri when the item shows it. Without a service track,
            // the local current item is used; with neither, the text falls back to the app name.
            if ((audioService != null) && (audioService.hasTrack())) {
                AudioItem audioItem;
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                    contentText = getString(R.string.listening_to, new Object[]{trackTitle});
                }
                audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.showsUrl())) {
                    if (contentText.length() > 0) {
                        contentText = contentText + " ";
                    }
                    contentText = contentText + audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                contentText = getListeningToText(playlist.getCurrentItem());
            }
            String defaultTrackTitle = contentText;
            if ((defaultTrackTitle != null) && (defaultTrackTitle.length() == 0)) {
                defaultTrackTitle = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appLabelRes)});
            }
            share = new Intent("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TEXT", defaultTrackTitle);
            startActivity(share);
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (itemId == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so the refreshed list can scroll back
            // to it.
            savePlaylistPosition();
            expandPlaylist();
            result = true;
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the details fetch for dialog 3. For dialog
     * 2 each of artist, album, year, stream statistics and description shows its heading, divider
     * and text together, or hides all three when the value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title is shown as the no-title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live items get a network metadata fetch unless their uri matches lastBadHtml, in
            // which case dialog 2 opens with no statistics. Other items are read as assets or
            // files with one shared listener, whose null result closes the progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The callbacks clear the task state and either close dialog 3 or hand the
                        // result to showTrackInfo, which posts its dialog work to handler.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            public final void onTrackInfoNotFound() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            // A failed fetch reports its page here, then a null result
                            public final void onError(String html, int code) {
                            }

                            public final void onResult(AudioResult metadata) {
                                if (metadata == null) {
                                    onTrackInfoNotFound();
                                } else {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public final void onTrackInfoNotFound() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        // A null result: the file could not be read
                        public final void onTrackInfo(AudioResult metadata) {
                            if (metadata == null) {
                                onTrackInfoNotFound();
                            } else {
                                showTrackInfo(item, metadata);
                            }
                        }
                    };
                    // Asset paths get the playlist folder as a prefix when one is set, so folder
                    // "tracks" and uri "a.mp3" open "tracks/a.mp3"; the opened descriptor goes to
                    // AssetInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String actualSource = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && ("".equals(assetFolder) == false)) {
                                actualSource = assetFolder + "/" + actualSource;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(actualSource)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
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
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            SubMenu submenuShuffle = itemShuffle.getSubMenu();
            if (submenuShuffle != null) {
                MenuItem item = submenuShuffle.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            SubMenu submenuRepeat = itemRepeat.getSubMenu();
            if (submenuRepeat != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenuRepeat.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setRingtoneWithPermission and map to
     * ringtone types 1, 2 and 4. A grant sets the sound for pendingIndex; a denial does nothing.
     * Pending values are cleared for every request code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED runs the expansion again,
     * SAVED reloads the file with a 24-hour max age, and other states leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio269662_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Sets retainingInstance, which onPause sets back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset of the track info text is captured only
     * while its dialog is open; otherwise no TrackInfoScrollY entry is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and player type 0 unless a binding exists or is
     * pending, binds the cache service, registers the three receivers, and refreshes the seek bar.
     * Work that depends on the services continues in their connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // If the service is not connected yet, this only disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (Audio269662_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the tint is always reapplied from
     * toolbarColor, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache record of each track in the local playlist with
     * what is on disk and what the service is doing. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio269662 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean shouldSave = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's list, current is AudioItem.empty(); isCurrent then has
                    // no effect, since each use of it also requires isPlaying.
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early; records already changed stay changed.
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded is cleared unless autoDelete (read
                                // from isCacheEnabled) is on and the file exists: with caching off
                                // the flag is cleared even if the file is there, and with caching
                                // on it is cleared when the file has gone.
                                if ((cacheItem.downloaded) && ((autoDelete && activity.isCachedFileAvailable(url)) == false)) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    shouldSave = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued records start downloading when auto-download is on and
                                // the item is downloadable and not live. Otherwise a PLAYING or
                                // STREAMING record is set to STOPPED unless it belongs to the
                                // service's current item on this list.
                                if ((autoQueue) && (state == CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (item.type.isLive() == false)) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((isPlaying == false) || (isCurrent == false))) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    shouldSave = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; any other state leaves it as it
                            // is.
                            if ((isPlaying) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                        shouldSave = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                        shouldSave = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                        shouldSave = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if ((activity.audioCacheService.hasItem(url)) && (activity.audioCacheService.getItem(url).downloaded) && ((autoDelete && activity.isCachedFileAvailable(url)) == false)) {
                                activity.audioCacheService.setDownloaded(url, false);
                                shouldSave = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(shouldSave);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean)result;
            // A cancelled task leaves the views alone; otherwise rows redraw only if a record
            // changed.
            if ((isCancelled() == false) && (refreshList) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException on an unknown name and
                    // NullPointerException on a missing STATE extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                    switch (playbackState) {
                        // Stopped resets the seek bar and time, shows play, stops the blink with
                        // the time visible, and blanks the title unless it already holds the
                        // no-track string.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitleText("");
                                break;
                            }
                            break;
                        // Preparing takes the title from the service, shows pause and resets the
                        // position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress updates.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows play and starts the blinking time.
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so each shows the new playing
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are applied only once the seek bar has been looked up.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String description = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text that arrives while
                    // the service is stopped is replaced by an empty title, unless the title
                    // already shows the no-track string.
                    if ((description == null) || (description.length() == 0)) {
                        description = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        description = "";
                    }
                    setTrackTitleText(description);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a broadcast without a message
                    // changes nothing.
                    String messageText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (messageText != null) {
                        setTrackTitleText(messageText);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists delivered by Audio269662_PlaylistManager. LOADED and EXPANDED take the
     * manager's current playlist, apply the saved modes, sync it with the service and show it;
     * LOADED also writes it back to the file and refreshes the seek bar, while EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service had no
                // list or held one matching the old list; in that case the service is given the
                // new list after syncing.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist returnPlaylist = Audio269662_PlaylistManager.getCurrentPlaylist();
                if (returnPlaylist != null) {
                    playlist = returnPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused session of this list makes the time blink again.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist returnPlaylist = Audio269662_PlaylistManager.getCurrentPlaylist();
                if (returnPlaylist != null) {
                    playlist = returnPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.velvavo.lgusndapplroffln.Audio269662.PlaylistManager.broadcast.ERROR".equals(action)) {
                String returnedValue = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (returnedValue != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(returnedValue);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the result of a metadata lookup for a track.
     */
    static final class MetadataResultListener implements MetadataFetchTask.ResultListener {

        /**
         * Owning activity and the item whose metadata is requested; the listener writes its
         * results into the owner's fields.
         */
        final Audio269662 owner;
        final AudioItem item;

        MetadataResultListener(Audio269662 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Hands the result to showTrackInfo, which clears the task state and posts the dialog work
         * to the owner's handler.
         */
        @Override
        public final void onResult(AudioResult metadata) {
            owner.showTrackInfo(item, metadata);
        }

        /**
         * HTTP and bad-HTML errors store the message in lastBadHtml, so isNewHtml later treats
         * that string as already failed; other codes are ignored.
         */
        @Override
        public final void onError(String errMessage, int code) {
            switch (code) {
                case MetadataFetchTask.ERROR_HTTP:
                case MetadataFetchTask.ERROR_BAD_HTML:
                    owner.lastBadHtml = errMessage;
                    break;
                default:
                    // ignore
            }
        }
    }

    /**
     * Shows dialog 2 for an item with only its title and description: the progress dialog and task
     * are cleared first, and the other sections are blanked so they stay hidden.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio269662 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio269662 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;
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

    /**
     * Fills dialog 2 from a file or asset result: artist, album and year come from the result, or
     * are blanked when it is null, while stream statistics stay empty. Unlike showTrackInfo it
     * calls the dialog methods directly instead of posting them through handler.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio269662 owner;
        final AudioItem item;

        TrackInfoLoadedListener(Audio269662 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioResult trackInfo) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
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
}
