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
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistSource;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemClickListener;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * An audio activity with a list of tracks.
 */
public class Audio269515 extends AndromoActivity
    implements
        View.OnClickListener,
        ItemClickListener,
        ItemContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Resolved lazily in onCreate through AppInfo.getLabelResource, then used to name the app in
     * share text when a track gives nothing to describe.
     */
    int appLabelRes = -1;  // app's label -- -1 means unknown or not initialized

    /**
     * Holds the last swatch color other than -1 passed to onToolbarSwatchReady, which also paints
     * it as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitleText last displayed, even when the title view could not be
     * found; it is saved in the instance bundle and compared with the no_track string when
     * playback stops.
     */
    private String statusText;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; almost every
     * caller checks it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; download, cancel, reset and delete actions use it
     * directly and fall back to start intents when it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds only once and onStop unbinds only
     * a live connection.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, which keeps registrations paired with unregistrations.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started anew on every cache-service connection and cancelled with interruption in onStop, so
     * it never outlives the bound session it reads from.
     */
    private CacheStateUpdateTask cacheStateTask;

    private View trackInfoView; // inflated in onCreateDialog, filled from the trackInfoXXX fields in onPrepareDialog
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState, restored in onCreate and
     * applied in onPrepareDialog; showTrackInfo resets it to 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo on the UI thread and saved across recreation; each
     * empty or null one hides its whole row in the track-info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingTrackInfoItem; // item whose track info is being fetched, or null
    TrackInfoTask trackInfoLoader; // async task to fetch metadata in background
    /**
     * Only compared by isNewBadHtml; its value travels across recreation through the
     * "LastBad7Html" bundle key, and volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable; // Should playlist file be expanded in background?
    private boolean refreshPending; // Start the first track once the service and the list are ready?
    private boolean retainingInstance; // Are we retaining instance?
    /**
     * Created in onCreate; refreshTrackList installs a PlaylistAdapter on it the first time and
     * swaps the adapter's playlist afterwards.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position in refreshTrackList and to read the first
     * fully visible row in savePlaybackPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu was built with needRefreshAction set; expanding and
     * collapsing its action view shows and hides the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator request made before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored from the bundle otherwise.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo; // is track info currently displayed?
    /**
     * The activity's own playlist; it can be replaced by the service's instance in
     * onServiceConnected when both describe the same list, or by a playlist-manager result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSession cacheServiceProxy;

    /**
     * These views are looked up lazily by the setters that use them; onStop nulls titleView and
     * seekBar so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Kept so updatePlayPauseButtons can show exactly one of the two without a lookup each time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // In onRequestPermissionsResult(), what track index did the user select for 'set sound as'?
    // -1 means invalid or not selected
    private int pendingRequestCode = -1;
    /**
     * Both pending values go back to -1 once a request is served, refused or cancelled, and
     * onActivityResult retries only when both are set.
     */
    private int pendingTrackIndex = -1;

    // 'podcast' or 'stream': the type of player being used
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused, so a new message replaces the text of one
     * showing instead of stacking toasts.
     */
    private Toast toast = null;

    // Two colors for toolbar (set in applyToolbarTheme)
    private int highlightColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;

    // Set true when service is bound, false otherwise.
    private boolean serviceBound = false;

    // Set true when bind is initiated, false when unbindService is called. Used in onStart
    private boolean serviceBindRequested = false;

    // Are context menu features enabled?
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Is Share playlist/track supported as an action?
    private boolean showShareAction = true;

    // For animating visibility of the positionText widget- show <--> hide
    // Toggles between VISIBLE and INVISIBLE
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the asset-error path use it to get off background
     * threads.
     */
    private final Handler handler = new Handler();
    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * Reconciles the activity's playlist with the one the playback service already holds each time
     * the bind completes, then refreshes the seek bar and mode icons.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                // Called when the connection with the service is established
                @Override
                public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
                    // The service must return a ServiceBinder; its serviceRef gives the running
                    // AudioService instance, which is read directly from then on.
                    ServiceBinder binder = (ServiceBinder) rawBinder;
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;
                    // Update the UI if anything changed
                    updateSeekBar();
                    // A service that is already paused when the bind arrives starts the blinking
                    // of the current-time text, as a Paused broadcast would.
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    // Three outcomes: if the service holds a non-empty playlist that isSameAs
                    // ours, the activity adopts the service's instance so both see one current
                    // index; if the service has none or an empty one, it receives ours; a
                    // different non-empty playlist is left alone.
                    if (playlist != null && audioService != null) {
                        final Playlist sPlaylist = audioService.getPlaylist();
                        if (sPlaylist != null && sPlaylist.size() != 0) {
                            if (playlist.isSameAs(sPlaylist)) {
                                playlist = sPlaylist;
                                // Resetting startIndex and disabling auto-play lets the playlist
                                // be handed over without starting playback on connection.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (playlistAdapter != null) playlistAdapter.setPlaylist(sPlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // If refresh was pending, start the first track
                        if (refreshPending) {
                            // refreshPending is only set false in the shown code, so this starts
                            // track 0 only when something else has set the flag before the bind
                            // completes.
                            playTrackAt(0);
                            refreshPending = false;
                        }
                    }
                    // The icons are driven by the stored preferences rather than the service,
                    // because getShuffleMode and getRepeatMode read shared preferences first.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public final void onServiceDisconnected(ComponentName classname) {
                    serviceBound = false;
                }
            };

    /**
     * Opens this activity's cache session once bound and kicks off a background pass that
     * reconciles each playlist item with the cache index.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // Called when the connection with the service is established
                @Override
                public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
                    ServiceBinder binder = (ServiceBinder) rawBinder;
                    audioCacheService = (AudioCacheService) binder.serviceRef.get();
                    // The selectCache call that follows names a cache file specific to this
                    // activity, so its download records are kept apart from other screens.
                    cacheBound = true;
                    // Open our session with the cache service
                    audioCacheService.selectCache("Audio269515_cache.dat");
                    // Bring the cache states of the playlist's items in line with the loaded index
                    cacheStateTask = new CacheStateUpdateTask();
                    // The task is a non-static inner class but still reads state through this
                    // explicit field, so it must be set before execute.
                    cacheStateTask.activity = Audio269515.this;
                    cacheStateTask.execute();
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public final void onServiceDisconnected(ComponentName classname) {
                    // After an unexpected disconnect the flag is cleared, so onStop skips
                    // unbindService and onStart binds again on the next start.
                    cacheBound = false;
                    cacheServiceProxy = null;
                }
            };

    /**
     * Each tick flips the current-time text between visible and invisible; it is started on Paused
     * and stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the text, the second shows
                // it, and so on.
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
     * Reschedules itself every 1000 ms while the service reports isPlaying, so the chain ends on
     * its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int result = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00" rather than passed
                    // through TimeFormatter.format.
                    if (result != -1) {
                        seekBar.setProgress(result);
                        setCurrentTimeText(TimeFormatter.format(result));
                    } else {
                        seekBar.setProgress(result);
                        setCurrentTimeText("0:00");
                    }
                    // If still playing, re-queue to update seekbar progress in 1 second
                    if (audioService.isPlaying()) {
                        // The delay is posted on the seek bar view; because the run checks for a
                        // null seekBar, nulling it in onStop stops further display updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Describe a track (title with artist, album and genre, plus its address if it has a share link)
    private String describeTrack(final AudioItem item) {
        // Builds the text for sharing a track. Example: title "Song", artist "A", no album, year
        // "2001" on a remote item gives "Song (A, 2001) " followed by its uri, which is then
        // wrapped by the listening_to string.
        String artistAndTitle = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                artistAndTitle = title;
                // Then the artist, album and genre
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the commas join just the parts that exist.
                if (haveArtist || haveAlbum || haveGenre) {
                    artistAndTitle += " (";
                    if (haveArtist) {
                        artistAndTitle += artist;
                        if (haveAlbum) artistAndTitle += ", " + album;
                        if (haveGenre) artistAndTitle += ", " + genre;
                    } else if (haveAlbum) {
                        artistAndTitle += album;
                        if (haveGenre) artistAndTitle += ", " + genre;
                    } else if (haveGenre) {
                        artistAndTitle += genre;
                    }
                    artistAndTitle += ")";
                }
                // Now append the track's address if it has one to share
                if (item.isRemote()) {
                    if (artistAndTitle.length() > 0) artistAndTitle += " ";
                    artistAndTitle += item.uri;
                }
            } else {
                // Without a title, describe the track by its address
                final String address = item.uri;
                // With no title, the uri stands in as the whole description; when the uri is also
                // empty the listening_to string is formatted with an empty argument.
                if (address != null && address.length() > 0) {
                    artistAndTitle = item.uri;
                }
            }
        }
        // format as user is listening to
        final String result = getString(R.string.listening_to, artistAndTitle);
        // The result comes from a format string, so it carries the string's surrounding wording as
        // well as the track text.
        return result;
    }

    // user tried to set track and needs write permission to do it
    private void requestStorageThenSetAs(final int requestCode, final int index) {
        // save parameters during permission handling
        pendingRequestCode = requestCode;
        // The pending pair is stored before any prompt so the permission callbacks, which receive
        // only a request code, can tell which track and sound type the user picked.
        pendingTrackIndex = index;
        // Check if we already have permission
        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Without the permission there are two paths: a rationale dialog first when the system
        // says one should be shown, or a direct system prompt; both end in
        // onRequestPermissionsResult.
        if (!permissionGranted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                // After the user sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues to the system prompt; the negative
                        // button, any other button and cancelling all clear the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode, not the method parameter, is
                                // reused here because the listener runs later, after the dialog is
                                // answered.
                                ActivityCompat.requestPermissions(Audio269515.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio269515.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we have permission already
            // forward to calling method for requested operation
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same
                // numbering used by the context menu groups and onRequestPermissionsResult.
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }
            // Clearing here finishes the request when permission was already held, so a later
            // onActivityResult cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load playlist file through the playlist manager service; the result arrives in PlaylistManagerReceiver
    private void loadPlaylistWithMaxAge(final long milliseconds) {
        // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // the max age decides whether a saved file is new enough to load, and onCreate passes 0
        // when a track-info dialog is being restored.
        final Intent service = new Intent("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.LOAD", null,
                this, Audio269515_PlaylistManager.class);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269515_playlist.json");
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliseconds);
        startService(service);
    }

    /**
     * May be called from a background task's listener, so it only clears the fetch state directly
     * and moves every view and dialog change onto the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        // finish task and clear pending track
        trackInfoLoader = null;
        // Clearing the pending item first means onSaveInstanceState no longer stores it, so a
        // recreated activity will not restart the fetch.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss 'getting track info' dialog
                    removeDialog(3);
                    // shoutcast info? (metadata may be null)
                    if (metadata == null || metadata == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String eol = System.getProperty("line.separator"); // EOL characters
                        trackInfoTitle = item.title;
                        // When the stream reports a song title it is appended after a blank line,
                        // giving for example "Radio" then two line breaks then "Now Song".
                        if (metadata.getSongTitle().length() > 0) trackInfoTitle += eol + eol +
                                metadata.getSongTitle();
                        // Any non-zero status counts as online; the listener, peak, max and
                        // bitrate lines are formatted from their resource strings and joined with
                        // the platform line separator.
                        String status = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status + eol + current + eol + peak + eol +
                                max + eol + bitrate;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // rows for freshly fetched info and only title, stream status and description
                    // can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Display metadata
                    showingTrackInfo = true;
                    // Dialog 2 is built once by onCreateDialog and refilled by onPrepareDialog
                    // each time it is shown, which is why the fields above are set first.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                } // end run()
            }); // end handler.post(...)
        }
    }

    // Enable/disable shuffle mode. Needs message if user-initiated, null otherwise
    private void setShuffleMode(final ShuffleMode mode, final String userMessage) {
        // The activity's playlist is reshuffled each time SHUFFLE is applied, and the mode is
        // stored on it so later advances follow it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If service running, set it on the service's playlist, too
        Playlist sPlaylist = null;
        if (audioService != null) sPlaylist = audioService.getPlaylist();
        // The service's playlist is shuffled only when its order differs from ours or we have no
        // playlist; when both share one instance hasSameOrder matches and it is not shuffled
        // twice.
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !sPlaylist.hasSameOrder(playlist) : true) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Cache in Android's shared preferences, too
        final SharedPreferences appPreferences = this.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and stay silent; only the toolbar toggle shows a toast.
        if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
    }

    private void updateShuffleIcon(final ShuffleMode mode) {
        // Set or clear shuffle indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only re-tints the existing drawable with the highlight color, while
            // SEQUENTIAL and any other mode reset the drawable and use the normal color.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
                default:{
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    // Enable/disable repeat mode
    private void setRepeatMode(final RepeatMode mode, final String userMessage) {
        // If service is running, set its state too.
        if (audioService != null) audioService.setRepeatMode(mode);
        // The mode is pushed to the service first so a track change already in progress follows
        // it, then stored on the activity's own playlist.
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Stored under REPEAT_MODE so getRepeatMode, and through it the menu check marks and the
        // repeat toggle, see the new mode.
        final SharedPreferences appPreferences = this.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) showToast(userMessage);
    }

    private void updateRepeatIcon(final RepeatMode mode) {
        // Set or clear repeat indicator
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unknown modes show the plain repeat icon in the normal color, ONE_TRACK
            // swaps to the repeat-one icon, and ALL_TRACKS keeps the plain icon; each highlighted
            // mode ends with the highlight color.
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    // The second setColorFilter call below replaces this filter, so the icon keeps
                    // highlightColor in SRC_IN mode.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void showConfirmDialog(final String question,
                                   final DialogInterface.OnClickListener buttonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener and tell each other apart by the which argument, while
        // back or an outside tap reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, buttonListener)
                .setNegativeButton(android.R.string.no, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Hide/show the right playing/paused buttons
        // NB: pause is shown only while this playlist is selected and playing
        final boolean showPause = playing && isPlayingThisPlaylist();
        // Update the play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of the two buttons is visible afterwards; for example playing=true while the
        // service plays another screen's playlist still shows Play here.
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        // Update the pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Returns true if s is non-null and != lastBadHtml
    private boolean isNewBadHtml(final String s) {
        // Example: with lastBadHtml null, any non-null uri returns true; once it equals a stored
        // value that uri returns false, and a null uri always returns false.
        final boolean result = s != null && !s.equals(lastBadHtml);
        return result;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen;
     * onActivityResult with code 50 re-checks and continues into the storage step.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int index) {
        // save parameters during permission handling
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Ask the user to let us change settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry,
                        // and request code 50 routes the return to onActivityResult.
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        startActivityForResult(intent, 50);  // return here
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Report an action accomplished, error, etc. to the user
    private void showToast(final String s) {
        // Null or empty messages are dropped, so callers can pass an optional message without
        // checking it.
        if (s != null && s.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // Typically called in onToolbarSwatchReady to update current color of toolbar
    // (if color == -1 then use the color of the app's "toolbar_theme")
    private void applyToolbarTheme(final int color) {
        // Calculate the "highlight color"
        if (color == -1) {
            // Fall back to default
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            // With -1 the highlight falls back to the primary text color of the app's toolbar
            // theme; if that theme attribute does not resolve, the previous highlightColor stays.
            if (toolbarThemeResId != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            // Any other value is used as the highlight color directly, as onToolbarSwatchReady
            // does with its theme color.
            highlightColor = color;
        }

        // Calculate the "normal color"
        normalColor = highlightColor; // safe default
        // The normal color starts as the highlight and is then replaced by the toolbar theme's
        // secondary text color, with the highlight passed in as that lookup's fallback.
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), highlightColor);
        }

        // Set highlight color on play, pause buttons
        View view = findViewById(R.id.play);
        // These casts require the play, pause, prev and next ids to be ImageView subclasses, which
        // ImageButton is.
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Set highlight color on track title, time
        view = findViewById(R.id.track_title);
        if (view != null) {
            final TextView textView = (TextView)view;
            textView.setTextColor(highlightColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            final TextView textView = (TextView)view;
            textView.setTextColor(highlightColor);
        }

        // Set highlight color on previous, next buttons
        view = findViewById(R.id.prev);
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Set norm color on playlist mode, repeat icons
        view = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat icons get the normal color here, but updateShuffleIcon and
        // updateRepeatIcon re-tint them with the highlight whenever their mode is on.
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set highlight color on total time
        view = findViewById(R.id.time_total);
        if (view != null) {
            final TextView textView = (TextView)view;
            textView.setTextColor(highlightColor);
        }
    }

    // Set selected track as sound of specified type (ringtone, notification or alarm)
    // NB that calling service is started here because this Activity may go away
    private void setTrackAsSound(final int index, final int type) {
        // Is there external storage mounted?
        final String storageStatus = Environment.getExternalStorageState();
        // Sound files go to external storage, so without a mounted volume the request stops with a
        // long toast naming the sound type.
        final boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageStatus);
        // Ringtones are stored in external storage.
        // No sense setting one w/o it!
        if (!mediaMounted) {
            // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
            // only RingtoneManager constants may reach this method.
            final String typeName = getSoundTypeName(type);
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Set track as ringtone
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast
            // instead of an exception.
            if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            if (item != null) {
                // Live streams have no file to copy, and ringtones need phone hardware;
                // notification and alarm sounds skip the phone check.
                if (item.type.isLive()) {
                    // Can't set live stream as sound.
                    final String typeName = getSoundTypeName(type);
                    final String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set ringtone w/o phone hardware
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The item, the playlist's folder and the sound type travel in the intent,
                    // because the service may keep working after this activity is gone.
                    final Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    service.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Set total playback time
    private void setTotalTimeText(final String time) {
        // The view is looked up once and reused; if the layout lacks it the text is silently
        // dropped.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    // Set current playback position
    private void setCurrentTimeText(final String time) {
        // Same lazy lookup as the total time; the blink timer also acts on this cached view.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    // Play selected track
    private void playTrackAt(final int index) {
        // Select the track
        if (playlist != null) {
            // The selection moves even when the service is not yet bound, so the list highlights
            // the chosen track right away.
            playlist.setCurrentIndex(index);
        }
        // The track is read through the adapter, which holds the playlist refreshTrackList gave
        // it; with no adapter yet nothing is played.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // When the service is not yet connected nothing is started or bound here; the user's tap
        // has only moved the selection.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); // sync audio service to current playlist
            audioService.startIndex = 0;
            final boolean autoStart = false;
            // Auto-play is turned off because the explicit play intent below carries the track
            // index to start.
            audioService.setAutoPlay(autoStart);
            // Now send intent as for play button
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
            // Set parameters
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            // Start service with these parameters
            startService(intent);
            // Look up the track title view again on next update
            titleView = null;
            // Bind it if needed
            if (!serviceBound) {
                // Normally already bound by onStart; this path binds again when the connection was
                // lost, and playerConnection updates the seek bar once connected.
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Return true if playing track(s) in the current playlist
    private boolean isPlayingThisPlaylist() {
        // Uses isSameAs rather than identity, so a freshly loaded copy of the same playlist still
        // counts as playing this list.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) result = true;
        }
        return result;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Get name of type (from RingtoneManager.TYPE_*)
    private String getSoundTypeName(final int type) {
        // Maps a RingtoneManager type to its localized name for messages; any other value throws
        // IllegalArgumentException.
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
            break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
            break;
            default: {
                // Bad argument
                final String message = "Invalid type: " + type;
                throw new IllegalArgumentException(message);
            }
        }
        return result;
    }

    // Set title of current track
    private void setTrackTitleText(final String title) {
        // statusText is updated before the lookup, so it is saved in the bundle even when the
        // title view is missing.
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    // Update playlist from web
    private void expandPlaylist() {
        // Start expanding web-server playlist using background service
        final Intent service = new Intent("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio269515_PlaylistManager.class);
        // Construct expanding playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same id string as the static playlist built in onCreate, and the modes come
        // from the stored preferences.
        expander.id = "Audio269515/playlist_752433_544913_269515";
        expander.source = PlaylistSource.AUTOMATIC;
        final ShuffleMode shuffleMode = this.getShuffleMode();
        expander.shuffleMode = shuffleMode;
        final RepeatMode repeatMode = this.getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.className = this.getClass().getName();
        // No tracks are added here; the service receives the four resource array ids through the
        // extras below and expands the list from them.
        final Playlist newPlaylist = expander.build();
        // Set current playlist for the service to use
        Audio269515_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // Set up parameters for expanding path playlist
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio269515_track_files);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio269515_track_titles);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio269515_track_descriptions);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio269515_track_types);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                          "Audio269515_playlist.json");
        // Save the now-expanded playlist
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                          true);
        // Start it going...
        startService(service);
        // Show progress in action bar (this will be cancelled after playlist received)
        showRefreshIndicator();
    }

    // Update view of track list
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later refreshes only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio269515));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                        .getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restores the first fully visible row saved by savePlaybackPosition under
            // "listIndex", defaulting to row 0.
            final SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
            if (activityPreferences != null) {
                int lastIndex = activityPreferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
            }
            // Track 0 starts only if the service is stopped, or paused on a different playlist, so
            // a paused track of this same list is not replaced.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                final boolean changeTrack = audioService.isStopped() ||
                        (audioService.isPaused() && !isSameAs);
                if (changeTrack) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Get last user preference for repeat mode, default to off
    private RepeatMode getRepeatMode() {
        // RepeatMode.valueOf throws for an unknown stored name, and a successful read is never
        // null, so the fallbacks below apply only when the preference file is unavailable; with
        // nothing stored the result is OFF.
        RepeatMode result = null;
        SharedPreferences appPreferences = this.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            result = RepeatMode.valueOf(
                    appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // If no preferences, check playlist or default to OFF
        if (result == null) {
            if (playlist != null) result = playlist.repeatMode;
            else if (audioService != null) result = audioService.getRepeatMode();
            else result = RepeatMode.OFF;
        }
        return result;
    }

    // Get last user preference for shuffle mode, default to sequential
    private ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: a stored "SHUFFLE" returns SHUFFLE, nothing stored returns
        // SEQUENTIAL, and a bad stored name makes valueOf throw.
        ShuffleMode result = null;
        SharedPreferences appPreferences = this.getSharedPreferences(
                "com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            result = ShuffleMode.valueOf(
                    appPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        // If we couldn't get preference...
        if (result == null) {
            if (playlist != null) result = playlist.shuffleMode;
            else if (audioService != null) result = audioService.getShuffleMode();
            else result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // Save scroll position in list and current track index
    private void savePlaybackPosition() {
        // Without a layout manager nothing is saved, not even the playback state.
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a layout pass, so row 0 is
            // stored instead.
            if (lastVisible == -1) lastVisible = 0;
            final SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
            if (activityPreferences != null) {
                final SharedPreferences.Editor editor = activityPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex",  lastVisible);
                    if (playlist != null) {
                        // The playback state's enum name and the current index are stored per
                        // activity alongside the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        int current = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSystemSettings() {
        boolean result;
        // Write-settings permission exists only from Android M on; older versions grant it with
        // the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean isPhoneAvailable() {
        boolean result = true;  // will only return false if we can detect hardware
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet; a
            // missing TelephonyManager keeps the default true.
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }
        return result;
    }

    // show progress in action bar to show it's working...
    private void showRefreshIndicator() {
        // Without a menu item yet the request is recorded in startProgressWhenReady, and
        // onCreateOptionsMenu calls back here once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // hide progress in action bar
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also cancels any deferred request, so a menu built later will not show stale progress.
        startProgressWhenReady = false;
    }

    // Update seekbar to agree with player state
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the field and the view may
        // have been recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar stays disabled while no service is bound or the service plays a different
            // playlist, so seeking cannot affect another screen's audio.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set playing time and position
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Set playback position
                    final int result = audioService.getPosition();
                    if (result != -1) {
                        seekBar.setProgress(result);
                        setCurrentTimeText(TimeFormatter.format(result));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set total playing time
                    final int duration = audioService.getDuration();
                    if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
                    else setTotalTimeText("0:00");
                    // If still playing, queue to update seekbar progress in 1 second
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; only changes made by the user seek,
                // while progress set by the code above is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If user changed position, go to that position
                        if (fromUser && audioService != null) {
                            // Do not seek if user is listening to another playlist!
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follows the service's current playing state at the
                // moment of this update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager through its static slot and asks it to
     * write the playlist file in the background.
     */
    private void savePlaylistFile() {
        // Start saving the playlist file in background
        final Intent service = new Intent("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.action.SAVE",
                null, this,
                Audio269515_PlaylistManager.class);
        service.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                          "Audio269515_playlist.json");
        // Put it where background service can see it
        Audio269515_PlaylistManager.setCurrentPlaylist(playlist);
        // Set it going
        startService(service);
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens until the service is bound; a service with no playlist receives the new
        // one directly below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isSameInstance tests object identity, so this asks whether the service is still
                // holding the activity's previous playlist object.
                final boolean isPlayingThisPlaylist = servicePlaylist.isSameInstance(playlist);
                // If playing different playlist, try to find same track
                if (!isPlayingThisPlaylist) {
                    // Leave the service alone if it plays an unrelated playlist
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing an unrelated playlist keeps it and is not handed the
                        // new one.
                        return;
                    }
                    // When the service's index no longer points at its current item, the item is
                    // looked up in the new list first by item and then by uri; for example a track
                    // moved from index 3 to 5 is still found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If index not pointing at the service's current track, search for it
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copying the state keeps the new list's play and pause display in line with what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored, so only a real row starts playback.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {

        // Context menu shows track Info, Ringtone (only if there is a phone),
        // Notification, Alarm, and Share... unless support is disabled
        if (playlist != null && playlist.isValidIndex(index)) {
            // Each item's id is the track index and its group id is the action code
            // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
            // share.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature flag and phone hardware; the other sound
            // entries depend only on their flags.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio269515_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability for the "material" style.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSetAs; the user's
        // answer is re-read with canWriteSystemSettings rather than taken from resultCode.
        switch(requestCode) {
            // Did the user grant WRITE_SETTINGS? If so, retry setting the sound
            case 50:
                boolean hasPermission = canWriteSystemSettings();
                if (hasPermission) {
                    // yes. Retry
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues into the storage-permission step, which may prompt again
                        // before the sound is set.
                        requestStorageThenSetAs(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear pending ringtone index
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the Play, Pause, Stop, Previous, Next, shuffle and repeat buttons
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service and sends its current index; with
            // no playlist it sends 0, and with no bound service the tap does nothing.
            if (id == R.id.play) {
                // Start the playing service to play the current audio track
                if (audioService != null) {
                    audioService.setPlaylist(playlist); // sync audio service to current playlist
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // Go
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to it as intents; otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                final ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between the two modes, and the toast states the new one.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    // turn on shuffle mode
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string
                            .audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string
                            .audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through OFF, ONE, ALL
                final RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
                // moves to ALL_TRACKS with the repeating_all_songs toast.
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
                    default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result;
        // The menu item id carries the track index set in onCreateItemContextMenu, and -1 is
        // treated as a cancel passed to the base class.
        final int index = item.getItemId();
        if (index == -1) { // cancel
            result = super.onContextItemSelected(item);
        } else {
            result = true; // processed here
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    // Setting a sound takes two permissions in order: write settings first, then
                    // storage, with the same request code passed through both steps.
                    if (ringtoneEnabled) {
                        // make sure we have permission
                        if (canWriteSystemSettings()) {
                            requestStorageThenSetAs(1, index);
                        } else {
                            requestWriteSettingsThenSetAs(1, index);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        // make sure we have permission
                        if (canWriteSystemSettings()) {
                            requestStorageThenSetAs(2, index);
                        } else {
                            requestWriteSettingsThenSetAs(2, index);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        // make sure we have permission
                        if (canWriteSystemSettings()) {
                            requestStorageThenSetAs(3, index);
                        } else {
                            requestWriteSettingsThenSetAs(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Shares the selected track's description as plain text through the system
                        // chooser; errors show a toast and no chooser.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String artistAndTitle = describeTrack(audioItem);
                                // If empty, just get a "you are listening to [app]"
                                if (artistAndTitle.length() == 0) {
                                    artistAndTitle = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appLabelRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Show the Android system 'share' activity
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // track info
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final boolean isLive = audioItem.type.isLive();
                            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch
                            // for this pending item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: // download track and play it
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live items can be downloaded; the bound service is
                        // called directly with auto-play on for this action.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            boolean cacheByServiceOk = audioCacheService != null;
                            if (cacheByServiceOk) {
                                audioCacheService.download(audioItem.uri, false, true);  // auto-play
                            } else {
                                // cache service not running. launch it
                                final String action = "com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD";
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // start intent carrying the uri and the auto-play flag.
                                final Intent intent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                }
                break;
                case 12: // download now
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Same rules as the download-and-play action, but with auto-play off.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            boolean cacheByServiceOk = audioCacheService != null;
                            if (cacheByServiceOk) {
                                audioCacheService.download(audioItem.uri, false, false);  // no auto-play
                            } else {
                                // cache service not running. launch it
                                final String action = "com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD";
                                final Intent intent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13: // cancel download
                {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Both play and stream go through playTrackAt; the player decides from the item
                // how to play it.
                case 14: { // play track
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15: { // stream
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: { // Pause
                    // Pausing and stopping apply only when this playlist is the service's and the
                    // chosen row is its current track, so a menu on another row does nothing.
                    if (audioService != null && playlist != null) {
                        final boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
                        final boolean pausePlaying = isSelected && playlist.isCurrentIndex(index);
                        if (pausePlaying) {
                            audioService.startIndex = 0;
                            final boolean autoStart = false;
                            audioService.setAutoPlay(autoStart);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        final boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
                        final boolean stopPlaying = isSelected && playlist.isCurrentIndex(index);
                        if (stopPlaying) {
                            audioService.startIndex = 0;
                            final boolean autoStart = false;
                            audioService.setAutoPlay(autoStart);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18: { // Reset position
                    if (audioService != null && playlist != null) {
                        // The current track is also sought to 0 in the player; for any other track
                        // only the stored cache progress is reset, which needs the cache service.
                        boolean succeeded = false;
                        boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
                        boolean resetPlayingTrack = isSelected && playlist.isCurrentIndex(index);
                        if (resetPlayingTrack) {
                            final boolean autoStart = false;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(autoStart);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            succeeded = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                succeeded = true;
                            }
                        }
                        // The list is redrawn only when a reset happened, so row progress
                        // indicators update.
                        if (succeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: { // delete cached file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean cacheByServiceOk = audioCacheService != null;
                            // Deleting uses the bound cache service when present, else a DELETE
                            // start intent with the uri.
                            if (cacheByServiceOk) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // cache service not running. launch it
                                final String action = "com.velvavo.lgusndapplroffln.AudioCache.action.DELETE";
                                final Intent intent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: { // must call super
                    // Unknown group ids go to the base class, which decides the return value.
                    result = super.onContextItemSelected(item);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class sets up the content view, so the views looked up below already exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269515_activity_title);

        // Add music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls are inflated into the stub; NO_ID lets the inflated view keep the id
        // from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        // Shuffle and repeat mode, too
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Set up the recycler view to use
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the whole view when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app's label
        if (appLabelRes == -1) appLabelRes = AppInfo.getLabelResource(this);

        // track metadata info across screen flips
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state; onPrepareDialog puts it back into the views when
        // the dialog system reshows the dialog.
        if (savedInstanceState != null) {
            // Restore metadata track info dialog, if present
            // Set them into text fields in the onPrepareDialog() override
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Retrieve item to show metadata for
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running before recreation; it restarts when
            // dialog 3 is prepared again.
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // text to display as the track title
            statusText = savedInstanceState.getString("StatusText");
            // Showing the restored title early avoids a blank title line until the service sends
            // new text.
            if (statusText != null) setTrackTitleText(statusText);
            // Display a "processing" indicator in the action bar?
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Do we need the "Refresh" action button?
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared here and only read afterwards, so no saved state can make a new activity start
        // playback by itself.
        refreshPending = false;
        // A background load or expansion already running will deliver its result by broadcast, so
        // a new one is started only when the manager is idle.
        if (!Audio269515_PlaylistManager.isLoadingOrExpanding(this)) {
            // if playlist supports expanding, display "Refresh" action button
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269515_track_types, R.array
                    .Audio269515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // update menu later
                // Example: a normal start allows a saved file up to 86400000 ms old, while a
                // restored track-info dialog or fetch passes 0.
                final boolean recentlyViewed = (!showingTrackInfo) && (!gettingTrackInfo);
                loadPlaylistWithMaxAge(recentlyViewed ? 86400000L : 0L);
            } else {
                // build static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the four resource arrays, with
                // addTracks returning the expander used from here on.
                expander.id = "Audio269515/playlist_752433_544913_269515";
                expander = expander.addTracks(this,
                        R.array.Audio269515_track_files,
                        R.array.Audio269515_track_titles,
                        R.array.Audio269515_track_descriptions,
                        R.array.Audio269515_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                final ShuffleMode shuffleMode = this.getShuffleMode();
                expander.shuffleMode = shuffleMode;
                final RepeatMode repeatMode = this.getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // The list is shown right away because no background result is awaited.
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag and refresh action are worked out here; after
            // recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269515_track_types, R.array.Audio269515_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running, the refresh progress is shown, or deferred until the
            // menu exists.
            boolean saving = Audio269515_PlaylistManager.isExpanding(this);
            if (saving) {
                showRefreshIndicator();
            }
        }

        // wire up device volume control buttons to Music stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads
        final LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads attach to the content layout's root view.
        AdHelper.attach(this, rootView);

        // Save last display rotation
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null) lastRotation = display.getRotation();

        // default color as fallback
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while fetching it;
        // other ids go to the base class.
        switch (id) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                         .setCancelable(true)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialog, int which) {
                                 // OK and cancel both clear the flag, so a later recreation does
                                 // not reshow the dialog.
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
            }
            break;
            case 3: { // getting track info
                // Indeterminate because none of the fetch tasks report progress; cancelling stops
                // a running loader and discards the dialog so the next fetch builds a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling after the loader finished does nothing here, because
                        // showTrackInfo has already cleared trackInfoLoader.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu resource defines share, refresh, shuffle and repeat entries, which are kept or
        // removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Support Share action?
        if (showShareAction) {
            // The share item is pinned to the action bar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Add "Refresh" action button if this playlist supports it
        if (needRefreshAction) {
            // The refresh item is kept, and a request recorded before the menu existed is
            // replayed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped so it no longer runs after the activity is destroyed.
        blinkTimer.stop();

        // If metadata loader in progress, cancel it
        if (trackInfoLoader != null) {
            // A running fetch is cancelled with interruption so its listener does not show a
            // dialog on a destroyed activity.
            trackInfoLoader.cancel(true /* interruptIfRunning */);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped; onStop has already unbound the connection.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        final int itemId_ = item.getItemId();
        // The stop item sends a stop intent only when the service is bound, but counts as handled
        // either way.
        if (itemId_ == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (itemId_ == R.id.repeat_mode_all) {
            // Each repeat menu choice applies only with a playlist loaded; otherwise the item
            // falls through to the base class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null); // no message
                result = true;
            }
        } else if (itemId_ == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null); // no message
                result = true;
            }
        } else if (itemId_ == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null); // no message
                result = true;
            }
        } else if (itemId_ == R.id.shuffle_mode_off) {
            // Turn shuffle off
            setShuffleMode(ShuffleMode.SEQUENTIAL, null); // no message
        } else if (itemId_ == R.id.shuffle_mode_on) {
            // Turn shuffle on
            setShuffleMode(ShuffleMode.SHUFFLE, null); // no message
        } else if (itemId_ == R.id.goto_current_track) {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId_ == R.id.refresh) {
            // Reload the playlist
            savePlaybackPosition(); // save last visible list entry
            // The list position is saved first so refreshTrackList can scroll back after the new
            // playlist arrives.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId_ == R.id.share) {
            // Share current track, if playing, else the selected track (as text/plain)
            String artistAndTitle = "";
            // Prefers the service's now-playing text, skipping the placeholder no_track string,
            // and appends the uri of a remote current item.
            if (audioService != null && audioService.hasTrack()) {
                // Get artist and title if any
                artistAndTitle = audioService.getNowPlayingText();
                if (artistAndTitle != null && artistAndTitle.length() > 0 && !artistAndTitle
                        .equals(getString(R.string.no_track))) {
                    artistAndTitle = getString(R.string.listening_to, artistAndTitle);
                } else artistAndTitle = "";
                // Add the track's address if it has one to share
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (artistAndTitle.length() > 0) artistAndTitle += " ";
                    artistAndTitle += audioItem.uri;
                }
            } else {
                // With nothing playing, the playlist's current item is described through
                // describeTrack.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    artistAndTitle = describeTrack(playlist.getCurrentItem());
                }
            }
            // If empty, just get a "you are listening to [app]"
            if (artistAndTitle.length() == 0) {
                artistAndTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
            startActivity(sendIntent);
            result = true;
        }
        // The base class is asked only when this method did not already handle the item.
        if (result || super.onOptionsItemSelected(item)) {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause records the scroll row and current track while the activity can still be
        // stopped or killed.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 2 refills from the trackInfo fields; dialog 3 starts the fetch that ends in
        // showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Skipped when the flag is off or the view was never inflated, so a stale dialog
                // keeps its old text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                        else textView.setText(getString(R.string.track_has_no_title));
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row hides heading, divider line and text together; for example
                    // an empty artist hides all three artist views.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to the position restored from bundle or 0 if none
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out,
                                // when the scroll view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            break;
            case 3: { // getting track info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata over the network through
                    // MetadataFetchTask, gated by isNewBadHtml; when that check fails the dialog
                    // opens with empty metadata at once.
                    if (item.type.isLive()) {
                        final boolean okToGetTrackInfo = isNewBadHtml(item.uri);
                        if (okToGetTrackInfo) {
                            // Save what we are fetching info for on UI thread!
                            pendingTrackInfoItem = item;
                            final MetadataFetchTask.ResultListener listener
                                    = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onError(final String html, final int code) {
                                }

                                @Override
                                public void onResult(final AudioResult metadata) {
                                    // onResult may come from the task's own thread, which
                                    // showTrackInfo handles by posting to the handler.
                                    showTrackInfo(item, metadata);
                                }
                            };
                            final MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                            trackInfoLoader = infoTask;
                            final String syncURL = item.uri;
                            infoTask.execute(syncURL);
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        // Save what we are fetching info for on UI thread!
                        pendingTrackInfoItem = item;
                        // Local tracks use a listener that ends the wait by calling showTrackInfo
                        // for the pending item.
                        final TrackInfoListener listener = new TrackInfoListener()  {
                            @Override
                            public void onTrackInfo(final AudioResult trackInfo) {
                                showTrackInfo(item, AudioResult.empty());
                            }
                        };
                        // Asset paths are joined with the playlist folder; for example folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoLoader = infoTask;
                            try {
                                String syncURL = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    syncURL = folder + "/" + syncURL;
                                AssetFileDescriptor fd =
                                        getAssets().openFd(syncURL);
                                infoTask.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the empty info dialog is posted to the handler instead.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final Runnable initRunnable = new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, AudioResult.empty());
                                        }
                                    }; // end initRunnable
                                    handler.post(initRunnable);
                                }
                            }
                        } else {
                            // Other local items are read from their uri by FileInfoTask.
                            final FileInfoTask infoTask = new FileInfoTask(listener);
                            trackInfoLoader = infoTask;
                            final String syncURL = item.uri;
                            infoTask.execute(syncURL);
                        }
                    } // local file
                } else {
                    // Without a pending item the progress dialog is removed and an error toast is
                    // shown, both posted to the UI thread.
                    final Handler errorHandler = handler;
                    if (errorHandler != null) {
                        final Runnable errorRunnable = new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                final String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio269515.this, message, Toast.LENGTH_LONG).show();
                            }
                        }; // end errorRunnable
                        handler.post(errorRunnable);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) { // sub-menu is present
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode.
                final int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) { // sub-menu is present
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Checks the repeat submenu entry for the stored mode; unknown modes check "off".
                switch(repeatMode) {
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
                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        final boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    // Handle request for permission to write storage
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 match the ones requestStorageThenSetAs passes; an empty result array
            // means the prompt was cancelled and nothing is set.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // permission was granted! re-call operation
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                // must call super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared for every code, including ones passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; the ads are refreshed in the same
        // case.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audio269515_PlaylistManager.getStatus(this);
            // An EXPANDED status re-expands the list, while SAVED reloads the file with the same
            // maximum age onCreate uses for a fresh load.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final long allowedAgeMilliseconds = 86400000L;
                loadPlaylistWithMaxAge(allowedAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item goes in only while a fetch is running, so onCreate restarts a fetch
        // only in that case.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // Display a "processing" indicator in the action bar?
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        // Is the "Refresh" action needed?
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        // Current track title text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read fresh on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Marking the request before bindService prevents a second bind while the first
            // connection is still pending.
            serviceBindRequested = true;
            // Initialize a new intent to start the audio service (if not already started)
            final Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
                    null, this, AudioService.class);
            // The START action intent with player type 0 binds and, through BIND_AUTO_CREATE,
            // creates the playback service if it is not running.
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection opens this activity's cache
        // session.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The playback service's five broadcasts feed AudioServiceReceiver, which acts only
            // while this playlist is playing.
            final IntentFilter filter =
                    new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new AudioServiceReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the service's receiver
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, filter);
        }

        // Register to be told ringtone is set
        if (setRingtoneReceiver == null) {
            // Action can be success or error
            final IntentFilter filter = new IntentFilter(
                    "com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new SetRingtoneReceiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the service's receiver
            if (setRingtoneReceiver != null)
                this.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listen for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // (loaded, not loaded, saved, expanded or error)
            final IntentFilter filter = new IntentFilter(
                    "com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Covers the load, expansion, save and error outcomes of the playlist manager.
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new PlaylistManagerReceiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the service's receiver
            if (playlistManagerReceiver != null)
                this.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the seekbar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If playlist could be replaced, write it out
        if (playlistExpandable) {
            // The file is written only when the manager is not already saving or expanding, so two
            // writes of the same file are not started.
            final boolean saveSync = Audio269515_PlaylistManager.isSavingOrExpanding(this);
            if (!saveSync) {
                savePlaylistFile();
            }
        }

        // Cancel cache state update task if in-progress
        if (cacheStateTask != null) {
            // Cancelling with interruption stops the cache pass before the cache connection it
            // reads is unbound.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            // Both bind flags are cleared so onStart performs a fresh bind next time.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the AudioServiceReceiver
        if (audioServiceReceiver != null) {
            // Receivers are unregistered here, so no broadcast reaches a stopped activity.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes updateSeekBar and setTrackTitleText look the views up
        // again after restart.
        titleView = null;
        seekBar = null;
        // Any visible refresh progress is hidden while the activity is stopped.
        hideRefreshIndicator();
    }

    // Apply the swatch color to the music controls and derive the control colors
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int themeColor) {
        // -1 means no swatch color, so the controls keep their background, but the theme color is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout appToolBar = (LinearLayout) findViewById(R.id.music_controls);
            if (appToolBar != null) appToolBar.setBackgroundColor(this.toolbarColor);
        }
        // The theme color feeds applyToolbarTheme, which derives the highlight and normal colors
        // of the controls.
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity's layout is set through this override.
        setContentView(R.layout.audio_main);
    }

    // Inner classes used with this activity

    /**
     * Updates the UI on audio service broadcasts (state, position, now-playing text, errors)
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            final String action = intent.getAction();
            // Ignore changes in player status for a playlist other than this one
            if (isPlayingThisPlaylist()) {
                final RecyclerView.Adapter adapter; // playlist adapter
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    final String newState = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or names no PlaybackState.
                    final PlaybackState playbackState = PlaybackState.valueOf(newState);
                    // Preparing shows the new title, shows Pause and resets the time to 0:00,
                    // stopping any blink left from a pause.
                    if (playbackState == PlaybackState.Preparing) {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            // stop blinking time
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            // stop blinking time
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } else if (playbackState == PlaybackState.Paused) {
                        // Paused shows Play and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                    } else if (playbackState == PlaybackState.Stopped) {
                        // Reset track position to beginning.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        // Stopped resets the position, shows Play, stops blinking and blanks the
                        // title unless it already shows no_track.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        // Display Play, hide Pause button
                        updatePlayPauseButtons(false);
                        // stop blinking time
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    // In any case, tell list display to refresh
                    adapter = recyclerView.getAdapter();
                    // The list is redrawn on every state change so each row shows its play state.
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Display new seekbar position even when media player is paused
                    if (seekBar != null) {
                        // Position updates arrive even while paused, so the bar follows seeks made
                        // elsewhere.
                        final int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // If called with no track info, show "no track playing".
                    String statusText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; for a stopped service a
                    // non-placeholder title is blanked instead.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        final PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == PlaybackState.Stopped) {
                            if (Audio269515.this.statusText != null && !Audio269515.this.statusText.equals(
                                    getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    setTrackTitleText(statusText);
                } else if("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a missing message leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    // Set error message into text line
                    if (errorMessage != null)
                        setTrackTitleText(errorMessage);
                }
            } // isPlayingThisPlaylist
        } // end onReceive
    }

    /**
     * Receives and discards every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignore
        }
    }

    /**
     * Refreshes the cache states of the playlist's items in the background.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads playlist and services through it.
         */
        Audio269515 activity;
        @Override
        protected final Object doInBackground(final Object[] args) {
            // Becomes true whenever an item's cache record changes, so onPostExecute redraws the
            // list only then.
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When cleanupCache is off, stillCached stays false, so every item marked
                // downloaded is marked not downloaded.
                final boolean cleanupCache = CacheSettings.isCacheEnabled();
                final boolean cacheAhead = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when this playlist is selected;
                    // otherwise an empty item matches nothing.
                    final AudioItem current = isSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    cacheloop:
                    for (int i = 0; i < count; i++) {
                        // Checked on each item, so onStop's cancel ends the pass between items.
                        if (isCancelled()) break cacheloop; // cancelled
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean onCurrentTrack = item.matches(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // Mark an item as NOT downloaded if its file is missing
                                if (cacheItem.downloaded) { // item says file has downloaded
                                    boolean stillCached = false;
                                    if (cleanupCache) { // check file if appropriate
                                        stillCached = activity.audioCacheService != null
                                                && uri != null && uri.length() > 0
                                                && (new File(activity.audioCacheService.getPath(uri))).exists();
                                    }
                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading without auto-play.
                                if (cacheAhead && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Only the current track can be playing or streaming
                                    if (!isSelected || !onCurrentTrack) {
                                        // A playing or streaming status on any item other than
                                        // this list's current track is reset to STOPPED.
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status is set from the service: streaming or
                            // playing while it plays, paused while paused.
                            if (isSelected && onCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked.
                    final int count = activity.playlist.size();
                    cacheloop:
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break cacheloop; // cancelled
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) { // item says file has downloaded
                                    boolean stillCached = false;
                                    if (cleanupCache) {
                                        stillCached = activity.audioCacheService != null
                                                && uri != null && uri.length() > 0
                                                && (new File(activity.audioCacheService.getPath(uri))).exists();
                                    }
                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Playlist _audioPlaylist = activity.playlist;
                if (_audioPlaylist != null) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // The flag is boxed because this raw AsyncTask passes results as Object.
            return new Boolean(result);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean b = (Boolean)result;
            // The list redraws only when the pass finished and changed something.
            if (!isCancelled() && b && activity.recyclerView != null) {
                // cache status possibly changed
                final RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the service be switched to the new playlist?
                final boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // syncWithService was computed before the field is replaced, so it compares the
                // service's list with the previous playlist.
                final RepeatMode repeatMode = Audio269515.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio269515.this.getShuffleMode();
                final Playlist newPlaylist = Audio269515_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the stored repeat and shuffle modes, then
                    // syncServicePlaylist aligns its current track with the service.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    Audio269515.this.updateShuffleIcon(Audio269515.this.getShuffleMode());
                    Audio269515.this.updateRepeatIcon(Audio269515.this.getRepeatMode());

                    // Sync playlist file on disk
                    savePlaylistFile();
                    // When the service had no playlist or held the previous one, it now plays from
                    // the loaded one.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update progress bar for actual playing state
                    updateSeekBar();
                    // After loading, a paused service on this list restarts the blinking time
                    // text.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist: expand it now
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Should the service be switched to the new playlist?
                final boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Same steps as a load, except the file is not saved here.
                final RepeatMode repeatMode = Audio269515.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio269515.this.getShuffleMode();
                final Playlist newPlaylist = Audio269515_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The expanded list replaces the field and gets the stored modes before the
                    // service sync.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    Audio269515.this.updateShuffleIcon(Audio269515.this.getShuffleMode());
                    Audio269515.this.updateRepeatIcon(Audio269515.this.getRepeatMode());

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                } // newPlaylist != null
                // Hidden even when no expanded playlist was available.
                hideRefreshIndicator();
            } else if ("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.velvavo.lgusndapplroffln.Audio269515.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING hides the refresh
                // progress.
                final String statusString = intent.getStringExtra(
                        "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusString);
                    // valueOf throws if the status string names no PlaylistStatus.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                        }
                        break;
                        default: {
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and the error broadcast are received, and neither changes the UI.
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no error

            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
