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

public class Audio269540 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean sRetainedFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the key "material".
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color last received in onToolbarSwatchReady and applied to the music controls
     * bar; a value of -1 from that callback leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is absent so it can be
     * saved in the instance state and compared against the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy;
     * callers check it for null, directly or through isPlayingThisPlaylist, because clicks and
     * broadcasts can arrive before the connection completes.
     */
    private AudioService sAudioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
     * binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * When null, the download and delete context actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService sCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started each time the cache service connects; onStop cancels it so it stops
     * working on this activity's fields.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog once the description is laid out; showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2: fillTrackInfo or the callbacks write
     * them, onPrepareDialog reads them and hides any section whose string is null or empty, and
     * they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the matching task, cleared by showTrackInfo or a cancel, and saved as a parcelable so
     * the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching track details, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because fetch callbacks may write it off the main thread. isNewBadHtml compares a
     * uri against it, and it is saved under the key "LastBad7Html", which onCreate must read back
     * with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both the playlist and the service are available, the
     * service connection or refreshTrackList, acts on it and clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, null until onCreateOptionsMenu runs or when that method
     * drops the entry; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can apply it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; onPrepareDialog fills that dialog only when it
     * is set, so it must be set before showDialog(2).
     */
    boolean showingTrackInfo;
    private Playlist sPlaylist;
    private CacheSession sCacheSession;
    private SeekBar sSeekBar;
    private TextView sCurrentTime;
    private TextView sTotalTime;
    private TextView sTrackTitle;
    private ImageButton sPlayButton;
    private ImageButton sPauseButton;
    int appLabelRes = -1;
    /**
     * pendingRequestCode holds which sound to set (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode the playlist position, across the confirm dialog, the write-settings
     * screen and the permission result; -1 in both means nothing is pending. Example: alarm on row
     * 5 stores 3 and 5, and later setAsRingtone(5, 4) runs.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType sStreamMode = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused by showToast, its text replaced for every message.
     */
    private Toast sToast = null;
    /**
     * Tint for the main controls, replaced by applyThemeColors; the initial value stays only if no
     * color is passed and the toolbar theme attribute does not resolve.
     */
    private int sPrimaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from the toolbar theme or copies the primary color.
     */
    private int sSecondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called, so onStart and playTrackAt do not bind twice while the connection
     * is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean sRingtoneEnabled = true;
    private boolean sNotificationEnabled = true;
    private boolean sAlarmEnabled = true;
    private boolean sShareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility phase of the current time label, flipped by each tick of titleBlinker.
     */
    private boolean sBlink = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reconciles playlists when the audio service connects: if the service holds a non-empty
     * playlist equal to the local one, the local reference is replaced by the service's instance
     * so index and state are shared; if it holds none or an empty one, the local list is handed
     * over; if it holds a different non-empty list, that list keeps playing and nothing is
     * replaced.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef yields the service object, cast
            // here to AudioService.
            Audio269540.this.sAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio269540.this.serviceBound = true;
            // Runs before the reconciliation below, so the seek bar reflects the service's
            // playlist as it was when the connection arrived.
            Audio269540.this.updateSeekBar();
            if (Audio269540.this.sAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio269540.this.startBlinking();
            }
            if (Audio269540.this.sPlaylist != null && Audio269540.this.sAudioService != null) {
                final Playlist servicePlaylist = Audio269540.this.sAudioService.getPlaylist();
                // An empty service playlist counts as none, so the local list replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio269540.this.sPlaylist.isSameAs(servicePlaylist)) {
                        Audio269540.this.sPlaylist = servicePlaylist;
                        // Adopting the service's list resets its start index and turns auto play
                        // off, the same pair playTrackAt sets before sending its play intent.
                        Audio269540.this.sAudioService.startIndex = 0;
                        Audio269540.this.sAudioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio269540.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio269540.this.sAudioService.setPlaylist(Audio269540.this.sPlaylist);
                    Audio269540.this.sAudioService.startIndex = 0;
                    Audio269540.this.sAudioService.setAutoPlay(false);
                }
                // A refresh requested before the connection existed is carried out now by starting
                // the first track.
                if (Audio269540.this.pendingRefresh) {
                    Audio269540.this.playTrackAt(0);
                    Audio269540.this.pendingRefresh = false;
                }
            }
            // Runs whether or not a playlist exists, so the indicators show the persisted modes as
            // soon as the service is known.
            Audio269540.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio269540.this.serviceBound = false;
        }
    };
    /**
     * The cache service must select this screen's index file before any lookup, since the refresh
     * task started next reads items through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio269540.this.sCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio269540.this.cacheBound = true;
            Audio269540.this.sCacheService.selectCache("Audio269540_cache.dat");
            // Bring the cache records of the playlist's items in line with the loaded index
            Audio269540.this.cacheRefreshTask = new CacheRefreshTask();
            // The task reads every field through this reference, so it has to be set before
            // execute.
            Audio269540.this.cacheRefreshTask.activity = Audio269540.this;
            Audio269540.this.cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag and the session are cleared here; sCacheService keeps its last value.
            Audio269540.this.cacheBound = false;
            Audio269540.this.sCacheSession = null;
        }
    };
    /**
     * Blinks the current time label while paused: each tick shows it if the phase flag is set and
     * hides it otherwise, then flips the flag. startBlinking and stopBlinking start and stop the
     * timer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio269540.this.sCurrentTime != null) {
                if (Audio269540.this.sBlink) {
                    Audio269540.this.sCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    Audio269540.this.sCurrentTime.setVisibility(View.INVISIBLE);
                }
                Audio269540.this.sBlink = !Audio269540.this.sBlink;
            }
        }
    });
    /**
     * Polls the service position and shows it on the seek bar and time label, then posts itself
     * again 1000 ms later while the service is still playing; once playback stops the chain ends
     * until updateSeekBar starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio269540.this.sAudioService != null) {
                if (Audio269540.this.sSeekBar != null) {
                    final int position = Audio269540.this.sAudioService.getPosition();
                    if (position != -1) {
                        Audio269540.this.sSeekBar.setProgress(position);
                        Audio269540.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio269540.this.sSeekBar.setProgress(position);
                        Audio269540.this.setCurrentTimeText("0:00");
                    }
                    if (Audio269540.this.sAudioService.isPlaying()) {
                        Audio269540.this.sSeekBar.postDelayed(Audio269540.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the fixed string "audio_event" by lowercasing the type name and adding a suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year joined by commas
     * inside parentheses when any is present, then the uri for remote items; an item without a
     * title falls back to its uri alone. Example: title "Song", artist "A", no album, year "1999"
     * and remote uri "u" give "Song (A, 1999) u", wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The branches place a comma only between parts that exist, so album and year
                // alone give "(B, 2001)" and no case starts with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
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
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // A null item, or one with neither title nor uri, yields the listening_to string with an
        // empty argument.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Step two of setting a sound; it records the codes first because the dialog listeners and
     * onRequestPermissionsResult read them later. With storage permission already granted it sets
     * the sound at once, mapping request 1 to type 1, 2 to 2 and 3 to 4; otherwise it asks,
     * showing a rationale dialog first when the platform says one is due.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingPermissionCode) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionCode = pendingPermissionCode;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system answers in onRequestPermissionsResult under the same
                                // request code, which maps it to a sound type.
                                ActivityCompat.requestPermissions(Audio269540.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269540.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears both codes so a later result cannot act on a
                                // stale position.
                                Audio269540.this.pendingRequestCode = -1;
                                Audio269540.this.pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269540.this.pendingRequestCode = -1;
                        Audio269540.this.pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing; the codes are cleared either way.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsRingtone(pendingPermissionCode, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(pendingPermissionCode, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingPermissionCode, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.LOAD", null, this, Audio269540_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269540_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gains the current
     * song after a blank line, so "Radio" and song "X" give "Radio", two line breaks, "X", and the
     * stream section lists status, current and unique listeners, peak, maximum and bitrate;
     * otherwise only the title is set. Artist, album and year are blanked here, so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(final AudioItem item, final AudioResult metadata) {
        // The check against AudioResult.empty() is by reference, matching the value
        // onPrepareDialog passes when it skips the fetch for a uri equal to lastBadHtml.
        if (metadata != null && metadata != AudioResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            String shoutcast;
            // Any non-zero status counts as online.
            if (metadata.status != 0) {
                shoutcast = this.getString(R.string.metadata_status_online);
            } else {
                shoutcast = this.getString(R.string.metadata_status_offline);
            }
            this.trackInfoShoutcast = shoutcast + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completion point of the fetch listeners built in onPrepareDialog. It clears the task fields
     * at once, then posts the UI work to the main thread because the callback may not run there:
     * progress dialog 3 is removed, the fields filled, the scroll reset and showingTrackInfo set
     * before showDialog(2), since onPrepareDialog fills the dialog only when that flag is true.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio269540.this.removeDialog(3);
                    Audio269540.this.fillTrackInfo(item, metadata);
                    Audio269540.this.trackInfoScrollY = 0;
                    Audio269540.this.showingTrackInfo = true;
                    Audio269540.this.showDialog(2);
                    Audio269540.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; any other mode
     * restores the plain shuffle icon in the secondary color, so the tint alone shows the state.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.sSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * persists the mode and shows message if it is non-empty. SHUFFLE reorders the local list at
     * once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistShuffleMode, final String message) {
        if (this.sPlaylist != null) {
            this.sPlaylist.shuffleMode = playlistShuffleMode;
            if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.sPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.sAudioService != null) {
            servicePlaylist = this.sAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistShuffleMode;
            // The service's list is shuffled only when its order differs from the local list or no
            // local list exists, so a list sharing the local order is not shuffled a second time.
            if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.sPlaylist == null || !servicePlaylist.hasSameOrder(this.sPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistShuffleMode);
        // Stored under PLAYLIST_MODE in the shared file that loadShuffleMode and
        // onPrepareOptionsMenu read, so the mode outlives this activity; commit writes
        // synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistShuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary color; OFF shows the plain icon in the secondary color, so ALL_TRACKS and OFF differ
     * only by tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.sSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, redraws the indicator and stores
     * the mode under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode playlistRepeatMode, final String message) {
        if (this.sAudioService != null) {
            this.sAudioService.setRepeatMode(playlistRepeatMode);
        }
        if (this.sPlaylist != null) {
            this.sPlaylist.repeatMode = playlistRepeatMode;
        }
        this.updateRepeatIndicator(playlistRepeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistRepeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller reports playback and the service is playing
     * this screen's playlist, so playback of another list shows play here; otherwise the reverse.
     * The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.sPlayButton == null) {
            this.sPlayButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.sPlayButton != null) {
            if (isPlaying) {
                this.sPlayButton.setVisibility(View.GONE);
            } else {
                this.sPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.sPauseButton == null) {
            this.sPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.sPauseButton != null) {
            if (isPlaying) {
                this.sPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.sPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service derives from that uri.
     */
    private boolean isCachedFilePresent(final String uri) {
        return this.sCacheService != null && uri != null && uri.length() > 0 && new File(this.sCacheService.getPath(uri)).exists();
    }

    // Metadata is fetched again only for a URL that did not fail last time
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings: after confirmation
     * it opens the system screen for this package with request code 50, and onActivityResult
     * resumes with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingPermissionCode) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionCode = pendingPermissionCode;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        Audio269540.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio269540.this.pendingRequestCode = -1;
                        Audio269540.this.pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio269540.this.pendingRequestCode = -1;
                Audio269540.this.pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track that is playing. If the
     * service holds a list not equal to it, it returns without touching the service. If it holds
     * an equal list under another instance, the new list takes the service's current index when
     * that index still points at the current item; otherwise the current item is searched in the
     * new list, first as an item and then by uri. Example: service index -1 while its current
     * item's uri sits at row 2 of the new list, so row 2 becomes current.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (this.sAudioService != null && playlist != null) {
            final Playlist servicePlaylist = this.sAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(this.sPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.sAudioService.getCurrentItem())) {
                        final AudioItem currentItem = this.sAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, including the same-instance case, so
                // the row icons can show the service's state.
                playlist.playbackState = this.sAudioService.getPlaybackState();
            }
            // Reached also when the service holds no playlist yet, in which case the new list
            // simply becomes its playlist.
            this.sAudioService.setPlaylist(playlist);
            this.sAudioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.sToast == null) {
                this.sToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.sToast != null) {
                this.sToast.setText(message);
                this.sToast.show();
            }
        }
    }

    /**
     * Derives the control colors: a passed color other than -1 becomes the primary, while -1 takes
     * the primary text color of the toolbar theme; the secondary is the toolbar theme's secondary
     * text color based on the primary, or the primary itself when no theme resolves. Both mode
     * indicators get the secondary tint here whatever their mode; updateModeIndicators applies the
     * per-mode tint.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.sPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.sPrimaryColor = primaryColor;
        }
        this.sSecondaryColor = this.sPrimaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.sSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.sPrimaryColor);
        }
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.sPrimaryColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.sPrimaryColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.sPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.sSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.sSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.sPrimaryColor);
        }
    }

    /**
     * Last step of setting a sound: position is a playlist index and ringtoneType one of 1, 2 or 4
     * as labelled by getTypeLabel. It refuses with a toast when external storage is not mounted,
     * there is no playlist or item, the item is a live stream, or a ringtone is asked for on a
     * device without phone service; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.sPlaylist != null) {
                AudioItem item = null;
                if (this.sPlaylist.isValidIndex(position)) {
                    item = this.sPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.sPlaylist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it.
     */
    private void setTotalTimeText(final String text) {
        if (this.sTotalTime == null) {
            this.sTotalTime = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.sTotalTime != null) {
            this.sTotalTime.setText(text);
        }
    }

    /**
     * Starts a track by index: the local list moves to position, the item is taken from the
     * adapter so the row must exist there, and the service gets the list plus a play intent
     * carrying TRACK_INDEX. Clearing sTrackTitle makes updateSeekBar fetch the now-playing text
     * again.
     */
    private void playTrackAt(final int position) {
        if (this.sPlaylist != null) {
            this.sPlaylist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.sAudioService != null) {
            this.sAudioService.setPlaylist(this.sPlaylist);
            this.sAudioService.startIndex = 0;
            this.sAudioService.setAutoPlay(false);
            final Intent intent = new Intent(this.sAudioService.getPlayAction(), null, this, this.sAudioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.sTrackTitle = null;
            // When not yet bound, the same play intent is used to bind, and updateSeekBar then
            // runs from onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.sCurrentTime == null) {
            this.sCurrentTime = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.sCurrentTime != null) {
            this.sCurrentTime.setText(text);
        }
    }

    /**
     * Maps a sound type to its label; any value other than 1, 2 or 4 throws
     * IllegalArgumentException. In this class it is reached only from setAsRingtone, whose callers
     * pass those three.
     */
    private String getTypeLabel(final int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case 1: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return label;
    }

    /**
     * Stores the text before touching the view so it is kept even when the title view is absent.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.sTrackTitle == null) {
            this.sTrackTitle = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.sTrackTitle != null) {
            this.sTrackTitle.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: an expander
     * carrying id, modes and class name, without added tracks, is set as the manager's current
     * playlist, the intent passes the resource ids of files, titles, descriptions and types, and
     * the manager is asked to save the result to the JSON file; it answers with PLAYLIST_EXPANDED.
     * The refresh progress shows until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269540_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must match the one used in onCreate; isSameAs compares across the two.
        expander.id = "Audio269540/playlist_752433_544913_269540";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio269540_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269540_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269540_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269540_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269540_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269540_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and on later calls only swaps in the current playlist. The list then scrolls to
     * the row saved as listIndex by updatePlaybackPosition.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.sPlaylist, R.layout.audio_list_row_audio269540));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.sPlaylist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; otherwise the flag is dropped without playing.
            if (this.pendingRefresh && this.sPlaylist != null && this.sAudioService != null) {
                final boolean samePlaylist = this.sPlaylist.isSameAs(this.sAudioService.getPlaylist());
                if (this.sAudioService.isStopped() || (this.sAudioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The fallbacks to the playlist, the service and OFF apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.sPlaylist != null) {
                repeatMode = this.sPlaylist.repeatMode;
            } else if (this.sAudioService != null) {
                repeatMode = this.sAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.sPlaylist != null) {
                shuffleMode = this.sPlaylist.shuffleMode;
            } else if (this.sAudioService != null) {
                shuffleMode = this.sAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves list state to this activity's private preferences: the first fully visible row as
     * listIndex, or 0 when none is fully visible, plus the playlist's state and current index.
     * refreshTrackList reads listIndex back.
     */
    private void updatePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.sPlaylist != null) {
                        edit.putString("playerState", this.sPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.sPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist counts as the same as the local one under
     * isSameAs; the playback controls and the audio receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.sAudioService != null && this.sPlaylist != null && this.sPlaylist.isSameAs(this.sAudioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer and forces the label visible, so it is not left hidden in the middle of a
     * blink.
     */
    private void stopBlinking() {
        if (this.titleBlinker != null && this.sCurrentTime != null) {
            this.titleBlinker.stop();
            this.sCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so only devices reporting no phone radio
     * return false; an absent TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and also drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Resets the bar and time label to the start.
     */
    private void resetProgress() {
        if (this.sSeekBar == null) {
            this.sSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.sSeekBar != null) {
            this.sSeekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up afresh on each call, as onStop clears the cached reference. The bar is
     * enabled only while the service plays this screen's playlist; then its maximum is the track
     * duration, progress and both times follow the service with -1 shown as 0:00, and the
     * once-a-second updater starts if playback runs.
     */
    private void updateSeekBar() {
        this.sSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.sSeekBar != null) {
            if (this.sAudioService != null && this.isPlayingThisPlaylist()) {
                this.sSeekBar.setEnabled(true);
                if (this.sAudioService.hasTrack()) {
                    this.sSeekBar.setMax(this.sAudioService.getDuration());
                    // The title is fetched only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (this.sTrackTitle == null) {
                        this.setTrackTitleText(this.sAudioService.getNowPlayingText());
                    }
                    final int position = this.sAudioService.getPosition();
                    if (position != -1) {
                        this.sSeekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.sSeekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.sAudioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.sAudioService.isPlaying()) {
                        this.sSeekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.sSeekBar.setProgress(0);
                }
                // Dragging seeks the service only when it plays this playlist; the time label
                // follows the thumb either way, and changes made by code are ignored through
                // fromUser.
                this.sSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio269540.this.sAudioService != null) {
                            if (Audio269540.this.isPlayingThisPlaylist()) {
                                Audio269540.this.sAudioService.seekTo(progress);
                            }
                            Audio269540.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Also brings the play and pause buttons in line with the service.
                this.updatePlayPauseButtons(this.sAudioService.isPlaying());
            } else {
                this.sSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist through a static setter, not the intent, so it is set before
     * startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.action.SAVE", null, this, Audio269540_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269540_playlist.json");
        Audio269540_PlaylistManager.setCurrentPlaylist(this.sPlaylist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the persisted modes rather than from the playlist.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist position,
     * which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info is offered only for a non-null item, and ringtone only on devices
     * with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.sPlaylist != null && this.sPlaylist.isValidIndex(position)) {
            final AudioItem item = this.sPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.sRingtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.sNotificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.sAlarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.sShareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio269540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this one may return to, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission: if the grant now holds and both codes are still pending, the
     * flow continues with the storage permission; if not granted, both codes are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts at the list's
     * current index; prev and next go to the service only when it plays this playlist and
     * otherwise just move the local selection and redraw the rows; the indicators toggle shuffle
     * and cycle repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.sAudioService != null) {
                    this.sAudioService.setPlaylist(this.sPlaylist);
                    this.sAudioService.startIndex = 0;
                    final Intent intent = new Intent(this.sAudioService.getPlayAction(), null, this, this.sAudioService.getClass());
                    // 0 is used when no playlist exists.
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (this.sPlaylist != null) ? this.sPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.sAudioService != null) {
                    this.startService(new Intent(this.sAudioService.getPauseAction(), null, this, this.sAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.sAudioService != null) {
                    this.startService(new Intent(this.sAudioService.getStopAction(), null, this, this.sAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the command goes to it; otherwise only the
                // local selection moves, without playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.sAudioService.getPreviousAction(), null, this, this.sAudioService.getClass()));
                } else if (this.sPlaylist != null) {
                    this.sPlaylist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.sAudioService.getNextAction(), null, this, this.sAudioService.getClass()));
                } else if (this.sPlaylist != null) {
                    this.sPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not the playlist, so the toggle
                // matches the indicator drawn by updateModeIndicators.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the item id as the playlist position; an item
     * id of -1 and unknown groups go to the superclass. Groups 1 to 3 start the sound flow, with
     * the write-settings step first when needed, 4 shares, 6 shows track info, 11 to 13 download
     * with or without auto play or cancel, 14 and 15 play, 16 and 17 pause or stop only the
     * current track of the playing list, 18 rewinds and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.sRingtoneEnabled) {
                        if (this.canWriteSettings()) {
                            // Example: notification on row 5 with settings writable calls
                            // requestStoragePermission(2, 5), which ends in setAsRingtone(5, 2).
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.sNotificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.sAlarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.sShareEnabled) {
                        Intent intent = null;
                        if (this.sPlaylist != null) {
                            final AudioItem item = this.sPlaylist.getItem(itemId);
                            if (item != null) {
                                String describeItem;
                                // Text from describeItem, or the app name wrapped in listening_to
                                // when that text is empty.
                                if ((describeItem = this.describeItem(item)).length() == 0) {
                                    describeItem = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", describeItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.sPlaylist != null) {
                        final AudioItem item = this.sPlaylist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            // Stored before showDialog(3) because onPrepareDialog for that dialog
                            // reads it to choose and start the fetch.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.sPlaylist != null) {
                        final AudioItem item = this.sPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent, with AUTOPLAY true for group
                            // 11 and false for group 12.
                            if (this.sCacheService != null) {
                                this.sCacheService.download(item.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.sPlaylist != null) {
                        final AudioItem item = this.sPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (this.sCacheService != null) {
                                this.sCacheService.download(item.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.sPlaylist != null && this.sCacheService != null) {
                        final AudioItem item = this.sPlaylist.getItem(itemId);
                        if (item != null) {
                            this.sCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only if the service plays this list and the row is its
                    // current track; other rows are ignored.
                    if (this.sAudioService != null && this.sPlaylist != null
                            && this.sPlaylist.isSameAs(this.sAudioService.getPlaylist()) && this.sPlaylist.isCurrentIndex(itemId)) {
                        this.sAudioService.startIndex = 0;
                        this.sAudioService.setAutoPlay(false);
                        this.startService(new Intent(this.sAudioService.getPauseAction(), null, this, this.sAudioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.sAudioService != null && this.sPlaylist != null
                            && this.sPlaylist.isSameAs(this.sAudioService.getPlaylist()) && this.sPlaylist.isCurrentIndex(itemId)) {
                        this.sAudioService.startIndex = 0;
                        this.sAudioService.setAutoPlay(false);
                        this.startService(new Intent(this.sAudioService.getStopAction(), null, this, this.sAudioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.sAudioService != null && this.sPlaylist != null) {
                        boolean changed;
                        // Rewind: for the current playing track the service seeks to 0 and the
                        // cached progress is reset; for other rows only the cached progress is
                        // reset, which needs the cache service. Rows are redrawn only when
                        // something changed.
                        if (this.sPlaylist.isSameAs(this.sAudioService.getPlaylist()) && this.sPlaylist.isCurrentIndex(itemId)) {
                            this.sAudioService.startIndex = 0;
                            this.sAudioService.setAutoPlay(false);
                            this.sAudioService.seekTo(0);
                            if (this.sCacheService != null) {
                                this.sCacheService.setProgress(this.sPlaylist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.sCacheService != null) {
                            this.sCacheService.setProgress(this.sPlaylist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.sPlaylist != null) {
                        final AudioItem item = this.sPlaylist.getItem(itemId);
                        if (item != null) {
                            if (this.sCacheService != null) {
                                this.sCacheService.deleteCachedFile(item.uri);
                            } else {
                                // Without a bound cache service the delete goes out as an intent
                                // to AudioCacheService.
                                final Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Returns at once, so handled is not set for unknown groups.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state and then gets the playlist. While the manager is idle, an expandable playlist is
     * loaded from the saved file and a plain one is built from the resource arrays at once; while
     * it is busy, the running work's broadcast delivers the list later.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio269540_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            // If nothing is inflated the stub itself is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.sPlayButton == null) {
            this.sPlayButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.sPlayButton != null) {
            this.sPlayButton.setOnClickListener(this);
        }
        if (this.sPauseButton == null) {
            this.sPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.sPauseButton != null) {
            this.sPauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list view is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks an unresolved app label; it is looked up once per instance.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelResource(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when a fetch was running or the info dialog was open at
            // save time; it lowers the load's maximum age to 0 below.
            final boolean wasShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackItem != null ? true : wasShowing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.pendingRefresh = false;
        // While the manager is loading or expanding for this screen no second request is made; its
        // broadcast delivers the list.
        if (!Audio269540_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269540_track_types, R.array.Audio269540_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads the saved playlist if it is at most 86,400,000 ms (24 hours) old; with
                // track info pending or showing, the maximum age passed is 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with no service round trip. The id must match the one in expandPlaylist so that
                // isSameAs sees both as one list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269540/playlist_752433_544913_269540";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio269540_track_files, R.array.Audio269540_track_titles, R.array.Audio269540_track_descriptions, R.array.Audio269540_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.loadShuffleMode();
                loaded.repeatMode = this.loadRepeatMode();
                loaded.className = this.getClass().getName();
                // Built synchronously, and refreshTrackList shows it at once.
                this.sPlaylist = loaded.build();
                this.refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; after recreation the bundle
            // already restored them.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269540_track_types, R.array.Audio269540_track_files));
            }
            // An expansion in progress gets its refresh progress shown again.
            if (Audio269540_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs, which are kept until removeDialog: 2 is the track info
     * dialog, whose view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; 3
     * is the indeterminate progress shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog clears the flag so it is not shown again after
                        // recreation.
                        Audio269540.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269540.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch and removes the dialog, so the
                        // next showDialog(3) creates a new one and prepares a new fetch. Without a
                        // running task nothing is cleared.
                        if (Audio269540.this.currentTask != null) {
                            Audio269540.this.currentTask.cancel(true);
                            Audio269540.this.currentTask = null;
                            Audio269540.this.pendingTrackItem = null;
                            Audio269540.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu; share is pinned to the bar (2 is SHOW_AS_ACTION_ALWAYS) with its
     * icon, or removed when shareInMenu is off. The refresh item is kept and remembered only when
     * needRefreshAction is set, and a deferred progress request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any running fetch and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.titleBlinker.stop();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.sAudioService = null;
    }

    /**
     * Menu actions. Refresh saves the list position before rebuilding the playlist. Share uses the
     * service's now-playing text, unless it equals the no_track string, and appends the uri of a
     * remote current item; without a service track it describes the local current item, and with
     * no text at all it falls back to the app name. The shuffle entries leave handled false, so
     * the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.updatePlaybackPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.sPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.sPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.sPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String listeningText = "";
                if (this.sAudioService != null && this.sAudioService.hasTrack()) {
                    final String nowPlaying = this.sAudioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a track.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.sAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (this.sPlaylist != null && this.sPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the local list's current item is described instead,
                    // if there is one.
                    listeningText = this.describeItem(this.sPlaylist.getCurrentItem());
                }
                String shareText;
                if ((shareText = listeningText).length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.sAudioService != null) {
                    this.startService(new Intent(this.sAudioService.getStopAction(), null, this, this.sAudioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.updatePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For 2 it copies the trackInfo fields into the view, hiding each
     * section's heading, rule and text when its string is empty, and restores the description
     * scroll. For 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the text has been laid out and
                            // the view has a height to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269540.this.trackInfoScrollY);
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
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get server metadata unless the uri equals lastBadHtml, in which
                // case the info shows at once with AudioResult.empty().
                if (item.type.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final MetadataFetchTask.ResultListener metadataCallback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(final AudioResult result) {
                                Audio269540.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(final String html, final int code) {
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        this.currentTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // For files and assets the result is not passed on: showTrackInfo receives
                    // null, so the dialog shows the title and description only.
                    final TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final AudioResult result) {
                            Audio269540.this.showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.currentTask = assetInfoTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.sPlaylist != null ? this.sPlaylist.folder : null;
                            // The asset path gets the playlist folder as prefix when one is set,
                            // so folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            final String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio269540.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        this.currentTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio269540.this.removeDialog(3);
                        Toast.makeText(Audio269540.this, Audio269540.this.getString(R.string.could_not_get_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatChoiceId;
                switch (this.loadRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made in requestStoragePermission: codes 1, 2 and 3 set the
     * sound of types 1, 2 and 4 at the saved position when the first grant succeeded. The pending
     * codes are cleared after every result, including denials and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status: after an expansion it is expanded again, after a save it is reloaded with a
     * 24-hour maximum age; other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio269540_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info flow: the pending item, the last failed uri under "LastBad7Html", the
     * dialog flag and its live scroll offset, each trackInfo field, the refresh flags and the
     * status text, all read back under the same keys in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or requested,
     * binds the cache service unless bound, and registers the three receivers, each only when its
     * field is null; onStop reverses all of this. updateSeekBar then uses whatever service
     * reference the field holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sStreamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // PLAYER_TYPE 0 is also what the play button sends.
            final Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and clears the cached title and
     * seek bar views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio269540_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.sTrackTitle = null;
        this.sSeekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no toolbar color, so the bar keeps its background; the text color, -1 included,
        // goes to applyThemeColors in every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service state. LOADED and EXPANDED adopt the
     * manager's current playlist with the persisted modes, sync it with the service and refresh
     * the list and indicators; LOADED also saves it and updates the seek bar, EXPANDED hides the
     * refresh progress. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before sPlaylist is replaced: the list is pushed to the service only
                // when a service exists and holds either no playlist or one equal to the old local
                // list, so a different playlist playing in the service is left alone.
                if (Audio269540.this.sAudioService == null
                        || Audio269540.this.sAudioService.getPlaylist() != null && !Audio269540.this.sAudioService.getPlaylist().isSameAs(Audio269540.this.sPlaylist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio269540.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio269540.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio269540_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio269540.this.sPlaylist = currentPlaylist;
                    Audio269540.this.sPlaylist.repeatMode = repeatMode;
                    Audio269540.this.sPlaylist.shuffleMode = shuffleMode;
                    Audio269540.this.syncPlaylistWithService(Audio269540.this.sPlaylist);
                    Audio269540.this.refreshTrackList();
                    Audio269540.this.updateModeIndicators();
                    // Saving after load writes the adopted list, with its persisted modes, back to
                    // the JSON file.
                    Audio269540.this.savePlaylist();
                    if (updateService) {
                        // updateService can only be true with a non-null service, per the check
                        // above.
                        Audio269540.this.sAudioService.setPlaylist(Audio269540.this.sPlaylist);
                        Audio269540.this.sAudioService.startIndex = 0;
                    }
                    Audio269540.this.updateSeekBar();
                    if (Audio269540.this.sAudioService != null && Audio269540.this.isPlayingThisPlaylist()
                            && Audio269540.this.sAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused service shows the blinking time at once, as it would after a
                        // Paused broadcast.
                        Audio269540.this.startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio269540.this.expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio269540.this.sAudioService == null
                        || Audio269540.this.sAudioService.getPlaylist() != null && !Audio269540.this.sAudioService.getPlaylist().isSameAs(Audio269540.this.sPlaylist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio269540.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio269540.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio269540_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio269540.this.sPlaylist = currentPlaylist;
                    Audio269540.this.sPlaylist.repeatMode = repeatMode;
                    Audio269540.this.sPlaylist.shuffleMode = shuffleMode;
                    Audio269540.this.syncPlaylistWithService(Audio269540.this.sPlaylist);
                    Audio269540.this.refreshTrackList();
                    Audio269540.this.updateModeIndicators();
                    if (updateService) {
                        Audio269540.this.sAudioService.setPlaylist(Audio269540.this.sPlaylist);
                        Audio269540.this.sAudioService.startIndex = 0;
                    }
                }
                Audio269540.this.hideRefreshAction();
            } else if (!"com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269540.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio269540.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this screen's
     * playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio269540.this.isPlayingThisPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a null or unknown one makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and resets progress;
                        // Stopped resets progress, shows play and blanks the title unless it reads
                        // no_track; Playing runs updateSeekBar, which restarts the position
                        // updater; Paused shows play and starts the blinking.
                        case Preparing:
                            if (Audio269540.this.sAudioService != null) {
                                Audio269540.this.setTrackTitleText(Audio269540.this.sAudioService.getNowPlayingText());
                            }
                            Audio269540.this.updatePlayPauseButtons(true);
                            Audio269540.this.stopBlinking();
                            if (Audio269540.this.sSeekBar != null) {
                                Audio269540.this.sSeekBar.setProgress(0);
                            }
                            Audio269540.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio269540.this.resetProgress();
                            Audio269540.this.updatePlayPauseButtons(false);
                            Audio269540.this.stopBlinking();
                            if (Audio269540.this.statusText != null && !Audio269540.this.statusText.equals(Audio269540.this.getString(R.string.no_track))) {
                                Audio269540.this.setTrackTitleText("");
                            }
                            break;
                        case Playing: {
                            Audio269540.this.updateSeekBar();
                            Audio269540.this.updatePlayPauseButtons(true);
                            Audio269540.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio269540.this.updatePlayPauseButtons(false);
                            Audio269540.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so their icons follow the service.
                    final RecyclerView.Adapter adapter = Audio269540.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio269540.this.sSeekBar != null) {
                        // Seek position broadcasts move the bar and time label without any user
                        // drag.
                        final int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        Audio269540.this.sSeekBar.setProgress(seekPosition);
                        Audio269540.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    String titleText;
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Non-empty text is shown unless the service is stopped and the title
                        // holds something other than no_track, in which case the title is blanked;
                        // empty text shows no_track.
                        if (Audio269540.this.sAudioService == null || Audio269540.this.sAudioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Audio269540.this.statusText == null || Audio269540.this.statusText.equals(Audio269540.this.getString(R.string.no_track))) {
                            titleText = nowPlayingText;
                        } else {
                            titleText = "";
                        }
                    } else {
                        titleText = Audio269540.this.getString(R.string.no_track);
                    }
                    Audio269540.this.setTrackTitleText(titleText);
                } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title.
                    final String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio269540.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with the playlist off the main thread, reading the activity's
     * fields through activity. Each item marked downloaded loses the mark when caching is off or
     * its file is absent; queued items are downloaded when auto download is on; PLAYING or
     * STREAMING marks are reset to STOPPED unless the item is the current track of this list; the
     * current track's mark then follows the service. The loop stops early on cancel.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio269540 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.sPlaylist != null && this.activity.sCacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.sAudioService != null) {
                    final boolean playingThisPlaylist = this.activity.sPlaylist.isSameAs(this.activity.sAudioService.getPlaylist());
                    // The empty item is used when another playlist plays, so matches never marks
                    // a track of this list as current.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.sAudioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.sPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.sPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.sCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.sCacheService.getItem(uri);
                                // Example: an item marked downloaded whose file was deleted fails
                                // isCachedFilePresent, so the mark is cleared and changed becomes
                                // true.
                                if (cacheItem.downloaded && !(storageAvailable && this.activity.isCachedFilePresent(uri))) {
                                    this.activity.sCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.sCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.sCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track a playing service sets STREAMING or PLAYING
                            // and a paused one PAUSED; a stopped service leaves the mark as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.sAudioService.isPlaying()) {
                                    if (this.activity.sAudioService.isStreaming()) {
                                        this.activity.sCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.sCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.sAudioService.isPaused()) {
                                    this.activity.sCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked.
                    final int size = this.activity.sPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.sPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.sCacheService.hasItem(uri) && this.activity.sCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && this.activity.isCachedFilePresent(uri))) {
                                this.activity.sCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The rows are redrawn only when not cancelled and something changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the info dialog from a file or asset result: it removes the progress, hides the
     * refresh progress, and copies artist, album and year from the result or blanks them when it
     * is null; the stream section is left blank.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio269540 activity;
        final AudioItem item;

        TrackInfoCallback
        (Audio269540 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioResult info) {
            activity.removeDialog(3);
            activity.hideRefreshAction();
            activity.trackInfoTitle = this.item.title;
            if(info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            // Set after every field, so that showDialog(2) fills the dialog from this track's values.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog for item with title and description only, after removing the progress
     * dialog and hiding the refresh progress.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio269540 activity;
        final AudioItem item;

        TrackInfoFallback
        (Audio269540 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.hideRefreshAction();
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Metadata listener that passes results to showTrackInfo and, for the two HTML error codes,
     * records the received text in lastBadHtml.
     */
    static final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
        final Audio269540 activity;

        final AudioItem item;

        TrackLoadCallback(Audio269540 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(AudioResult result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String text, int code) {
            // Only the codes -3 and -1 keep the received text.
            switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:

                activity.lastBadHtml = text;
            default:
            }
        }
    }
}
