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

public class Audio269658
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar color other than -1 received by onToolbarSwatchReady; it becomes the control
     * bar background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in playerConnection; null until the first connection
     * and again after onDestroy, so callers test it before use. It is not cleared on unbind, so
     * serviceBound, not this field, tells whether the connection is live.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect callback or the
     * unbind in onStop; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service from the binder in cacheConnection; CacheSyncTask and the download, cancel,
     * progress and delete actions use it, with start intents standing in for download and delete
     * when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciliation started on each cache connection; onStop cancels it so its loop stops between
     * items and onPostExecute skips the redraw.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; reset to 0 for each new info, saved only
     * while the dialog is showing, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text of the info dialog sections; fillTrackInfo or the
     * file-info listener writes them, onPrepareDialog shows a section only when its string is
     * non-empty, and all six round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; set by the context
     * menu's info action, read by onPrepareDialog, cleared when the result arrives or the fetch is
     * cancelled, and saved as a parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live item whose metadata fetch gave AudioResult.empty(); isNewHtml returns
     * false for it, so asking again for that item shows empty metadata without a new fetch. A
     * successful fetch sets it back to null, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track list can be expanded by the playlist manager; it decides between loading
     * or expanding through the manager and building the list from resources, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    /**
     * Created in onCreate without a null check, so the layout must hold R.id.recycler; many
     * handlers call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is what saveListPosition stores and refreshAdapter scrolls
     * back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show progress; null before the menu
     * exists or when needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested while refreshMenuItem was null; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the list is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from when the info dialog is shown until its OK button or cancel; it is saved so
     * onCreate loads the playlist with a zero max age, and onPrepareDialog fills the view only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own track list. It may be a separate object from the service's list even when
     * isSameAs reports them equal, so changes reach the service only through explicit calls such
     * as setPlaylist and setShuffleMode.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;

    /**
     * The seek bar and view fields are looked up lazily and cached; onStop clears seekBar and
     * trackTitleView so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app's label resource, which names the app in share text.
     */
    int appLabelRes = -1;
    /**
     * Request code of a pending set-sound action: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. With pendingTrackIndex it survives the rationale dialog, the permission prompt and the
     * write-settings screen, and every end of that flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Tints for active controls and on-state indicators, and for off-state indicators; both start
     * at the same fixed value until applyColorScheme derives them from the theme or the toolbar
     * swatch.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * serviceBound marks a live player connection; serviceBindRequested marks a bindService call
     * already made, so onStart and playTrack do not bind twice while a connection is pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context menu entries are added and handled, and whether share appears
     * as a toolbar action; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; the info callbacks use it to
     * change dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Player connection: adopts the service, reconciles the two playlists and refreshes the
     * controls when the bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to its service, read through serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons before the playlists are compared, so a
            // paused track shows its position right away.
            updatePlayerState();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds an equal non-empty list, which the activity adopts so
            // both share one object and its current index; the service holds no list or an empty
            // one, which gets the activity's list; or it holds a different non-empty list, which
            // is left alone, so isPlaylistActive stays false. Autoplay is turned off so handing
            // over a list does not start playback by itself.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // A pending start plays track 0 only once the service is known.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: records the service, selects this screen's cache file and starts the sync
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file has to be selected before the sync task runs, as the task looks items
            // up by uri in the selected cache.
            cacheService.selectCache("Audio269658_cache.dat");
            // The cache records of the playlist's items are then reconciled with the selected cache.
            syncTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the recycler through this
            // reference.
            syncTask.activity = Audio269658.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Shows the view when blinkVisible is set and hides it otherwise, then flips the flag, so
        // each tick of the timer reverses the last; stopBlinking halts the timer and forces the
        // view visible.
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
     * Moves the seek bar and current time to the service's position and reschedules itself 1000 ms
     * later only while the service is playing, so pausing or stopping ends the chain at the next
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00.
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
     * Walks the activity's playlist off the main thread and corrects the cache service's per-uri
     * records; doInBackground returns whether anything changed, and onPostExecute redraws the list
     * only then, unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269658 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, before the loop.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player service the loop also fixes play-state markers; without one it
                // only clears stale download flags.
                if (activity.audioService != null) {
                    // playlistActive is true when the service plays an equal list; otherwise the
                    // empty placeholder item stands in as the current item.
                    boolean playlistActive = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ?
                                  activity.audioService.getCurrentItem()
                                  : AudioItem.empty();
                    int count = activity.playlist.size();
                    refresh = false;
                    // The cancelled check lets the cancel from onStop stop the walk between items.
                    for (int i = 0;
                            (i < count) && (!isCancelled());
                            i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack =
                                item.matches(currentItem);
                            // Tracks with no cache record skip these checks but can still get a
                            // play state below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is disabled
                                // or its file is gone; a record with caching on but no file at its
                                // cache path, and one whose file exists while caching is off, both
                                // become not downloaded.
                                if (cacheItem.downloaded
                                        && !(cacheAvailable && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                                // The state comes from the record read before setDownloaded, so
                                // clearing the download flag does not change which branch runs.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued track starts downloading when it
                                // is downloadable and not live; the two false arguments match the
                                // plain download action of the context menu.
                                if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLive())) {
                                        activity.cacheService.download(item.uri,
                                            false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && ((!playlistActive) || (!currentTrack))) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // active list's current one is left from earlier playback and
                                    // is reset to STOPPED.
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track of the active list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change otherwise. Each such write sets refresh, so an active
                            // playing or paused list always redraws.
                            if ((playlistActive) && (currentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the downloaded flags are checked, with the same rule
                    // as above.
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0;
                            (i < count) && (!isCancelled());
                            i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if ((activity.cacheService.hasItem(uri))
                                    && (activity.cacheService.getItem(uri).downloaded)
                                    && !(cacheAvailable && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // No playlist or no cache service: the task reports no change.
                refresh = false;
            }
            return new Boolean(refresh);
        }
    }

    /**
     * Builds share text of the form Title (Artist, Album, Year), dropping missing parts and their
     * separators. For title Song, no artist, album A and year 1999 the text is Song (A, 1999); a
     * remote item then gets a space and its uri appended. With no title the uri alone is used, or
     * an empty string. The result always passes through the listening_to format string.
     */
    private String describeTrack(AudioItem audio) {
        String description;
        if (audio != null) {
            description = audio.title;
            if ((description != null) && (description.length() > 0)) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean hasArtist = !((artist == null) || (artist.length() == 0));
                boolean hasAlbum = !((album == null) || (album.length() == 0));
                boolean hasYear = !((year == null) || (year.length() == 0));
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if ((hasArtist) || (hasAlbum || (hasYear))) {
                    description =
                        new StringBuilder(String.valueOf(description)).append(" (")
                            .toString();
                    if (hasArtist) {
                        description =
                            new StringBuilder(String.valueOf(description))
                                .append(artist).toString();
                        if (hasAlbum) {
                            description =
                                new StringBuilder(String.valueOf(description))
                                    .append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            description =
                                new StringBuilder(String.valueOf(description))
                                    .append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        description =
                            new StringBuilder(String.valueOf(description))
                                .append(album).toString();
                        if (hasYear) {
                            description =
                                new StringBuilder(String.valueOf(description))
                                    .append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        description =
                            new StringBuilder(String.valueOf(description))
                                .append(year).toString();
                    }
                    description =
                        new StringBuilder(String.valueOf(description))
                            .append(")").toString();
                }
                // Only titled items reach this; an untitled item already shows its uri.
                if (audio.isRemote()) {
                    if (description.length() > 0) {
                        description =
                            new StringBuilder(String.valueOf(description))
                                .append(" ").toString();
                    }
                    description =
                        new StringBuilder(String.valueOf(description))
                            .append(audio.uri).toString();
                }
            } else {
                String uri = audio.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audio.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the chosen track as a sound once external storage can be written. whichSound is both
     * the request code (1 ringtone, 2 notification, 3 alarm) and the key to the RingtoneManager
     * type. With the permission granted it acts at once; otherwise it asks, with a rationale
     * dialog first when the system calls for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestWriteStorageAndSetSound(final int whichSound,
                                                 final int listIndex) {
        // Stored first because the dialog buttons and the permission result run later and read
        // these fields.
        permissionRequestCode = whichSound;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg =
                    getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                                   int which) {
                            switch (which) {
                                // Yes asks for the permission with the stored code; any other
                                // button drops the pending request.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio269658.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showPermissionDialog(msg, buttonListener, cancelListener);
            } else {
                // The request code is whichSound, so onRequestPermissionsResult can tell which
                // sound type to set.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    whichSound);
            }
        } else {
            // Codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
            // to TYPE_ALARM, whose value is 4.
            switch (whichSound) {
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so nothing stays pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from its JSON file, passing the
     * maximum age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
            new Intent("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.LOAD",
                null, this,
                Audio269658_PlaylistManager.class);
        loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
            "Audio269658_playlist.json");
        loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields for a live item from its stream metadata. The comparison with
     * AudioResult.empty() is by reference, so that shared object marks a failed fetch. With a song
     * title the title reads item title, a blank line, then the song; the station block gets one
     * line each for online status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audio, AudioResult metadata) {
        if (metadata != null && metadata != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audio.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audio.title;
            }
            // A non-zero status selects the online string.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audio.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.description;
    }

    /**
     * Takes a fetch result and posts the dialog work to the handler so it runs on the main thread.
     * It closes the progress dialog, fills the fields, resets the scroll and shows the info
     * dialog, after clearing the task and pending item so a later save or cancel sees no fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem audio, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audio, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audio.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one whose fetch returned nothing; after a failed
     * fetch of a station's uri the same uri gives false, and a null uri always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * A file counts as cached only when the cache service is bound, the uri is non-empty and the
     * service's path for it exists on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded list to the player service while keeping its place. The callers here
     * store newPlaylist in the playlist field first, so the instance check is against the new
     * list. If the service holds another object for an equal list, its current track is found in
     * the new list; if it holds an unequal list, the method returns and the service keeps its own.
     * The service's playback state is copied onto the new list, which then replaces the service's
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused as is when it still points at the
                    // service's current item, which assumes the same position in the new list.
                    // Otherwise the current item is looked up in the new list, first by equality
                    // and then by uri; a track at index 4 that sits at index 5 after an insertion
                    // is found at 5.
                    int listIndex = serviceList.getCurrentIndex();
                    if (listIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            listIndex = newPlaylist.indexOf(audio);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(audio.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list; the new list is installed without any
            // index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE only retints, keeping whatever drawable is shown; SEQUENTIAL and any other value
     * restore the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator
                        .setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator
                        .setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator
                        .setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, reshuffling on
     * SHUFFLE, then updates the indicator, stores the mode name under PLAYLIST_MODE and shows the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list is reshuffled only when its order differs from the activity's list;
        // when both fields hold the same object, the reshuffle above already made the orders
        // equal, so that list is shuffled once.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || (!serviceList
                            .hasSameOrder(playlist)))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        // Mode 0 is MODE_PRIVATE; getShuffleMode and getRepeatMode read this same file, and commit
        // writes it synchronously before the toast.
        SharedPreferences settings =
            getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                    shuffle.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint and ALL_TRACKS the repeat icon in the active tint; anything else is drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils
                            .resolveColor(this,
                                R.attr.colorPrimary));
                    indicator.setColorFilter(activeTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's list directly,
     * redraws the indicator, stores the mode name under REPEAT_MODE and shows the message when one
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences settings =
            getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Yes and No share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                       DialogInterface.OnClickListener buttonListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, buttonListener).setNegativeButton(android.R.string.no, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the activity's
     * list is the one the service plays, play in every other case.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean saveVisibility = (playing) && (isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (saveVisibility) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (saveVisibility) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used on API 23 and later when the app may not write system settings, which setting a sound
     * needs. Yes opens the system screen for this package with request code 50; onActivityResult
     * checks again and continues with the storage step.
     */
    private void requestWriteSettingsAndSetSound(final int whichSound,
                                                  final int listIndex) {
        permissionRequestCode = whichSound;
        pendingTrackIndex = listIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showPermissionDialog(msg, buttonListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored; the toast is made once with empty text and then only has
     * its text replaced.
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
     * Derives the control colors and applies them. A customColor of -1 takes the primary text
     * color of the toolbar theme, any other value is used as is; the inactive color comes from the
     * theme's secondary text color, given the active one, and equals the active color when the
     * theme attribute resolves to 0. Buttons, title and times get the active tint, the shuffle and
     * repeat indicators the inactive one.
     */
    private void applyColorScheme(int customColor) {
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTintColor =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTintColor = customColor;
        }
        inactiveTintColor = activeTintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor =
                ThemeUtils
                    .getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                        activeTintColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTintColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTintColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTintColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a long toast (duration 1 is Toast.LENGTH_LONG)
     * for the first that fails: storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio. When all pass it starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // The literal equals Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audio = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audio = playlist.getItem(trackIndex);
                }
                if (audio != null) {
                    if (audio.type.isLive()) {
                        int duration = 1;
                        // getSoundTypeName names the type in the message and throws for anything
                        // but the three RingtoneManager constants, which every caller here passes.
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                new Object[]{getSoundTypeName(soundType)});
                        Toast.makeText(this, message, duration)
                            .show();
                    } else if ((!hasTelephony())
                            && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        int duration = 1;
                        Toast
                            .makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                duration).show();
                    } else {
                        Intent setIntent =
                            new Intent(this, SetRingtoneService.class);
                        setIntent
                            .putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM",
                                audio);
                        setIntent
                            .putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setIntent
                            .putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setIntent);
                    }
                } else {
                    int duration = 1;
                    Toast
                        .makeText(this,
                            R.string.error_could_not_get_selected_item,
                            duration).show();
                }
            } else {
                int duration = 1;
                Toast.makeText(this, R.string.error_no_playlist, duration)
                    .show();
            }
        } else {
            int duration = 1;
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getSoundTypeName(soundType)});
            Toast.makeText(this, message, duration).show();
        }
    }

    private void setTotalTimeText(String highLow) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(highLow);
        }
    }

    /**
     * Marks listIndex current on the activity's list, takes the item from the adapter, and only
     * when both the item and the service exist hands the list to the service and starts it with a
     * play intent carrying TRACK_INDEX.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent i = new Intent(action, null, this, audioService.getClass());
            i.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", listIndex);
            startService(i);
            // Clearing the cached title view makes updatePlayerState look it up again and set the
            // title from the service's now-playing text.
            trackTitleView = null;
            // Not yet bound: the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    private void setCurrentTimeText(String mmSs) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(mmSs);
        }
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String id = "Audio".toLowerCase();
        return new StringBuilder(String.valueOf(id)).append("_event")
            .toString();
    }

    /**
     * Accepts RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4); any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * statusText is recorded even when the view is missing, so the text reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a list descriptor with this screen's id, automatic source, the saved modes and this
     * class's name but no tracks, stores it as the manager's current list, then asks the manager
     * to expand it from the four resource arrays and save it to the JSON file. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent loadIntent =
            new Intent("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio269658_PlaylistManager.class);
        Playlist.PlaylistExpander pe =
            new Playlist.PlaylistExpander(this);
        pe.id = "Audio269658/playlist_752433_544913_269658";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio269658_PlaylistManager.setCurrentPlaylist(pe.build());
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269658_track_files);
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269658_track_titles);
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269658_track_descriptions);
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269658_track_types);
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
                "Audio269658_playlist.json");
        boolean saveAfterLoading = true;
        loadIntent
            .putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                saveAfterLoading);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * otherwise swaps in the current list; it then scrolls to the row saveListPosition stored and
     * handles a pending start.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio269658));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is the activity's private file, the one saveListPosition writes;
            // row 0 is used when nothing was saved.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int savedIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // The flag is cleared whether or not track 0 was started, so a pending start is tried
            // at most once here.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
                // !playlistActive).
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF, and valueOf needs it to match a constant, which the
     * name() written by setRepeatMode ensures. The fallbacks to the list, the service and OFF run
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences settings =
            getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences settings =
            getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (settings != null) {
            shuffle = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, and, when a
     * list exists, its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the activity's list equals the service's by isSameAs; play and pause visibility,
     * seeking, previous and next, and every broadcast in AudioServiceReceiver depend on it.
     */
    private boolean isPlaylistActive() {
        boolean isActive = (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
        return isActive;
    }

    /**
     * Before API 23 there is no runtime check, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canModify = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModify = Settings.System.canWrite(this);
        }
        return canModify;
    }

    /**
     * Does nothing until the current time view has been looked up; after that it stops the timer
     * and leaves the view visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means no
     * phone radio, which hides the ringtone entry and blocks setting ringtones.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager tm =
            (TelephonyManager)getSystemService(
                "phone");
        if (tm == null) {
            hasPhone = true;
        } else {
            int phoneType = tm.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is remembered in progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again and enables it only when the service plays this activity's list.
     * With a track loaded, the bar's maximum is the duration, the title is set when the title view
     * has not been found yet, the times are filled (0:00 for -1), and the progress updater starts
     * while playing. A new seek listener and the play and pause state follow; any other case
     * disables the bar.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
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
                        // Only user drags seek, and only on the active list; the time text follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void requestPlaylistSave() {
        Intent saveIntent =
            new Intent("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.SAVE",
                null, this, Audio269658_PlaylistManager.class);
        saveIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
            "Audio269658_playlist.json");
        Audio269658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both indicators follow the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int listIndex) {
        // A negative index (RecyclerView.NO_POSITION is -1) is ignored.
        if (listIndex >= 0) {
            playTrack(listIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the list index, which onContextItemSelected reads back. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist != null) && (playlist.isValidIndex(listIndex))) {
            AudioItem audio = playlist.getItem(listIndex);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio269658_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources()
            .getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker about the "material" parent.
        boolean isReachable =
            parentReachability.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues with the storage step; if writing is still refused, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1)
                            && (pendingTrackIndex != -1)) {
                        requestWriteStorageAndSetSound(permissionRequestCode,
                            pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view id.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                case R.id.play:
                    // Hands the activity's list to the service and starts playing its current
                    // index, or 0 with no list, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent service = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        int playId = 0;
                        if (playlist != null) {
                            playId = playlist.getCurrentIndex();
                        }
                        service.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
                            playId);
                        service.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                            0);
                        startService(service);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent service = new Intent(audioService
                            .getPauseAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent service = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    }
                    break;
                // On the active list the service moves back; otherwise only the activity's list
                // moves its current index and the rows redraw, with nothing played.
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent service = new Intent(audioService
                            .getPreviousAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int duration = 1;
                        Toast.makeText(this, R.string.error_no_playlist,
                            duration).show();
                    }
                    break;
                // Same as previous, advancing with the MANUAL reason when the service is not
                // playing this list.
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent service = new Intent(audioService
                            .getNextAction(), null, this,
                            audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int duration = 1;
                        Toast.makeText(this, R.string.error_no_playlist,
                            duration).show();
                    }
                    break;
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    boolean on = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                    if (on) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for each.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list index set by onCreateItemContextMenu and the group id picks the
     * action; an id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        boolean handled = false;
        if (listIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs both system-settings writing and storage: the settings
                    // step comes first when missing, and its result flow continues with the
                    // storage step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSetSound(1, listIndex);
                        } else {
                            requestWriteSettingsAndSetSound(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSetSound(2, listIndex);
                        } else {
                            requestWriteSettingsAndSetSound(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSetSound(3, listIndex);
                        } else {
                            requestWriteSettingsAndSetSound(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the track's description as plain text, using the app's name when the
                    // description is empty; a missing item or list shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(listIndex);
                            if (audio != null) {
                                String description = describeTrack(audio);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                                }
                                shareIntent =
                                    new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent
                                    .putExtra("android.intent.extra.TEXT",
                                        description);
                            } else {
                                Toast
                                    .makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        1).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Info: the item is kept as pending and the progress dialog is shown;
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(listIndex);
                        if (audio != null) {
                            audio.type.isLive();
                            pendingTrackInfoItem = audio;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay: the cache service's third argument is true, matching the
                // AUTOPLAY extra of the intent used when the service is not bound. Live and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(listIndex);
                        if ((audio != null) && (audio.isDownloadable())
                                && (!audio.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false,
                                    true);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                    .putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
                                        audio.uri);
                                downloadIntent
                                    .putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download without autoplay, under the same conditions as above.
                case 12:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(listIndex);
                        if ((audio != null) && (audio.isDownloadable())
                                && (!audio.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false,
                                    false);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                    .putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
                                        audio.uri);
                                downloadIntent
                                    .putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; there is no intent path for it.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audio = playlist
                                .getItem(listIndex);
                            if (audio != null) {
                                cacheService.cancelDownload(audio.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause needs the active list and a valid index; the intent carries no index, so
                // the service pauses its own current track.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistActive = playlist.isSameAs(audioService
                                .getPlaylist());
                        if ((playlistActive)
                                && (playlist.isValidIndex(listIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent service =
                                new Intent(action, null, this,
                                    audioService
                                        .getClass());
                            startService(service);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistActive = playlist.isSameAs(audioService
                                .getPlaylist());
                        if ((playlistActive)
                                && (playlist.isValidIndex(listIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent service =
                                new Intent(action, null, this,
                                    audioService
                                        .getClass());
                            startService(service);
                        }
                    }
                    break;
                // Restart: on the active list the service seeks to 0 and the cached progress is
                // reset; on another list only the cached progress is reset. The rows redraw when
                // either happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean handledByService = false;
                        boolean playlistActive = ((playlist.isSameAs(audioService
                                .getPlaylist()))
                                && (playlist.isValidIndex(listIndex)));
                        if (playlistActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(listIndex);
                                cacheService.setProgress(uri, 0);
                            }
                            handledByService = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(listIndex);
                            cacheService.setProgress(uri, 0);
                            handledByService = true;
                        }
                        if (handledByService) {
                            RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(listIndex);
                        if (audio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent deleteIntent =
                                    new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent
                                    .putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
                                        audio.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, restores the saved state and picks the playlist source. When the manager
     * is idle, an expandable list is loaded from the saved file and a fixed one is built from the
     * resource arrays at once; while the manager is busy, its broadcast will deliver the list and
     * only the refresh state is set up. Colors start from the theme until the toolbar swatch
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269658_activity_title);
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            musicControlStub.setInflatedId(-1);
            View inflated = musicControlStub.inflate();
            if (inflated == null) {
                musicControlStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }
        // Set when the info dialog was open or an info fetch was in flight; it forces a fresh load
        // below.
        boolean resumePlayback = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                ((AudioItem)savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            resumePlayback = (showingTrackInfo)
                    || (pendingTrackInfoItem != null);
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            // The restored title is put back on the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // The manager is not loading, so this activity chooses the source itself.
        if (!Audio269658_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio269658_track_types,
                    R.array.Audio269658_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved lists up to one day old (86,400,000 ms) are reused; a max age of 0 when
                // info state was restored asks for a fresh load.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (resumePlayback)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed list: built synchronously from the resource arrays and shown at once, with
                // modes from preferences.
                Playlist.PlaylistExpander pe =
                    new Playlist.PlaylistExpander(this);
                pe.id =
                    "Audio269658/playlist_752433_544913_269658";
                Playlist.PlaylistExpander configured = pe.addTracks(this,
                    R.array.Audio269658_track_files,
                    R.array.Audio269658_track_titles,
                    R.array.Audio269658_track_descriptions,
                    R.array.Audio269658_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                playlist = configured.build();
                refreshAdapter();
            }
        } else {
            // A load is already running; on a first creation the flags are recomputed, while after
            // recreation the restored ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio269658_track_types,
                        R.array.Audio269658_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation again.
            if (Audio269658_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        LinearLayout content =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, content);
        Display display =
            ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyColorScheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog and 3 the indeterminate progress dialog
     * shown during an info fetch. Managed dialogs are created once per id and prepared on each
     * showDialog, and removeDialog(3) drops the progress dialog so it is made afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                                   int which) {
                            showingTrackInfo = false;
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progress =
                    new ProgressDialog(this);
                dialog = progress;
                String message =
                    getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling stops a running fetch and drops its pending item, so no info dialog
                // follows.
                DialogInterface.OnCancelListener progressCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    };
                progress.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an always-visible action, keeps or removes the
     * refresh item by needRefreshAction, and replays a refresh animation requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu,
            false);
    }

    /**
     * Stops the blink timer, cancels a running info fetch and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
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
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast
                        .makeText(this, R.string.no_current_track, 1)
                        .show();
                handled = true;
                break;
            // Saves the scroll position first, so the rebuilt adapter returns to it, then expands
            // the list again.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items act only when a list exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text unless it is the no_track string, with a
            // remote item's uri appended; without a loaded service track it describes the
            // activity's current item; with no text at all it uses the app's name.
            case R.id.share: {
                String description = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to,
                            new Object[]{title});
                    }
                    AudioItem audio = audioService
                            .getCurrentItem();
                    if ((audio != null) && (audio.isRemote())) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audio.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent =
                    new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT",
                    description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service =
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on each pause so refreshAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for the pending
     * item, or is removed through the handler when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView
                            .setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section, here artist and then album, year, station and description, has a
                // heading, a rule line and a text view: all three show when its string is
                // non-empty and are GONE otherwise.
                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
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
                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView
                        .findViewById(R.id.album_text);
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
                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView
                        .findViewById(R.id.year_text);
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
                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading =
                    trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to its content size, so an earlier call could
                        // lose the saved offset.
                        final ScrollView scroll =
                            (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
            final AudioItem audio = pendingTrackInfoItem;
            if (audio != null) {
                // Live items use stream metadata, other items the file's tags.
                if (audio.type.isLive()) {
                    // A uri whose last fetch came back empty is not fetched again; the dialog
                    // shows with empty metadata.
                    if (isNewHtml(audio.uri)) {
                        pendingTrackInfoItem = audio;
                        MetadataFetchTask.ResultListener receiver =
                            new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onResult(
                                        AudioResult metadata) {
                                    // An empty result marks the uri as bad; any other result
                                    // clears the mark.
                                    if (metadata != AudioResult.empty()) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml =
                                            audio.uri;
                                    }
                                    showTrackInfo(audio,
                                        metadata);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                }
                            };
                        MetadataFetchTask task =
                            new MetadataFetchTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{audio.uri});
                    } else {
                        showTrackInfo(audio, AudioResult.empty());
                    }
                } else {
                    // Asset items are read through an asset file descriptor, other items by uri.
                    pendingTrackInfoItem = audio;
                    TrackInfoListener receiver =
                        new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(
                                    AudioResult info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // A null info still opens the dialog, using whatever fields were
                                // last set.
                                // The title is the item's own: the info carries the file's tags only.
                                if (info != null) {
                                    trackInfoTitle = audio.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription =
                                        audio.description;
                                    trackInfoScrollY = 0;
                                }
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                    if (audio.isAsset()) {
                        AssetInfoTask task =
                            new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String fileName = audio.uri;
                            // A playlist folder prefixes the asset path; folder tracks and uri
                            // a.mp3 open tracks/a.mp3.
                            String folderName =
                                playlist != null ? playlist.folder : null;
                            if ((folderName != null)
                                    && (!"".equals(folderName))) {
                                fileName =
                                    new StringBuilder(String.valueOf(folderName))
                                        .append("/").append(fileName)
                                        .toString();
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task =
                            new FileInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{audio.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item, as after a cancelled fetch: the progress dialog is removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes, showing unknown
     * repeat values as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int submenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = R.id.shuffle_mode_off;
                } else {
                    submenuItem = R.id.shuffle_mode_on;
                }
                MenuItem itemItem = sub.findItem(submenuItem);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItem;
                switch (repeatMode) {
                    case OFF:
                        submenuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuItem = R.id.repeat_mode_off;
                }
                MenuItem itemItem = sub.findItem(submenuItem);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set the ringtone, notification or alarm sound when the first result
     * is a grant; a denial or empty result does nothing. The pending request is cleared in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only: calls AdHelper.resume and brings the list back from the manager's
     * last status, expanding again after an expansion or loading a saved file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio269658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Writes the fetch, dialog, refresh and title state that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the info dialog shows; otherwise onCreate falls back
        // to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless a bind is done or pending, binds the
     * cache service, registers the three receivers, then refreshes the controls. The bind
     * completes later, so the seek bar stays disabled until onServiceConnected runs
     * updatePlayerState again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The START action with player type 0 serves as the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service =
                new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
                    null, this,
                    AudioService.class);
            service.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            Object intentFilter =
                new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            ((IntentFilter)intentFilter)
                .addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,
                    (IntentFilter)intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            Object intentFilter =
                new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            ((IntentFilter)intentFilter)
                .addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver,
                    (IntentFilter)intentFilter);
            }
        }
        if (playlistReceiver == null) {
            Object intentFilter =
                new IntentFilter("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ((IntentFilter)intentFilter)
                .addAction("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.ERROR");
            ((IntentFilter)intentFilter)
                .addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver,
                    (IntentFilter)intentFilter);
            }
        }
        updatePlayerState();
    }

    /**
     * Reverses onStart: saves an expandable list unless a save is running, cancels the sync task,
     * unbinds, unregisters and drops cached views, so the next onStart begins fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable)
                && (!Audio269658_PlaylistManager.isSaving(this))) {
            requestPlaylistSave();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both the player connection and the cache connection are unbound here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        // Cleared so the next start looks the views up again and resets the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the control bar background alone; the status bar color, with -1
     * meaning theme colors, feeds applyColorScheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorScheme(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR"
                           .equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list while keeping the saved modes, a list that could not be loaded is expanded from
     * resources, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: the service's list is swapped
                // when it has none or it equals the old list.
                boolean replaceList =
                    (audioService != null)
                            && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist()
                            .isSameAs(playlist)));
                // Modes come from preferences, so the user's choice overrides what the loaded file
                // holds.
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist pmPlaylist = Audio269658_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    playlist = pmPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saves the list back, now carrying the preference modes.
                    requestPlaylistSave();
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerState();
                    // A paused track of this list starts the blink again.
                    if ((audioService != null) && (isPlaylistActive())
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replaceList =
                    (audioService != null)
                            && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist()
                            .isSameAs(playlist)));
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist pmPlaylist = Audio269658_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    playlist = pmPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion has finished, with or without a list.
                stopRefreshAnimation();
            } else if (!"com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Reached only for the ERROR action; the STATUS extra names a PlaylistStatus, and
                // valueOf throws for a name that matches none.
                String statusName =
                    intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from the player service's broadcasts, and only while the activity's
     * list is the one the service plays.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName =
                        intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                        0);
                    // The STATE extra must name a PlaybackState constant.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause, stops blinking and rewinds the bar and time;
                        // Stopped resets progress, shows play and blanks the title unless it
                        // already reads no_track; Playing reloads the controls; Paused shows play
                        // and blinks the time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerState();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after each state change so the list shows the new state.
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent
                                .getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String title =
                        intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a title other than no_track
                    // is blanked instead of replaced.
                    if ((title != null) && (title.length() != 0)) {
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR"
                        .equals(action)) {
                    // Reached only for the ERROR action; the message, when present, replaces the
                    // title.
                    String message =
                        intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
