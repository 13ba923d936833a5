/*
 * Presents one fixed playlist of audio tracks as a list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks per-track download and play state. The playlist is built straight from
 * resource arrays in onCreate, or, when Playlist.isExpandable says so, comes from
 * Audio269573_PlaylistManager, whose load, expand and save results arrive as broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds the services and unregisters the receivers. The playlist field is
 * shared with the service, the list adapter and the background CacheSyncTask, while shuffle and
 * repeat modes persist in a shared preferences file. Per-track context actions cover a track info
 * dialog, setting a track as ringtone, notification or alarm sound after permission checks,
 * sharing and cache downloads.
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
import android.media.AudioManager;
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

public class Audio269573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean isFirstLaunch = true;
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * as StatusText, restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection coming up until onStop unbinds or the connection drops;
     * onStart binds the cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created and executed on every cache service connection; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is captured in onSaveInstanceState
     * while the dialog shows and reapplied by onPrepareDialog after layout, so a recreated dialog
     * opens at the same offset; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays: showTrackInfo fills them, onPrepareDialog
     * shows each section only when its string is non-empty, and onSaveInstanceState stores them so
     * onCreate can restore them after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info load is running behind progress dialog 3. It is set before showDialog(3),
     * read by onPrepareDialog to start the load, cleared when the load finishes, fails or is
     * cancelled, and parcelled into saved state so onCreate can tell a load was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; the task listeners set it back to null when it ends or is cancelled.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared with a live item's uri by isNewTrackInfoHtml: when they match, onPrepareDialog
     * skips the metadata fetch and shows the info at once. Being volatile, a write on one thread
     * is seen by later reads on any other. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by
     * Audio269573_PlaylistManager; then the playlist is loaded, expanded and saved through that
     * service, onRestart refreshes it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or player connection that finds both a playlist and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has produced refreshMenuItem, so
     * menu creation expands the action then; saved as StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable, and it is saved as NeedRefreshAction across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen: showTrackInfo sets it, the
     * dialog's OK button and cancel clear it. It is saved so that onCreate passes a max age of 0
     * to loadPlaylist instead of 86400000 ms.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces
     * it, and when the connected service already holds a matching playlist the field takes the
     * service's own instance so both sides work on one object.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int appLabelRes = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound action
     * waiting on a permission dialog or the system write-settings screen; -1 in both means nothing
     * is pending. They are fields because the answers arrive in separate callbacks,
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused, so a new shuffle or repeat message replaces the
     * text of the toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyColors, which onCreate calls with -1 and onToolbarSwatchReady calls with
     * the toolbar text colour. This active tint colours play, pause, prev, next, the title and
     * time labels, and the shuffle or repeat indicator when its mode is on.
     */
    private int themeTintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off, derived in applyColors
     * from the toolbar theme's secondary text colour.
     */
    private int inactiveTintColor = -536870913;
    /**
     * serviceBound tracks a live player connection; serviceBinding marks that bindService has been
     * called, so onStart does not bind a second time while the first connection is still on its
     * way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility phase of the blinking current-time label, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the asset error path use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Reconciles the activity's playlist with the player each time the connection comes up. The
     * service is taken from the ServiceBinder, the seek bar is refreshed and blinking starts if
     * playback is paused, and then the two playlists are merged so the activity and the service
     * agree on which object is being played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio269573.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio269573.this.serviceBound = true;
            Audio269573.this.updateSeekBar();
            // A paused service makes the current time blink as soon as the activity reattaches,
            // the same reaction AudioServiceReceiver has to a Paused broadcast.
            if (Audio269573.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio269573.this.startBlinking();
            }

            if (Audio269573.this.playlist != null && Audio269573.this.audioService != null) {
                Playlist servicePlaylist = Audio269573.this.audioService.getPlaylist();
                // Three cases follow: the service holds a non-empty playlist with the same
                // content, which the activity adopts; it holds a different non-empty playlist,
                // which is left untouched; or it holds none or an empty one, which is replaced by
                // the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio269573.this.playlist.isSameAs(servicePlaylist)) {
                        // The service already plays this playlist, so adopt its instance.
                        Audio269573.this.playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are the same settings playTrack and the
                        // context actions apply to the service before any play request.
                        Audio269573.this.audioService.startIndex = 0;
                        Audio269573.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio269573.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio269573.this.audioService.setPlaylist(Audio269573.this.playlist);
                    Audio269573.this.audioService.startIndex = 0;
                    Audio269573.this.audioService.setAutoPlay(false);
                }

                // A pending refresh is handled here as well because the playlist may be ready
                // before the service connects; whichever of this callback and refreshTrackList
                // first runs with both present starts track 0 and clears the flag.
                if (Audio269573.this.playlistRefreshPending) {
                    Audio269573.this.playTrack(0);
                    Audio269573.this.playlistRefreshPending = false;
                }
            }

            // The icons are redrawn last because getRepeatMode and getShuffleMode can fall back to
            // the service when preferences are unavailable.
            Audio269573.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio269573.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is pointed at this activity's cache file, and a new
     * CacheSyncTask is given the activity and executed to reconcile every track's cache record
     * with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio269573.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio269573.this.cacheServiceBound = true;
            Audio269573.this.audioCacheService.selectCache("Audio269573_cache.dat");
            Audio269573.this.cacheSyncTask = new CacheSyncTask();
            Audio269573.this.cacheSyncTask.activity = Audio269573.this;
            Audio269573.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio269573.this.cacheServiceBound = false;
            // A lost connection clears the bound flag so the next onStart binds again, and also
            // drops playlistLoader.
            Audio269573.this.playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio269573.this.currentTimeView != null) {
                // Each tick swaps the label's visibility: with blinkVisible false at the start,
                // the first tick hides the label and sets the flag, the next shows it and clears
                // the flag, and so on; stopBlinking forces it visible again.
                if (Audio269573.this.blinkVisible) {
                    Audio269573.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio269573.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio269573.this.blinkVisible = !Audio269573.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service once per second. It reposts
     * itself only while the service reports playing, so pausing or stopping ends the loop, and
     * updateSeekBar posts it again when playback resumes.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio269573.this.audioService != null) {
                if (Audio269573.this.seekBar != null) {
                    int position = Audio269573.this.audioService.getPosition();
                    // A position of -1 is handed to the bar unchanged, while the label shows 0:00
                    // instead of a formatted -1.
                    if (position != -1) {
                        Audio269573.this.seekBar.setProgress(position);
                        Audio269573.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio269573.this.seekBar.setProgress(position);
                        Audio269573.this.setCurrentTimeText("0:00");
                    }

                    if (Audio269573.this.audioService.isPlaying()) {
                        Audio269573.this.seekBar.postDelayed(Audio269573.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year
     * joined by commas in brackets, then the uri for remote items. Without a title the uri alone
     * is used, with no brackets and no second uri. For title "Song", no artist, album "LP" and
     * year "1999" the core text is "Song (LP, 1999)". The result is always wrapped in the
     * listening_to string, so a null item still yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            nowPlayingText = audioItem.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            } else {
                String sourcePath = audioItem.uri;

                if (sourcePath != null && sourcePath.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Runs a set-as-sound request once external storage write permission is available. The request
     * is stored in the pending fields first, because a permission dialog answers through
     * onRequestPermissionsResult rather than here. With permission already granted the sound is
     * set at once, mapping request codes 1, 2 and 3 to sound types 1, 2 and 4, the same mapping
     * onRequestPermissionsResult uses. When the platform asks for a rationale, a confirm dialog
     * comes first and only its positive button requests the permission.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining, any other button or cancelling the dialog drops the
                            // pending request, so a later permission result cannot act on a stale
                            // track index.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio269573.this.pendingRequestCode = -1;
                                Audio269573.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the pending field, which holds the
                                // value stored when this dialog was opened.
                                ActivityCompat.requestPermissions(Audio269573.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269573.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio269573.this.pendingRequestCode = -1;
                                Audio269573.this.pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio269573.this.pendingRequestCode = -1;
                        Audio269573.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }
            }

            // After an immediate run the pending fields are cleared, since no permission callback
            // will consume them.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the user before opening the system screen that lets this package modify system
     * settings, which canWriteSettings checks before any set-as-sound action. The screen is
     * started with request code 50; onActivityResult re-checks and, if writing is now allowed,
     * continues into checkStoragePermission with the pending code and index, which is why they are
     * stored here rather than passed along.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio269573.this.pendingRequestCode = -1;
                        Audio269573.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        Audio269573.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio269573.this.pendingRequestCode = -1;
                        Audio269573.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio269573.this.pendingRequestCode = -1;
                Audio269573.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks Audio269573_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * the age-limit extra. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes 0 when track info
     * is showing or pending and 86400000 ms, one day, otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.LOAD", null, this, Audio269573_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269573_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives results for live items, whose info comes from MetadataFetchTask. A result goes to
     * showTrackInfo, with a null result replaced by AudioResult.empty(); cancellation clears the
     * task and item fields so a later info request starts clean.
     */
    private class GetMetadataTaskListener implements MetadataFetchTask.ResultListener {
        private final AudioItem audioItem;

        GetMetadataTaskListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public final void onResult(AudioResult result) {
            Audio269573.this.showTrackInfo(this.audioItem, result instanceof AudioResult ? result : AudioResult.empty());
        }

        public final void onError(String html, int code) {
        }

        public final void onCancelled() {
            Audio269573.this.infoLoadTask = null;
            Audio269573.this.gettingTrackInfo = null;
        }
    }

    /**
     * Receives results for asset and file items and always shows the info with
     * AudioResult.empty(), so the dialog holds the item's title and description and no stream
     * section.
     */
    private class GetFileInfoTaskListener implements TrackInfoListener {
        private final AudioItem audioItem;

        GetFileInfoTaskListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        public final void onTrackInfo(AudioResult result) {
            Audio269573.this.showTrackInfo(this.audioItem, AudioResult.empty());
        }

        public final void onCancelled() {
            Audio269573.this.infoLoadTask = null;
            Audio269573.this.gettingTrackInfo = null;
        }
    }

    /**
     * Fills the track info fields and swaps progress dialog 3 for info dialog 2. The task fields
     * are cleared at once, while the dialog work is posted to the handler so it runs on the main
     * thread after the caller returns. Artist, album and year are always set empty here, so
     * onPrepareDialog hides those sections; the stream section appears only for a non-empty
     * metadata result. For item title "Radio" and song title "Tune" the title field becomes
     * "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult metadata) {
        this.infoLoadTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio269573.this.removeDialog(3);
                    // AudioResult.empty() is compared by identity and marks "no stream data". In
                    // that case the listener section stays blank.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio269573.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio269573.this.trackInfoTitle = audioItem.title;
                        }

                        // status 0 is shown as offline and any other value as online.
                        Audio269573.this.trackInfoShoutcast = new StringBuilder()
                                .append(metadata.status != 0 ? Audio269573.this.getString(R.string.metadata_status_online) : Audio269573.this.getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio269573.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                                .append(lineSeparator)
                                .append(Audio269573.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                                .append(lineSeparator)
                                .append(Audio269573.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                                .append(lineSeparator)
                                .append(Audio269573.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                                .toString();
                    } else {
                        Audio269573.this.trackInfoTitle = audioItem.title;
                        Audio269573.this.trackInfoShoutcast = "";
                    }

                    Audio269573.this.trackInfoArtist = "";
                    Audio269573.this.trackInfoAlbum = "";
                    Audio269573.this.trackInfoYear = "";
                    Audio269573.this.trackInfoDescription = audioItem.description;
                    Audio269573.this.trackInfoScrollY = 0;
                    Audio269573.this.showingTrackInfo = true;
                    Audio269573.this.showDialog(2);
                    Audio269573.this.isNewTrackInfoHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Hands one track to SetRingtoneService as sound type 1, 2 or 4, after a chain of checks that
     * each end in a toast when they fail: external storage must be mounted, a playlist must exist,
     * the index must name an item, the item must not be a live stream, and type 1 also needs
     * telephony. For example, a notification sound (2) on a device without a phone radio passes,
     * while a ringtone (1) there gets the wifi message. SetRingtoneReceiver is registered for the
     * service's RINGTONE_SET and ERROR actions.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows exactly one of the play and pause buttons: pause appears only when the caller says
     * playing and the service's playlist matches this one, so a service playing another playlist
     * leaves play visible here. The buttons are looked up lazily because they live in the controls
     * layout inflated from a ViewStub in onCreate.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal by cancelling, such
     * as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A track counts as cached only when the cache service is bound, the uri is non-empty and a
     * file exists at the path the service maps that uri to; CacheSyncTask uses this to clear stale
     * downloaded marks.
     */
    private boolean isCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastTrackInfoHtml; a null uri is never new.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(this.lastTrackInfoHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected. When the service holds a different object with other content, the
     * method returns and the service keeps its playlist. When the content matches, the index comes
     * from the service's playlist if the item there still equals the service's current item;
     * otherwise the current item is searched in the new playlist by equality, then by uri. For
     * example, service index 3 whose item no longer matches, with the current item found at 5 in
     * the new list, selects 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist reports the same state as the
                // service it is handed to.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the shared preferences. The service copy is reshuffled only when it is not already in the
     * same order as the activity's, so when both fields hold one object the list is shuffled once,
     * not twice. The mode is stored under PLAYLIST_MODE with commit, which writes before
     * returning.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity playlist the orders cannot be compared, so the service copy is
            // shuffled whenever SHUFFLE is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = preferences.edit()) != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shuffle on keeps the current drawable and takes the active tint; off, and any other mode,
     * resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;
        if ((shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK switches to the
     * repeat-one drawable in the active tint, and ALL_TRACKS shows the plain drawable in the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView;
        if ((repeatView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    }

    /**
     * Pushes a repeat mode to the service through setRepeatMode, to the playlist's field, to the
     * indicator and to the shared preferences under REPEAT_MODE, then shows the message if one is
     * given; the menu items pass null and so show no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = preferences.edit()) != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Computes the active and inactive tints and paints the controls with them. A color of -1
     * means none was supplied, so the active tint becomes the primary text colour of the toolbar
     * theme; if that theme attribute does not resolve (0), the previous active tint stays. The
     * inactive tint starts equal to the active one and becomes the theme's secondary text colour
     * when the theme resolves. The shuffle and repeat indicators are reset to the inactive tint
     * here, and updateModeIcons gives them the active tint when their mode is on.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.themeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.themeTintColor = color;
        }

        this.inactiveTintColor = this.themeTintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.themeTintColor);
        }

        ImageView imageView;
        if ((imageView = (ImageView) this.findViewById(R.id.play)) != null) {
            imageView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        if ((textView = (TextView) this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.themeTintColor);
        }

        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.themeTintColor);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.themeTintColor);
        }

    }

    /**
     * Taps on list rows play the tapped index; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            this.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Selects a track and asks the service to play it. The index is set on the playlist first and
     * the item is read through the adapter, so no play request is sent when the adapter has no
     * item there or the service reference is null. The service receives the playlist, startIndex 0
     * and autoplay off, then a play intent carrying the index. trackTitleView is dropped so that
     * updateSeekBar, which writes the title only while that view is null, shows the new track's
     * now-playing text.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // When the player is not bound, the same play intent is used to bind, and
            // serviceBinding keeps onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * The text is stored in statusText even when the title view is missing, so it survives
     * recreation through saved state.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio269573_PlaylistManager. A
     * playlist built from only this playlist's id, the persisted modes and this class name is
     * handed over through the static setCurrentPlaylist before the EXPAND request, whose extras
     * name the files, titles, descriptions and track types arrays and ask for a save afterwards.
     * The refresh action shows progress until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269573_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269573/playlist_752433_544913_269573";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio269573_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269573_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269573_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269573_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269573_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269573_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds this.playlist to the list, creating the PlaylistAdapter on first use and swapping its
     * playlist afterwards, then scrolls to the listIndex saved by savePlaylistPosition, or 0 when
     * none is saved. A pending refresh starts track 0 when the service is stopped, or when it is
     * paused on a different playlist; by operator precedence the check reads stopped OR (paused
     * AND not the same playlist), so a service that is playing is left alone.
     */
    void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269573));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlistRefreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.playlistRefreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when nothing is
     * stored; Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name. The fallbacks to the playlist, then the service, then OFF are reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing
     * is stored; a stored text that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex in the activity's own preferences, a file
     * separate from the one holding the modes; when no row is fully visible the layout manager
     * answers -1, which is stored as 0. The playlist's playback state name and current index are
     * written in the same commit.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist has the
     * same content as the activity's; most controls and all player broadcasts are ignored
     * otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Android M (API 23) no permission is needed to write system settings, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Acts only once currentTimeView has been looked up; the label is forced visible afterwards so
     * a stop mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, so devices without a phone radio report false, while
     * a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view while the manager works on the playlist;
     * hideRefreshAction collapses it again.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created.
            this.progressStartPending = true;
        }
    }

    /**
     * Collapses the action and clears any request queued for menu creation, so a menu created
     * later does not expand a finished refresh.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Puts the bar and label back to zero after a stop, looking the bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Rebinds the seek bar to the service. The bar is looked up on every call because onStop nulls
     * it, and it is enabled only while the service plays this playlist. With a track loaded, max
     * is the duration, the position and total labels are refreshed with -1 shown as 0:00, and the
     * one-second updater is posted while playing. The title is written only while trackTitleView
     * is null, as after playTrack or onStop.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only when this playlist is playing, and the label
                // follows the drag either way; changes made in code, such as the updater's
                // setProgress calls, arrive with fromUser false and never seek.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio269573.this.audioService != null) {
                            if (Audio269573.this.isPlayingThisPlaylist()) {
                                Audio269573.this.audioService.seekTo(progress);
                            }

                            Audio269573.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
     * the playlist file; the PLAYLIST_SAVED broadcast leads to no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.action.SAVE", null, this, Audio269573_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269573_playlist.json");
        Audio269573_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Both modes are read through the getters, so persisted preferences rather than the playlist
     * decide the icons.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Builds the long-press menu for one row: the group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back. Track info (group 6) needs
     * a non-null item, and the ringtone entry (group 1) also needs telephony, the same check
     * setTrackAsSound applies. An invalid index or missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files and
     * the player, and reports whether anything changed. It reads the activity's playlist and
     * services directly from the worker thread. A track marked downloaded loses that mark when
     * caching is off or its file is gone. With a player, queued tracks are resumed when
     * auto-download is on, PLAYING or STREAMING marks on tracks other than the one playing are
     * reset to STOPPED, and the playing track gets STREAMING, PLAYING or PAUSED from the service's
     * state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269573 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is active, tracks are matched against
                    // AudioItem.empty() instead of the service's item, and the later
                    // isActivePlaylist checks skip the current-track updates.
                    AudioItem playingItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;

                    // The loop ends early once cancellation is requested, as onStop does.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem currentTrack = this.activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String trackUri = currentTrack.uri;
                            boolean isCurrentTrack = currentTrack.matches(playingItem);
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.isCachedFile(trackUri))) {
                                    this.activity.audioCacheService.setDownloaded(trackUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are resumed only with auto-download enabled, and
                                // only when they are downloadable and not live; other states fall
                                // through to the reset check.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                                        this.activity.audioCacheService.download(currentTrack.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isActivePlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded marks can be checked, since play states
                    // come from the service.
                    int trackCount = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (this.activity.audioCacheService.hasItem(trackUri) && this.activity.audioCacheService.getItem(trackUri).downloaded && !(cacheEnabled && this.activity.isCachedFile(trackUri))) {
                                this.activity.audioCacheService.setDownloaded(trackUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task leaves the list alone; otherwise any change triggers a full adapter
         * refresh so rows show the new cache state.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter;
                if ((adapter = this.activity.trackList.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 marks a menu item that is
     * not a track item. Groups 1 to 3 check write-settings first, then storage, passing request
     * codes 1 to 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;
        if ((itemId = item.getItemId()) == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, itemId);
                        } else {
                            this.checkWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, itemId);
                        } else {
                            this.checkWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, itemId);
                        } else {
                            this.checkWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares the long-pressed track's text from buildNowPlayingText, with a
                // listening_to text naming the app as fallback when that text is empty.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info is a two-step flow: the item is remembered, showDialog(3) shows the
                // progress dialog, and onPrepareDialog for id 3 starts the task that fits the
                // item's type.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        if ((audioItem = this.playlist.getItem(itemId)) != null) {
                            audioItem.type.isLive();
                            this.gettingTrackInfo = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads the track with the third argument true, or, when the cache service is
                // not bound, starts it with a DOWNLOAD intent whose AUTOPLAY extra is true; live
                // and non-downloadable items are skipped. Group 12 does the same with false.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        if ((audioItem = this.playlist.getItem(itemId)) != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        if ((audioItem = this.playlist.getItem(itemId)) != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem;
                        if ((audioItem = this.playlist.getItem(itemId)) != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track, like a row tap.
                case 14: {
                    this.playTrack(itemId);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only when the selected row is the current track of the playlist
                // the service is playing; other rows are ignored. Group 17 does the same for stop.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restarts a track from zero: for the current track of the playing playlist the
                // service seeks to 0 and the cache progress is reset; for other tracks only the
                // cache progress is reset, which needs the cache service. The list is redrawn when
                // anything changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter;
                            if ((adapter = this.trackList.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a DELETE intent when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem;
                        if ((audioItem = this.playlist.getItem(itemId)) != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio269573_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the flow continues with the storage
     * permission check; if not, the pending request is dropped. Every result is also passed to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode controls. Play hands the playlist to the service and plays
     * its current index, or 0 without a playlist; pause and stop just send the service action.
     * Previous and next go through the service when it plays this playlist, otherwise they move
     * the local playlist's cursor and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id;
            if ((id = view.getId()) == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter;
                    if ((adapter = this.trackList.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    if ((adapter = this.trackList.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sets up views and chooses where the playlist comes from. The controls ViewStub is inflated
     * before the buttons are looked up, since they live in its layout. Saved state restores the
     * track info fields, the status title and the menu flags. If the manager is not already
     * loading or expanding, an expandable playlist is requested through loadPlaylist and any other
     * is built directly from the resource arrays; if it is busy, only the flags are set and
     * progress shown while it expands. Colours are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio269573_activity_title);
        ViewStub controlsStub;
        if ((controlsStub = (ViewStub) this.findViewById(R.id.music_controls)) != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(View.NO_ID) leaves the inflated root with whatever id its own layout
            // gives it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        if ((button = (ImageButton) this.findViewById(R.id.prev)) != null) {
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) this.findViewById(R.id.next)) != null) {
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            button.setOnClickListener(this);
        }

        if ((button = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            button.setOnClickListener(this);
        }

        // The list and its layout manager are set up before any playlist is bound, since
        // refreshTrackList can run later in this same call.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelResource(this);
        }

        boolean gettingInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending load and an open info dialog both count as info activity, which makes the
            // reload below use a max age of 0.
            gettingInfo = this.gettingTrackInfo != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        this.playlistRefreshPending = false;

        // While the manager is already loading or expanding, no second request is made and the
        // running job's broadcast is awaited instead.
        if (!Audio269573_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269573_track_types, R.array.Audio269573_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reload from the saved file only when it is fresh and no track info is pending.
                this.loadPlaylist(!this.showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the persisted modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio269573/playlist_752433_544913_269573";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio269573_track_files, R.array.Audio269573_track_titles, R.array.Audio269573_track_descriptions, R.array.Audio269573_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.className = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable flag is recomputed
                // and copied into needRefreshAction in one chained assignment.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269573_track_types, R.array.Audio269573_track_files);
            }

            if (Audio269573_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view with an OK button, 3 an
     * indeterminate progress dialog shown while info loads. OK and cancel on dialog 2 both clear
     * showingTrackInfo, which onSaveInstanceState records. Because removeDialog(3) discards dialog
     * 3, it is built anew for each request, and onPrepareDialog fills content every time either is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio269573.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio269573.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the item and
                // discards the dialog; with no task yet, the dialog just closes through its own
                // cancel.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio269573.this.infoLoadTask != null) {
                            Audio269573.this.infoLoadTask.cancel(true);
                            Audio269573.this.infoLoadTask = null;
                            Audio269573.this.gettingTrackInfo = null;
                            Audio269573.this.removeDialog(3);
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
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set. If showRefreshAction ran before the menu existed,
     * progressStartPending makes the newly found item expand now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem;
            if ((shareItem = menu.findItem(R.id.share)) != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink timer and any info task so neither acts on a finished activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinkController.stop();
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh saves the scroll
     * position before expanding, so refreshTrackList can return there once the new playlist is
     * bound. Repeat items count as handled only with a playlist; the shuffle items apply their
     * mode but return false, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track text, followed by a space and the uri for a remote item; without a service
            // track it uses the playlist's current item, and when all of that is empty the app
            // name. For now-playing "Song" on a remote item the text is listening_to with "Song",
            // a space, then the item's uri.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playback snapshot on every pause, so refreshTrackList can
     * restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs before each showing. For 2, every section (heading, divider line, text) is
     * shown only when its field is non-empty, with a fallback string for a missing title, and the
     * description's scroll is restored by a post because the ScrollView has no layout yet. For 3,
     * the load for gettingTrackInfo starts here: live items fetch stream metadata unless their uri
     * equals lastTrackInfoHtml, assets open a file descriptor, and other items go to FileInfoTask.
     * Without an item the progress dialog is removed at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269573.this.trackInfoScrollY);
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
            final AudioItem infoItem = this.gettingTrackInfo;
            if (infoItem != null) {
                if (infoItem.type.isLive()) {
                    if (this.isNewTrackInfoHtml(infoItem.uri)) {
                        this.gettingTrackInfo = infoItem;
                        GetMetadataTaskListener metadataListener = new GetMetadataTaskListener(infoItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.infoLoadTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, AudioResult.empty());
                    }
                } else {
                    this.gettingTrackInfo = infoItem;
                    GetFileInfoTaskListener fileInfoListener = new GetFileInfoTaskListener(infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                        this.infoLoadTask = assetTask;

                        try {
                            String fileName = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            // If the asset cannot be opened the task never runs, so the task
                            // fields are cleared here and the info dialog is shown with the empty
                            // result, posted so it runs after the progress dialog has been shown
                            // and then removes it.
                            exception.printStackTrace();
                            this.infoLoadTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio269573.this.removeDialog(3);
                                        Audio269573.this.showTrackInfo(infoItem, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                        this.infoLoadTask = fileTask;
                        fileTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio269573.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is prepared; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-as-sound request after the permission dialog: codes 1, 2 and 3 set sound
     * types 1, 2 and 4 for the pending track when the first result is granted. An empty result
     * array, which the platform delivers when the request is interrupted, counts as denied. The
     * pending fields are cleared afterwards on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning from stopped, an expandable playlist is refreshed by the manager's last status:
     * EXPANDED re-runs the expansion, SAVED reloads the file with a one-day age limit, and other
     * statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269573_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is omitted when null, which
     * onCreate reads as null, and the scroll offset is taken from the live dialog only while it
     * shows; otherwise TrackInfoScrollY is omitted and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView;
            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reattaches to the services and broadcasts each time the activity becomes visible. The player
     * is bound with a START intent unless bound or binding, and the cache service unless bound;
     * each receiver is registered only while its field is null, matching the unregister-and-null
     * in onStop. updateSeekBar runs last, and onServiceConnected updates the bar again once the
     * player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters all three receivers. unbindService does
     * not call onServiceDisconnected, so the bound flags are reset here. The cached seek bar and
     * title views are dropped so the next start looks them up again and rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio269573_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A backgroundColor of -1 means no swatch colour, leaving the controls' background unchanged;
     * the text colour goes to applyColors, where -1 likewise means it is derived from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout;
            if ((controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists delivered by Audio269573_PlaylistManager. For LOADED and EXPANDED,
     * whether the service also gets the new playlist is decided before the field is replaced: it
     * does when the service exists and its playlist is null or matches the old one. The persisted
     * repeat and shuffle modes override those stored in the playlist, syncServicePlaylist keeps
     * the service's current track, and the list and icons refresh. LOADED also saves the playlist
     * back and refreshes the seek bar and blinking, EXPANDED hides the refresh progress,
     * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio269573.this.audioService == null
                        || Audio269573.this.audioService.getPlaylist() != null && !Audio269573.this.audioService.getPlaylist().isSameAs(Audio269573.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio269573.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269573.this.getShuffleMode();
                Playlist loadedPlaylist = Audio269573_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio269573.this.playlist = loadedPlaylist;
                    Audio269573.this.playlist.repeatMode = repeatMode;
                    Audio269573.this.playlist.shuffleMode = shuffleMode;
                    Audio269573.this.syncServicePlaylist(Audio269573.this.playlist);
                    Audio269573.this.refreshTrackList();
                    Audio269573.this.updateModeIcons();
                    Audio269573.this.savePlaylist();
                    if (updateService) {
                        Audio269573.this.audioService.setPlaylist(Audio269573.this.playlist);
                        Audio269573.this.audioService.startIndex = 0;
                    }

                    Audio269573.this.updateSeekBar();
                    if (Audio269573.this.audioService != null && Audio269573.this.isPlayingThisPlaylist()
                            && Audio269573.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio269573.this.startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio269573.this.expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio269573.this.audioService == null
                        || Audio269573.this.audioService.getPlaylist() != null && !Audio269573.this.audioService.getPlaylist().isSameAs(Audio269573.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio269573.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269573.this.getShuffleMode();
                Playlist expandedPlaylist = Audio269573_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio269573.this.playlist = expandedPlaylist;
                    Audio269573.this.playlist.repeatMode = repeatMode;
                    Audio269573.this.playlist.shuffleMode = shuffleMode;
                    Audio269573.this.syncServicePlaylist(Audio269573.this.playlist);
                    Audio269573.this.refreshTrackList();
                    Audio269573.this.updateModeIcons();
                    if (updateService) {
                        Audio269573.this.audioService.setPlaylist(Audio269573.this.playlist);
                        Audio269573.this.audioService.startIndex = 0;
                    }
                }

                Audio269573.this.hideRefreshAction();
            } else if (!"com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvavo.lgusndapplroffln.Audio269573.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the STATUS extra
                    // is not the name of a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio269573.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Mirrors player broadcasts into the controls, but only while the service plays this playlist.
     * STATE_CHANGED switches buttons, blinking and the seek bar by state and then redraws the
     * list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts
     * its message in the title; TRACK_CHANGED leads to no change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio269573.this.isPlayingThisPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws on any other name and on null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio269573.this.audioService != null) {
                                Audio269573.this.setTrackTitleText(Audio269573.this.audioService.getNowPlayingText());
                            }

                            Audio269573.this.updatePlayPauseVisibility(true);
                            Audio269573.this.stopBlinking();
                            if (Audio269573.this.seekBar != null) {
                                Audio269573.this.seekBar.setProgress(0);
                            }

                            Audio269573.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        case Stopped: {
                            Audio269573.this.resetSeekBar();
                            Audio269573.this.updatePlayPauseVisibility(false);
                            Audio269573.this.stopBlinking();
                            if (Audio269573.this.statusText != null && !Audio269573.this.statusText.equals(Audio269573.this.getString(R.string.no_track))) {
                                Audio269573.this.setTrackTitleText("");
                            }
                            break;
                        }
                        // updateSeekBar posts the one-second updater again, since that loop ends
                        // whenever playback is not playing.
                        case Playing: {
                            Audio269573.this.updateSeekBar();
                            Audio269573.this.updatePlayPauseVisibility(true);
                            Audio269573.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio269573.this.updatePlayPauseVisibility(false);
                            Audio269573.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter;
                    if ((adapter = Audio269573.this.trackList.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio269573.this.seekBar != null) {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        Audio269573.this.seekBar.setProgress(position);
                        Audio269573.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string; a real text arriving
                    // while the service is stopped is blanked unless the title already shows
                    // no_track.
                    String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio269573.this.audioService != null && Audio269573.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio269573.this.statusText != null && !Audio269573.this.statusText.equals(Audio269573.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio269573.this.getString(R.string.no_track);
                    }

                    Audio269573.this.setTrackTitleText(nowPlayingText);
                } else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
                        && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    String errorMessage;
                    if ((errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE")) != null) {
                        Audio269573.this.setTrackTitleText(errorMessage);
                    }
                }

            }
        }
    }
}
