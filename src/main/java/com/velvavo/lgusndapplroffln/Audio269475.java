/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls, and routes playback through a bound
 * AudioService using intents and direct calls. onStart binds AudioService and AudioCacheService
 * and registers receivers for playback, playlist-manager and ringtone broadcasts; onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Playlists come from resource
 * arrays: either built at once, or loaded, expanded and saved by Audio269475_PlaylistManager,
 * whose broadcast results replace the shared playlist field and reconcile it with the service's
 * copy. Shuffle and repeat modes persist in a shared-preferences file. The track-info and progress
 * dialogs are driven by background fetch tasks. Setting a track as ringtone, notification or alarm
 * sound passes a write-settings step and a storage-permission step before SetRingtoneService is
 * started.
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
 * The activity is its own listener in three roles: the click listener for every control button
 * wired in onCreate, and both the row-click and row-context-menu listener handed to
 * PlaylistAdapter in refreshPlaylistView.
 */
public class Audio269475 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sRetainedFlag = true;
    /**
     * All instances share one static checker; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    
    private Audio269475.AudioServiceReceiver audioServiceReceiver;
    private Audio269475.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio269475.SetRingtoneReceiver setRingtoneReceiver;
    
    private ServiceConnection audioServiceConnection;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected and onStop reset serviceBound but leave this reference in place, so
     * the code checks it against null rather than checking serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment a bind is issued in onStart or playTrack until onStop unbinds. It keeps
     * a second bindService call from going out while the first connection is still pending.
     */
    private boolean serviceBindRequested;
    /**
     * The activity's own playlist. onServiceConnected can swap it for the service's instance when
     * both hold the same content, and PlaylistManagerReceiver replaces it with the manager's
     * result after a load or an expansion.
     */
    private Playlist playlist;
    
    private View trackInfoView;
    
    private ServiceConnection serviceBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession cacheClient;
    
    /**
     * A new task is created each time the cache service connects. onStop cancels it, so a pass
     * that is still running when the activity stops does not redraw the list afterwards.
     */
    private Audio269475.CacheSyncTask cacheStatusTask;
    
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private BlinkTimer blinkTask;
    /**
     * Reposts itself every 1000 ms on the seek bar only while the service reports playing.
     * updateSeekBar restarts the loop after a pause or stop ends it.
     */
    private Runnable seekUpdater;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    /**
     * Created in the constructor, so it is bound to the thread that constructs the activity. Task
     * callbacks post their dialog and toast work through it.
     */
    private final Handler mainHandler;
    
    /**
     * Volatile because fetch callbacks write it. isFetchable compares a track uri against this
     * single remembered string, so only the most recent failure is remembered.
     */
    volatile String lastBadHtml;
    
    /**
     * When true, whichever comes first, the service connection or a playlist view refresh, starts
     * track 0 and clears the flag. onCreate always resets it to false.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and onSaveInstanceState carries it across recreation.
     */
    private boolean refreshSpinnerActive;
    private int toolbarSwatchColor;
    /**
     * Fields from here through trackInfoDescription hold the content of dialog 2. They are written
     * to and read back from the instance-state bundle, so the dialog can be rebuilt with the same
     * text after recreation.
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
     * The item whose info is being fetched while progress dialog 3 is up. It is saved in the
     * bundle, so a recreated activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. It is cleared when its result arrives, cancelled when the progress
     * dialog is cancelled, and cancelled again in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private boolean retainingInstance;
    private boolean blinkVisible;
    private boolean shareMenuVisible;
    private int displayRotation;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can restore the title after recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    
    private int pendingPermissionRequest;
    private int pendingPermissionPosition;
    /**
     * Resolved once in onCreate and used to get the app name when share text would otherwise be
     * empty.
     */
    int appLabelRes;
    private PlayerType podcastPreferenceMode;
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * primaryColor and secondaryColor tint the controls and the shuffle and repeat indicators.
     * applyThemeColors sets both, and active indicators use primary while inactive ones use
     * secondary.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * These four flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected. The constructor sets all four to true.
     */
    private boolean ringtoneAllowed;
    private boolean alarmSoundAllowed;
    private boolean notificationSoundAllowed;
    private boolean shareAllowed;

    public Audio269475() {
        // -1 is the "not chosen yet" marker for these fields. onCreate fills appLabelRes,
        // and requestSetSound fills the two pending permission fields.
        this.appLabelRes = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
        // Placeholder until onStart reads the stored player type from PodcastPreferences.
        this.podcastPreferenceMode = PlayerType.STREAM;
        this.toast = null;
        // This starting value survives only if applyThemeColors finds neither a button colour nor
        // a toolbar theme.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationSoundAllowed = true;
        this.alarmSoundAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // Handler() with no argument attaches to the Looper of the constructing thread, which for
        // an activity is the main thread. That is why posted runnables may touch views.
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        // Runs when the playback service binds. It stores the service, refreshes the seek bar and
        // blink state, reconciles the two playlists, and finally repaints the shuffle and repeat
        // indicators.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio269475.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio269475.this.serviceBound = true;
                Audio269475.this.updateSeekBar();
                // If the service was already paused before this screen bound, the time label
                // starts blinking at once so the screen matches the paused state.
                if (Audio269475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio269475.this.startBlink();
                }
                // Three cases. If the service has no playlist or an empty one, it receives ours
                // without autoplay. If it holds a playlist with the same content, the activity and
                // the adapter adopt the service's instance, so the index and state follow what is
                // playing. Otherwise the service keeps playing its own list untouched.
                if (Audio269475.this.playlist != null && Audio269475.this.audioService != null) {
                    final Playlist servicePlaylist = Audio269475.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio269475.this.audioService.setPlaylist(Audio269475.this.playlist);
                        Audio269475.this.audioService.startIndex = 0;
                        Audio269475.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio269475.this.playlist.isSameAs(servicePlaylist)) {
                        Audio269475.this.playlist = servicePlaylist;
                        Audio269475.this.audioService.startIndex = 0;
                        Audio269475.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio269475.this.playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // This runs after the reconciliation above, so track 0 is played from the
                    // playlist the service now holds.
                    if (Audio269475.this.refreshPending) {
                        Audio269475.this.playTrack(0);
                        Audio269475.this.refreshPending = false;
                    }
                }
                Audio269475.this.applyPlaybackModes();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio269475.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds. It selects this screen's cache file and then starts
        // CacheSyncTask, which needs both audioCacheService and playlist set before it does
        // anything.
        this.serviceBinding = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio269475.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio269475.this.cacheServiceBound = true;
                Audio269475.this.audioCacheService.selectCache("Audio269475_cache.dat");
                // Bring the cache states of the playlist's items in line with the loaded index
                Audio269475.this.cacheStatusTask = new CacheSyncTask();
                Audio269475.this.cacheStatusTask.activity = Audio269475.this;
                Audio269475.this.cacheStatusTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio269475.this.cacheServiceBound = false;
                Audio269475.this.cacheClient = null;
            }
        };
        // Each tick shows the current-time label if blinkVisible is true and hides it if false,
        // then flips the flag. Trace: the flag starts false, so the first tick hides the label and
        // sets true, and the second tick shows it and sets false.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                boolean visible = false;
                if (Audio269475.this.timeCurrentView != null) {
                    if (Audio269475.this.blinkVisible) {
                        Audio269475.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio269475.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // With visible fixed at false, this assignment flips blinkVisible: false
                    // becomes true and true becomes false.
                    Audio269475.this.blinkVisible = !Audio269475.this.blinkVisible ? true : visible;
                }
            }
        });
        this.seekUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio269475.this.audioService != null) {
                    if (Audio269475.this.seekBar != null) {
                        final int position = Audio269475.this.audioService.getPosition();
                        // A position of -1 means the service has none. The label then reads 0:00,
                        // while the formatted time is shown for any real position.
                        if (position != -1) {
                            Audio269475.this.seekBar.setProgress(position);
                            Audio269475.this.setTimeCurrent(TimeFormatter.format(position));
                        }
                        else {
                            Audio269475.this.seekBar.setProgress(position);
                            Audio269475.this.setTimeCurrent("0:00");
                        }
                        // This check ends the loop once playback pauses or stops, because the
                        // runnable is not reposted.
                        if (Audio269475.this.audioService.isPlaying()) {
                            Audio269475.this.seekBar.postDelayed(Audio269475.this.seekUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the sound-type codes 1, 2 and 4 that setSound receives to their display names. Any
     * other code throws IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }
    
    /**
     * Builds the share text for a track. A non-empty title gets its non-empty artist, album and
     * year appended in brackets, separated by commas; a remote item then gets a space and its uri.
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". The
     * result is wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }
                // Remote uris are appended only in the titled branch. An untitled item already
                // uses its uri as the whole text, so the uri is not added twice.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                // An untitled item falls back to its uri, or to an empty string when it has no
                // uri. The caller still gets the listening_to text wrapped around it.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
                else {
                    title = "";
                }
            }
        }
        else {
            title = "";
        }
        return this.getString(R.string.listening_to, title);
    }
    
    /**
     * The request code is the menu group (1 ringtone, 2 notification, 3 alarm) and the position is
     * the track index. Both are kept in fields because the permission answer arrives in a later
     * callback.
     */
    private void requestSetSound(final int pendingPermissionRequest, final int pendingPermissionPosition) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionPosition = pendingPermissionPosition;
        // Storage permission comes second, after requestWriteSettings or onActivityResult has
        // dealt with write-settings access.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Shown when Android says the user should see a rationale. Only the positive
                // button goes on to the system permission prompt; the negative button, any other
                // button and cancelling all clear the pending pair.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio269475.this.pendingPermissionRequest = -1;
                                Audio269475.this.pendingPermissionPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the menu group, so
                                // onRequestPermissionsResult can map the answer back to group 1, 2
                                // or 3 while pendingPermissionPosition still holds the track.
                                ActivityCompat.requestPermissions(Audio269475.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio269475.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio269475.this.pendingPermissionRequest = -1;
                                Audio269475.this.pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269475.this.pendingPermissionRequest = -1;
                        Audio269475.this.pendingPermissionPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
        }
        else {
            // Permission is already held, so the sound is set at once. Group 3 maps to sound type
            // 4, while groups 1 and 2 keep their numbers.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setSound(pendingPermissionPosition, 1);
                    break;
                }
                case 2: {
                    this.setSound(pendingPermissionPosition, 2);
                    break;
                }
                case 3: {
                    this.setSound(pendingPermissionPosition, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionPosition = -1;
        }
    }
    
    /**
     * The checks run in this order: external storage mounted, playlist present, index valid, track
     * not a live stream, and telephony present for a ringtone. Each failure shows its own toast.
     * On success SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setSound(final int position, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void startBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }
    
    /**
     * The local playlist's current index moves even when nothing can be played yet. The service is
     * driven only when the adapter has an item at the position and the service reference exists.
     * In that case it receives the playlist without autoplay and a play intent carrying the track
     * index.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // load the service's now-playing text, because that method sets the title only when
            // this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The bind reuses the play intent. Flag 1 is Context.BIND_AUTO_CREATE, and the
                // result arrives in audioServiceConnection.
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The preference file "…AudioActivity" with key PLAYLIST_MODE holds the user's choice and
        // overrides both the playlist and the service. A missing key reads as SEQUENTIAL, and
        // valueOf throws IllegalArgumentException for a stored name that is not an enum constant.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * SHUFFLE keeps the button's current drawable and tints it with the primary colour. SEQUENTIAL
     * and anything else reset the shuffle drawable with the secondary tint.
     */
    private void setShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * The mode is applied to the local playlist first; shuffle() reorders it. The service's copy
     * is reshuffled only when its order differs from ours. When the service shares our instance,
     * it was just shuffled and is not shuffled twice. The indicator and the stored preference are
     * then updated, and a toast shows only when text is given; the menu paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist copy = null;
        if (this.audioService != null) {
            copy = this.audioService.getPlaylist();
        }
        if (copy != null) {
            copy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !copy.hasSameOrder(this.playlist))) {
                copy.shuffle();
            }
        }
        this.setShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }
    
    /**
     * Same lookup as getShuffleMode, using key REPEAT_MODE with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private void setRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // OFF uses the repeat icon in the secondary colour. ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the plain repeat icon, both in the primary colour.
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * The service is updated through its setter, while the local playlist field is written
     * directly. The indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.setRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }
    
    /**
     * A single Toast is kept and its text replaced, so quick taps on shuffle or repeat update one
     * message instead of queueing several.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * buttonColor == -1 means no colour was supplied, so the primary colour comes from the toolbar theme.
     * Secondary defaults to primary unless the theme gives one.
     */
    private void applyThemeColors(final int buttonColor) {
        if (buttonColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.primaryColor = buttonColor;
        }
        // The secondary colour equals the primary unless the toolbar theme supplies one, and
        // getSecondaryTextColor receives the primary as a fallback.
        this.secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        // The buttons, title and times are tinted with the primary colour, and the two mode
        // indicators with the secondary colour. Views that the inflated controls layout lacks are
        // skipped.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * Compares content through isSameAs, not identity. The result is false whenever the service or
     * the local playlist is missing, which makes most UI updates no-ops until both exist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Writes to the activity's own preferences file, which is separate from the "…AudioActivity"
     * mode file. It stores the first fully visible row (-1, when no row is fully visible, is
     * stored as 0), the playback state name and the current index. refreshPlaylistView reads
     * listIndex back. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (this.playlistLayoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * A uri is fetchable unless it equals the one remembered failure. A null uri is never
     * fetchable.
     */
    private boolean isFetchable(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Requires the cache service to be bound and a non-empty uri, then checks that a file exists
     * at the path the cache service gives for that uri.
     */
    private boolean isFileCached(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }
    
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }
    
    /**
     * Stopping the timer mid-blink could leave the time hidden, so the label is forced back to
     * visible. Nothing happens before the label has been looked up.
     */
    private void resetBlinkState() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The time views are found on first use and cached. onStop clears seekBar and trackTitleView
     * but keeps these two.
     */
    private void setTimeCurrent(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    private void setTimeTotal(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the text survives a recreation even when the
     * controls layout has no title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void updateSeekBar() {
        // Looked up fresh every time, because onStop nulls the cached seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // greyed out. Max is the track duration, so progress is in the same units as
            // getPosition and seekTo.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }
                    // This starts the once-a-second seekUpdater loop. The loop then keeps
                    // reposting itself while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // fromUser filters out the updater's own setProgress calls. A user drag seeks only
                // when the service plays this playlist, but the time label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio269475.this.audioService != null) {
                            if (Audio269475.this.isPlayingCurrentPlaylist()) {
                                Audio269475.this.audioService.seekTo(progress);
                            }
                            Audio269475.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Clears the task and pending item first, then posts the UI work to the main thread, because
     * this can be called from a task callback. showingTrackInfo must be true before showDialog(2),
     * because onPrepareDialog fills the views only when it is set.
     */
    private void showTrackInfo(final AudioItem pendingTrackInfoItem, final AudioResult audioResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio269475.this.removeDialog(3);
                    Audio269475.this.applyTrackInfo(pendingTrackInfoItem, audioResult);
                    Audio269475.this.trackInfoScrollY = 0;
                    Audio269475.this.showingTrackInfo = true;
                    Audio269475.this.showDialog(2);
                    Audio269475.this.isFetchable(pendingTrackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * Points the service at the given playlist. When the service's list is a different instance
     * with the same content, the given list first takes the index of the item the service is
     * really playing. Its stored index is used if it matches, otherwise the item is found by
     * object and then by uri. The service's playback state is copied over in any case.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index can disagree with its current item, so the item
                    // itself is trusted. An index of -1 or a mismatch triggers the lookup in the
                    // new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * A real result is one other than the AudioResult.empty() instance, compared by reference. It
     * puts the song title two line breaks under the item title and builds the status text: online
     * or offline, current and unique listeners, peak, max and bitrate. Example: "Radio One" and
     * "Song A" give "Radio One\n\nSong A". Artist, album and year are always blanked, so those
     * sections hide.
     */
    private void applyTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        if (audioResult != null && audioResult != AudioResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (audioResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(audioResult.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(audioResult.currentListeners), Integer.valueOf(audioResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(audioResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(audioResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(audioResult.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or outside-tap dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Asks the playlist manager to expand the four track resource arrays into a playlist and save
     * it afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast in
     * PlaylistManagerReceiver. The spinner starts here and is hidden by those broadcasts.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269475_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269475/playlist_752433_544913_269475";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        // The template playlist, holding the id, modes and class name, goes to the manager through
        // a static setter before startService. It must be in place by the time the service handles
        // the intent.
        Audio269475_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269475_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269475_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269475_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269475_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269475_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }
    
    /**
     * maxAge is the maximum age in ms of a saved playlist that may be reused. 0 forces a reload.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver turns into expandPlaylist.
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.LOAD", null, this, Audio269475_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269475_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    private void savePlaylist() {
        final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.action.SAVE", null, this, Audio269475_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269475_playlist.json");
        // Published through the static setter before the SAVE intent, the same hand-off pattern
        // expandPlaylist uses.
        Audio269475_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * With the menu item present, expanding its action view shows the spinner and the pending flag
     * is cleared. Otherwise the flag waits for onCreateOptionsMenu to replay the request.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinnerActive = false;
        }
        else {
            this.refreshSpinnerActive = true;
        }
    }
    
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinnerActive = false;
    }
    
    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. The scroll position comes back from listIndex. A pending refresh
     * then plays track 0 when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (this.playlistRecycler != null) {
            if (this.playlistRecycler.getAdapter() == null) {
                this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269475));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.playlistLayoutManager != null) {
                    this.playlistLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }
    
    /**
     * Both indicators are redrawn from the stored modes, not from the playlist's own fields.
     */
    private void applyPlaybackModes() {
        this.setShuffleIndicator(this.getShuffleMode());
        this.setRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * Below API 23 (M) there is no separate write-settings grant, so access counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE (0) rules out setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private void requestWriteSettings(final int pendingPermissionRequest, final int pendingPermissionPosition) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionPosition = pendingPermissionPosition;
        // The positive button opens the system write-settings screen for this package with request
        // code 50, and onActivityResult continues the flow from there. The negative button, any
        // other button and cancelling all clear the pending pair.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio269475.this.pendingPermissionRequest = -1;
                        Audio269475.this.pendingPermissionPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        Audio269475.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio269475.this.pendingPermissionRequest = -1;
                        Audio269475.this.pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio269475.this.pendingPermissionRequest = -1;
                Audio269475.this.pendingPermissionPosition = -1;
            }
        });
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are dropped; RecyclerView reports NO_POSITION as -1.
        if (position >= 0) {
            this.playTrack(position);
            eventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry's group id doubles as its action code in onContextItemSelected, and its item id
     * carries the track position. The track-info entry (group 6) needs a real item. The ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play re-sends the local playlist and asks for its current index, or 0 without a
            // playlist. The service then starts that track even if it was playing something else.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, it moves tracks itself. Otherwise only the
                // local index moves, and the adapter redraws so the highlighted row follows.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The item id is the track position and the group id picks the action. Id -1 and unknown
     * groups go to the superclass. Groups 14 and 15 play, 13 cancels a download, 12 and 11
     * download, 6 shows info, 19 deletes the cached file, 4 shares, 17 stops, 18 resets progress,
     * 16 pauses, and 1, 2 and 3 set sounds.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        final int position = menuItem.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 14: {
                    this.playTrack(position);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 13: {
                    handled = true;
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLive()) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent starts it, and this branch's intent carries
                                // AUTOPLAY false, while group 11's carries true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, false);
                                    break;
                                }
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                this.startService(intent);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            this.pendingTrackInfoItem = item;
                            // showDialog(3) brings up the progress dialog, and its onPrepareDialog
                            // branch starts the fetch for pendingTrackInfoItem.
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    handled = true;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    handled = true;
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String shareText = this.buildListeningText(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 17: {
                    handled = true;
                    // Stop acts only when the service plays this list and the chosen row is its
                    // current track. Other rows leave playback alone.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 18: {
                    handled = true;
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current track the service seeks to 0 and the stored progress
                        // resets. For any other row only the cache's stored progress resets, which
                        // needs the cache service. The list redraws only when something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 15: {
                    handled = true;
                    this.playTrack(position);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    handled = true;
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Sound groups check write-settings access first: with access the flow goes
                // straight to the storage step, without it the write-settings dialog comes first.
                // Both paths remember the group and position for the later callbacks.
                case 2: {
                    if (!this.notificationSoundAllowed) {
                        handled = true;
                        break;
                    }
                    handled = true;
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, position);
                        break;
                    }
                    this.requestWriteSettings(2, position);
                    break;
                }
                case 3: {
                    if (!this.alarmSoundAllowed) {
                        handled = true;
                        break;
                    }
                    handled = true;
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, position);
                        break;
                    }
                    this.requestWriteSettings(3, position);
                    break;
                }
                case 1: {
                    if (!this.ringtoneAllowed) {
                        handled = true;
                        break;
                    }
                    handled = true;
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, position);
                        break;
                    }
                    this.requestWriteSettings(1, position);
                    break;
                }
            }
        }
        return handled;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause resets this flag, so it stays true only between this call and the next pause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio269475_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio269475.sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, the flow continues into the storage-permission step; otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
                    this.requestSetSound(this.pendingPermissionRequest, this.pendingPermissionPosition);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up and
     * wired, and the recycler and layout manager exist before any playlist is shown. Saved state
     * is restored before deciding how to obtain the playlist. Theme colours come last, once every
     * tinted view exists.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio269475_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.playlistRecycler = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(this.playlistLayoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelResource(this);
        }
        boolean trackInfoPending = false;
        // The keys mirror onSaveInstanceState, including the spelling "LastBad7Html", and must
        // stay paired with it.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A track-info dialog that was showing, or a fetch that was running, counts as
            // pending. In that case a forced reload follows below instead of accepting a saved
            // playlist.
            trackInfoPending = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinnerActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // While the manager is already loading, no new request is sent; on a fresh start the flags
        // are just recomputed. The spinner returns only if that work is an expansion.
        if (Audio269475_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269475_track_types, R.array.Audio269475_track_files));
            }
            if (Audio269475_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269475_track_types, R.array.Audio269475_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the oldest saved playlist reused on a normal start. Age
                // 0 forces the manager to reload.
                final long maxAge = 86400000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    this.loadPlaylist(0L);
                }
                else {
                    this.loadPlaylist(maxAge);
                }
            }
            else {
                // Non-expandable playlists are built at once from the four resource arrays and
                // shown without any manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269475/playlist_752433_544913_269475";
                final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio269475_track_files, R.array.Audio269475_track_titles, R.array.Audio269475_track_descriptions, R.array.Audio269475_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.className = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no button colour, so the colours come from the toolbar theme.
        // onToolbarSwatchReady can apply them again later.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Both OK and cancel clear
                // showingTrackInfo, so a recreation does not reopen the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio269475.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio269475.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item and removes the dialog, so a later showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio269475.this.trackInfoTask != null) {
                            Audio269475.this.trackInfoTask.cancel(true);
                            Audio269475.this.trackInfoTask = null;
                            Audio269475.this.pendingTrackInfoItem = null;
                            Audio269475.this.removeDialog(3);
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
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // showRefreshSpinner expand its action view, and a spinner requested before the menu
        // existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerActive) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bindings and receivers are released in onStop. This step stops the blink timer and
        // any track-info task so neither runs after destruction.
        this.blinkTask.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                handled = true;
                String listeningText = "";
                // Without a current service track, the text comes from the local playlist's
                // current item. Otherwise it is the service's now-playing text, skipped when it
                // equals the no_track string, plus the uri of a remote item. An empty result falls
                // back to the app name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                    }
                }
                else {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                String shareText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                }
                else {
                    shareText = listeningText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position and state are saved before expanding, so refreshPlaylistView
                // can restore the row once the expanded list arrives.
                this.savePreferences();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and index on every pause.
        this.savePreferences();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, heading, divider and text, is shown only when its string is non-empty and
        // hidden with GONE otherwise. A missing title falls back to track_has_no_title. Nothing is
        // filled unless showingTrackInfo is set.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the dialog has not laid out its text
                            // yet, and scrolling earlier would be clamped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269475.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // The fetch for dialog 3 is chosen here. A live stream gets a network metadata fetch
            // unless its uri is the remembered failure, in which case the dialog opens at once
            // with basic info. Other tracks are read from an asset or a file by the matching task.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLive()) {
                    if (this.isFetchable(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final MetadataFetchTask.ResultListener metadataFetchTaskListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                            }

                            @Override
                            public final void onResult(final AudioResult audioResult) {
                                if (audioResult == null) {
                                    // A null result records the uri as failed and closes the
                                    // progress dialog. The next request for the same stream then
                                    // skips the network and shows basic info.
                                    Audio269475.this.lastBadHtml = pendingTrackInfoItem.uri;
                                    Audio269475.this.removeDialog(3);
                                }
                                else {
                                    Audio269475.this.showTrackInfo(pendingTrackInfoItem, audioResult);
                                }
                            }
                        };
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataFetchTaskListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        // The empty result sends applyTrackInfo down its fallback branch: item
                        // title only and no status text.
                        this.showTrackInfo(pendingTrackInfoItem, AudioResult.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final TrackInfoListener infoFetchTaskListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final AudioResult audioResult) {
                            // This callback may run off the main thread, so it clears state here
                            // and posts the dialog swap to mainHandler, mirroring showTrackInfo.
                            Audio269475.this.trackInfoTask = null;
                            Audio269475.this.pendingTrackInfoItem = null;
                            if (Audio269475.this.mainHandler != null) {
                                Audio269475.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio269475.this.removeDialog(3);
                                        Audio269475.this.applyTrackInfo(pendingTrackInfoItem, audioResult);
                                        Audio269475.this.trackInfoScrollY = 0;
                                        Audio269475.this.showingTrackInfo = true;
                                        Audio269475.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoFetchTaskListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetPath = pendingTrackInfoItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio269475.this.removeDialog(3);
                                        Toast.makeText(Audio269475.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileInfoTask remoteTask = new FileInfoTask(infoFetchTaskListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // The dialog was prepared without a pending item, for instance after it was
                // cleared. The progress dialog is closed and an error toast is shown.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio269475.this.removeDialog(3);
                        Toast.makeText(Audio269475.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The checked submenu entries are recomputed from the stored modes each time the
                // menu opens, so they track changes made with the indicator buttons.
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
                switch (this.getRepeatMode()) {
                    case OFF: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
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
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the menu group from requestSetSound, and group 3 maps to sound type
        // 4. Denial and unknown codes fall through to clearing the pending pair, so every answer
        // ends the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionPosition, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionPosition, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionPosition, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go back to the manager. An EXPANDED status triggers a new
        // expansion, and SAVED reloads the saved file with the 24-hour limit.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio269475_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // stored field keeps its last value but is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so changes made elsewhere apply when the
        // screen returns.
        this.podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
        // The START bind goes out only when neither a connection nor a pending bind exists. Flag 1
        // is BIND_AUTO_CREATE, and the result arrives in audioServiceConnection.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.serviceBinding, 1);
        }
        // Each receiver is registered only when its field is null. onStop unregisters them and
        // nulls the fields, so each start registers exactly once.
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
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Refreshes the seek bar from the service reference kept from an earlier connection,
        // before the new bind completes.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Unsaved expandable playlists are saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio269475_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Both flags reset with the unbind, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.serviceBinding);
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
        // The cached title view and seek bar are dropped so the next start looks them up again.
        // The spinner is collapsed because a pending expansion's broadcast will not reach this
        // stopped screen.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int buttonColor) {
        // -1 means no swatch: the controls background stays as it is, but the colours are still
        // reapplied from buttonColor or the theme.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(buttonColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // list's playback never changes these controls.
            if (Audio269475.this.isPlayingCurrentPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState constant name. Preparing and Playing show
                    // pause and stop the blink, Stopped resets the bar and clears the title, and
                    // Paused shows play and starts the blink. Every state change then redraws the
                    // list.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio269475.this.audioService != null) {
                                Audio269475.this.setTrackTitle(Audio269475.this.audioService.getNowPlayingText());
                            }
                            Audio269475.this.updatePlayPauseButtons(true);
                            Audio269475.this.resetBlinkState();
                            if (Audio269475.this.seekBar != null) {
                                Audio269475.this.seekBar.setProgress(0);
                            }
                            Audio269475.this.setTimeCurrent("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio269475.this.resetSeekBar();
                            Audio269475.this.updatePlayPauseButtons(false);
                            Audio269475.this.resetBlinkState();
                            // The title is cleared after a stop unless it already reads the
                            // no_track text.
                            if (Audio269475.this.statusText != null && !Audio269475.this.statusText.equals(Audio269475.this.getString(R.string.no_track))) {
                                Audio269475.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio269475.this.updateSeekBar();
                            Audio269475.this.updatePlayPauseButtons(true);
                            Audio269475.this.resetBlinkState();
                            break;
                        }
                        case Paused: {
                            Audio269475.this.updatePlayPauseButtons(false);
                            Audio269475.this.startBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio269475.this.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio269475.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        Audio269475.this.seekBar.setProgress(position);
                        Audio269475.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Blank text becomes the no_track string. Non-blank text is blanked when
                    // playback is stopped and the title does not already read no_track, so stale
                    // text does not reappear after a stop.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio269475.this.audioService != null && Audio269475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio269475.this.statusText != null && !Audio269475.this.statusText.equals(Audio269475.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio269475.this.getString(R.string.no_track);
                    }
                    Audio269475.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action) && "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title text. Errors without a message leave
                    // the title as it was.
                    final String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio269475.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Handles the manager's results. Load and expand install the new playlist, and NOT_LOADED
     * falls back to expanding. An ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service's list is
                // compared with the old local one. The service gets the new list only when it had
                // none or was playing the same content.
                final boolean updateService = Audio269475.this.audioService != null && (Audio269475.this.audioService.getPlaylist() == null || Audio269475.this.audioService.getPlaylist().isSameAs(Audio269475.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio269475.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio269475.this.getShuffleMode();
                final Playlist currentPlaylist = Audio269475_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes the stored modes, then syncPlaylist, the view refresh
                    // and the indicators run, and the list is saved again. Seek bar and blink are
                    // refreshed last, once the service may hold this list.
                    Audio269475.this.playlist = currentPlaylist;
                    Audio269475.this.playlist.repeatMode = repeatMode;
                    Audio269475.this.playlist.shuffleMode = shuffleMode;
                    Audio269475.this.syncPlaylist(Audio269475.this.playlist);
                    Audio269475.this.refreshPlaylistView();
                    Audio269475.this.applyPlaybackModes();
                    Audio269475.this.savePlaylist();
                    if (updateService) {
                        Audio269475.this.audioService.setPlaylist(Audio269475.this.playlist);
                        Audio269475.this.audioService.startIndex = 0;
                    }
                    Audio269475.this.updateSeekBar();
                    if (Audio269475.this.audioService != null && Audio269475.this.isPlayingCurrentPlaylist() && Audio269475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio269475.this.startBlink();
                    }
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio269475.this.expandPlaylist();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio269475.this.audioService != null && (Audio269475.this.audioService.getPlaylist() == null || Audio269475.this.audioService.getPlaylist().isSameAs(Audio269475.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio269475.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio269475.this.getShuffleMode();
                final Playlist currentPlaylist = Audio269475_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Same steps as a load but without savePlaylist, since the expand intent
                    // already asked the manager to save. The spinner is hidden whether or not a
                    // playlist came back.
                    Audio269475.this.playlist = currentPlaylist;
                    Audio269475.this.playlist.repeatMode = repeatMode;
                    Audio269475.this.playlist.shuffleMode = shuffleMode;
                    Audio269475.this.syncPlaylist(Audio269475.this.playlist);
                    Audio269475.this.refreshPlaylistView();
                    Audio269475.this.applyPlaybackModes();
                    if (updateService) {
                        Audio269475.this.audioService.setPlaylist(Audio269475.this.playlist);
                        Audio269475.this.audioService.startIndex = 0;
                    }
                }
                Audio269475.this.hideRefreshSpinner();
            }
            else if (!"com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velvavo.lgusndapplroffln.Audio269475.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio269475.this.hideRefreshSpinner();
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Runs in the background once the cache service connects and reconciles each playlist item's
     * cache record with the files on disk and with the service's playback. It returns true when
     * any record changed, and onPostExecute then redraws the list. It reads and writes activity
     * fields, so the activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio269475 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change made during the loop takes
                // effect on the next sync.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, a placeholder item is the
                        // comparison target and no row counts as current.
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file no longer exists.
                                if (cacheItem.downloaded && (!cachingEnabled || !this.activity.isFileCached(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued, downloadable, non-live item
                                // starts downloading. Otherwise a stale PLAYING or STREAMING
                                // record on any item other than the current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it as
                            // it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the downloaded flags are checked;
                    // playback states are left untouched.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && (!cachingEnabled || !this.activity.isFileCached(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task does not redraw, so onStop's cancel keeps a late result from
            // touching the list.
            if (!this.isCancelled() && changed && this.activity.playlistRecycler != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // Callback that shows the fetched track info
    static final class TrackInfoDialogListener implements TrackInfoListener 
    {
      /**
       * Fills the dialog fields from a finished info task. Artist, album and year come from the
       * result when there is one and are blank otherwise, the status section is always blank, and
       * the title and description come from the item.
       */
      final Audio269475 activity;
      final AudioItem item;
  
      // Constructor
      TrackInfoDialogListener(Audio269475 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onTrackInfo(AudioResult trackInfo)
      {
        // Close waiting dialog
        activity.removeDialog(3);
        // Stop progress indication
        activity.hideRefreshSpinner();
    
        // Prepare window to show track info
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
        }
        else
        {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
    
        // Set before the menu refresh, so the menu reflects the dialog that is about to open. The
        // views are filled when showDialog(2) prepares the dialog.
        activity.showingTrackInfo = true;
        activity.invalidateOptionsMenu();
    
        // Show track info dialog
        activity.showDialog(2);
      }
    }

    // The metadata fetch task result listener
    static final class MetadataResultListener implements MetadataFetchTask.ResultListener 
    {
      /**
       * showTrackInfo clears the task state itself and posts its UI work to the main thread, so
       * onResult can forward directly.
       */
      final Audio269475 activity;
      final AudioItem item;
  
      // Constructor
      MetadataResultListener(Audio269475 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void onResult(AudioResult metadata)
      {
        // Show the track info on the screen
        activity.showTrackInfo(item, metadata);
      }
  
      @Override
      public final void onError(String result, int resultCode)
      {
        // Only HTTP and bad-HTML errors store the response text in lastBadHtml, where isFetchable
        // compares it with track uris. Other error codes change nothing.
        switch (resultCode)
        {
          case MetadataFetchTask.ERROR_HTTP:
            // Fall through
          case MetadataFetchTask.ERROR_BAD_HTML:
            // Remember the response for these result codes
            activity.lastBadHtml = result;
            break;
        }
      }
    }

    // Shows the track info dialog with only the item's own title and description
    static final class TrackInfoFallbackTask implements Runnable 
    {
      /**
       * Opens the track-info dialog from the item alone. The progress dialog and spinner close,
       * and every metadata section is blanked so only title and description show.
       */
      final Audio269475 activity;
      final AudioItem item;
  
      // Constructor
      TrackInfoFallbackTask(Audio269475 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }
  
      @Override
      public final void run()
      {
        // Close "Please wait" indicator (whether or not it happens to already be closed)
        activity.removeDialog(3);
        // Stop progress indication
        activity.hideRefreshSpinner();
        // Refresh the options menu
        activity.invalidateOptionsMenu();
    
        // Use empty artist, album, etc. when there is no metadata
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Set before showDialog(2), because onPrepareDialog fills the dialog only when this flag
        // is true.
        activity.showingTrackInfo = true;
        // Show track info dialog
        activity.showDialog(2);
      }
    }
}
